/*
 * Loads photo and video entries from the device's MediaStore into lists of VelrotorAlbumModel.
 * loadAlbums runs the queries on a new thread and hands the list back through a Handler, so
 * OnResultListener runs on the thread that called loadAlbums, which therefore needs a Looper. Both
 * query methods follow one pattern: query external media newest first, skip rows whose size is not
 * positive, copy each row's columns into a model tagged 1 for images or 2 for videos, and drop any
 * row whose read throws. A single shared instance is reached through getInstance.
 */
package com.velrotor.album.component;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VelrotorAlbumManager {

    /**
     * Created lazily by getInstance. The class keeps no other state, so each load is independent
     * of earlier ones.
     */
    private static VelrotorAlbumManager instance;

    private VelrotorAlbumManager() {

    }

    public static VelrotorAlbumManager getInstance() {

        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {

            synchronized (VelrotorAlbumManager.class) {

                if (instance == null) {
                    instance = new VelrotorAlbumManager();
                }
            }
        }
        return instance;
    }


    /**
     * type picks the media: 1 for images, 2 for videos, anything else for both. bucket is passed
     * unchanged as the query's selection with no arguments, so it must be a complete SQL condition
     * without ? placeholders, or null to read every row.
     */
    public void loadAlbums(final Context context, final int type, final String bucket, final OnResultListener listener) {

        //1:图片 2:视频 其他:图片与视频
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // With no listener the result is simply dropped; the queries still run.
                if (listener == null) {
                    return;
                }

                // 1 is the only code the worker thread sends.
                if (msg.what == 1) {
                    List<VelrotorAlbumModel> list = (List<VelrotorAlbumModel>)msg.obj;
                    listener.onResult(list);
                }
            }
        };

        // The cursor reads run on this new thread so that the calling thread is not blocked while
        // the whole library is scanned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<VelrotorAlbumModel> result = new ArrayList<>();

                if (type == 1) {//图片
                    result.addAll(getImagesInThread(context, bucket));

                } else if (type == 2) {//视频
                    result.addAll(getVideosInThread(context, bucket));
                } else {//混合
                    // Images are added first, then videos. With images added at 500 and 300 and a
                    // video at 400 (seconds), the list is [500, 300, 400] until the sort below.
                    result.addAll(getImagesInThread(context, bucket));

                    result.addAll(getVideosInThread(context, bucket));

                    // Each list comes back newest first from its own query, so the merged list has
                    // to be sorted again, in the order defined by VelrotorAlbumModel's comparison.
                    Collections.sort(result);//排序
                }

                // Message.obtain takes a message from the shared pool. The list travels in obj and
                // is cast back in handleMessage.
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);

            }
        }).start();


    }

    /**
     * Reads every image row matching bucket into models of type 1. A null cursor gives an empty
     * list.
     */
    protected List<VelrotorAlbumModel> getImagesInThread(Context context, String bucket) {

        // 指定要查询的uri资源
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // 获取ContentResolver
        ContentResolver contentResolver = context.getContentResolver();

        // 查询的字段
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,//日期
                MediaStore.Video.Media.MIME_TYPE,//类型
                MediaStore.Video.Media.SIZE,//长度
                MediaStore.Video.Media.TITLE,//标题
                MediaStore.Video.Media.DESCRIPTION,//描述
                MediaStore.Video.Media.WIDTH,//宽度
                MediaStore.Video.Media.HEIGHT,//高度
                MediaStore.Video.Media.LATITUDE,//纬度
                MediaStore.Video.Media.LONGITUDE,//经度
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        };

        // 构造排序语句
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        // DATE_ADDED DESC returns rows newest first, and the list keeps that order because rows
        // are appended as read.
        Cursor cursor = contentResolver.query(uri, projection, bucket, null, sortOrder);

        // 对查询返回的数据进行处理
        List<VelrotorAlbumModel> list = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The try covers one row. If a read throws, for example when getColumnIndexOrThrow
                // finds no such column, that row is logged and skipped and the loop moves on.
                try {
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));

                    // Rows with a size of 0 or less produce no model.
                    if (size > 0) {

                        VelrotorAlbumModel image = new VelrotorAlbumModel();

                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                        image.setPath(path);

                        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                        image.setTitle(title);

                        // 1 marks an image, the same code loadAlbums takes as its type for images.
                        image.setType(1);

                        String mimeType = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));

                        image.setMimeType(mimeType);

                        String desc = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION));

                        image.setDesc(desc);

                        image.setSize(size);

                        // Stored as read, in seconds since the epoch.
                        long date = cursor.getLong(cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));

                        image.setDate(date);

                        int width = cursor.getInt(cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));

                        image.setWidth(width);

                        int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));

                        image.setHeight(height);

                        double latitude = cursor.getDouble(cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE));

                        image.setLatitude(latitude);

                        double longitude = cursor.getDouble(cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE));

                        image.setLongitude(longitude);

                        String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                        image.setBucketId(bucketId);

                        String bucketDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        image.setBucketName(bucketDisplayName);

                        list.add(image);
                    }

                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            // Closed once the loop has walked every row.
            cursor.close();
        }
        return list;

    }

    /**
     * Same steps as getImagesInThread but against the video table, with DURATION read in addition
     * and models tagged 2.
     */
    protected List<VelrotorAlbumModel> getVideosInThread(Context context, String bucket) {

        // 指定要查询的uri资源
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // 获取ContentResolver
        ContentResolver contentResolver = context.getContentResolver();

        // 查询的字段
        String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED,//日期
                MediaStore.Video.Media.MIME_TYPE,//类型
                MediaStore.Video.Media.SIZE,//长度
                MediaStore.Video.Media.TITLE,//标题
                MediaStore.Video.Media.DESCRIPTION,//描述
                MediaStore.Video.Media.DURATION,//时长
                MediaStore.Video.Media.WIDTH,//宽度
                MediaStore.Video.Media.HEIGHT,//高度
                MediaStore.Video.Media.LATITUDE,//纬度
                MediaStore.Video.Media.LONGITUDE,//经度
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        };

        // 构造排序语句
        String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
        Cursor cursor = contentResolver.query(uri, projection, bucket, null, sortOrder);

        // 对查询返回的数据进行处理
        List<VelrotorAlbumModel> list = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    long size = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));

                    //跳过大小为0的记录
                    if (size > 0) {

                        VelrotorAlbumModel video = new VelrotorAlbumModel();

                        String path = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        video.setPath(path);

                        String title = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));

                        video.setTitle(title);

                        // 2 marks a video, matching the type code loadAlbums uses for videos.
                        video.setType(2);

                        String mimeType = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));

                        video.setMimeType(mimeType);

                        String desc = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION));

                        video.setDesc(desc);

                        video.setSize(size);

                        long date = cursor.getLong(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));

                        video.setDate(date);

                        // MediaStore gives duration in milliseconds; it is read as an int. Image
                        // models never get a duration set here.
                        int duration = cursor.getInt(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                        video.setDuration(duration);

                        int width = cursor.getInt(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));

                        video.setWidth(width);

                        int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));

                        video.setHeight(height);

                        double latitude = cursor.getDouble(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE));

                        video.setLatitude(latitude);

                        double longitude = cursor.getDouble(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE));

                        video.setLongitude(longitude);

                        String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID));
                        video.setBucketId(bucketId);

                        String bucketDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                        video.setBucketName(bucketDisplayName);

                        list.add(video);
                    }

                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
            cursor.close();
        }

        return list;

    }


    /**
     * Called on the thread that invoked loadAlbums. The list may be empty when nothing matched,
     * the cursor was null or every row was skipped.
     */
    public interface OnResultListener {

        void onResult(List<VelrotorAlbumModel> list);

    }

}
