package com.velrotor.album.component;

/**
 * One album grid entry: an image (type 1) or a video (type 2) read from MediaStore, or a custom
 * button (type 3, its tag kept as mimeType). number is the 1-based place in the selection (0 when
 * not selected) and checkEnable tells whether the item may be checked now. Sorting puts the newest
 * date first.
 */
public class VelrotorAlbumModel implements Comparable<VelrotorAlbumModel> {

    private String path;
    private String title;
    private int type;
    private String mimeType;
    private String desc;
    private long size;
    /** Seconds since the epoch. */
    private long date;
    /** Milliseconds, as MediaStore gives it. */
    private int duration;
    private int width;
    private int height;
    private double latitude;
    private double longitude;
    private String bucketId;
    private String bucketName;
    private int number;
    private boolean checkEnable = true;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The video's length in whole seconds.
     */
    public int getVideoDuration() {
        return duration / 1000;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    public void setCheckEnable(boolean checkEnable) {
        this.checkEnable = checkEnable;
    }

    /**
     * Newest first: a later date sorts before an earlier one.
     */
    @Override
    public int compareTo(VelrotorAlbumModel other) {
        return Long.compare(other.date, date);
    }
}
