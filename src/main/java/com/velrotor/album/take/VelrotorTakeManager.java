/*
 * Holds the capture settings and the JavaScript result callback in one lazily created instance
 * shared by the modules and the capture activities. takeVideo and takePhoto each store the
 * callback, reset every setting to its default, overlay the values found in the JSON options, and
 * only then start the recording or photo activity. The settings are public fields, so they are
 * filled before that activity is started. onTakeCallback wraps a result as type and data for the
 * stored callback. The path helpers build distinct file names in an app-specific folder, and the
 * media helpers register a finished file with the gallery, choosing MediaStore or the media
 * scanner by Android version.
 */
package com.velrotor.album.take;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.take.util.UriUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class VelrotorTakeManager {
    /**
     * Created on the first getInstance call, under a lock on the class.
     */
    private static VelrotorTakeManager instance = null;
    // Sequence appended to the time stamp, so every output path differs.
    private static final AtomicInteger sPathCount = new AtomicInteger();

    // 最大录制时长
    public int maxTime = 7200;
    // 自动对焦时长
    public int autoFocusTime = 2000;

    public int width = 1280;
    public int height = 720;
    public int bitRate = 5;
    public int videoEncoder = 0;

    /**
     * Photo encoder quality in the 1–100 range that takePhoto clamps its option to.
     */
    public int bitmapQuality = 75;
    /**
     * 0 is the default for both image dimensions; takePhoto changes them only when imageWidth or
     * imageHeight is given.
     */
    public int bitmapWidth = 0;
    public int bitmapHeight = 0;

    // 回调事件
    private UniJSCallback mTakeCallback = null;

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private VelrotorTakeManager() {
    }

    public static VelrotorTakeManager getInstance() {
        // The outer test skips the lock once the instance exists. The inner test stops two threads
        // that both saw null from each creating a manager.
        if (instance == null) {
            synchronized (VelrotorTakeManager.class) {
                if (instance == null) {
                    instance = new VelrotorTakeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Restores all nine settings, so options from an earlier takeVideo or takePhoto do not carry
     * into the next call, since both of them call this first.
     */
    private void reset() {
        // 重置默认值
        this.maxTime = 7200;
        this.autoFocusTime = 2000;

        this.width = 1280;
        this.height = 720;
        this.bitRate = 5;
        this.videoEncoder = 0;

        this.bitmapQuality = 75;
        this.bitmapWidth = 0;
        this.bitmapHeight = 0;
    }

    /* 设置回调事件 */
    public void setEventCallback(UniJSCallback callback) {
        // Replaces any earlier callback; onTakeCallback reports only to the most recent one.
        mTakeCallback = callback;
    }

    /* 打开视频录制 */
    public void takeVideo(Context context, JSONObject options, UniJSCallback callback) {
        // The callback is stored before the activity starts, so onTakeCallback reaches this
        // caller.
        mTakeCallback = callback;

        // 重置默认值
        this.reset();

        // A null options object keeps every default.
        if (options != null) {
            if (options.containsKey("maxTime")) {
                int maxTime = options.getIntValue("maxTime");
                // Zero or negative values are ignored, so maxTime stays 7200 and autoFocusTime
                // stays 2000 unless a positive number is given.
                if (maxTime > 0) {
                    this.maxTime = maxTime;
                }
            }

            if (options.containsKey("autoFocusTime")) {
                int autoFocusTime = options.getIntValue("autoFocusTime");
                if (autoFocusTime > 0) {
                    this.autoFocusTime = autoFocusTime;
                }
            }

            // Preset sizes: 0 → 640x480, 1 → 960x540, 3 → 1920x1080, 4 → 3840x2160. Any other
            // value, including 2, keeps the 1280x720 default.
            if (options.containsKey("quality")) {
                int quality = options.getIntValue("quality");
                if (quality == 0) {
                    this.width = 640;
                    this.height = 480;
                } else if (quality == 1) {
                    this.width = 960;
                    this.height = 540;
                } else if (quality == 3) {
                    this.width = 1920;
                    this.height = 1080;
                } else if (quality == 4) {
                    this.width = 3840;
                    this.height = 2160;
                }
            }
            // Explicit width and height are applied after the quality preset and override it, so
            // quality 3 with width 1000 gives 1000x1080. Both are taken as given.
            if (options.containsKey("width")) {
                this.width = options.getIntValue("width");
            }
            if (options.containsKey("height")) {
                this.height = options.getIntValue("height");
            }

            if (options.containsKey("bitRate")) {
                this.bitRate = options.getIntValue("bitRate");
            }
            if (options.containsKey("videoEncoder")) {
                this.videoEncoder = options.getIntValue("videoEncoder");
            }
        }

        // The activity is started from the caller's context only after the shared fields above are
        // set.
        Intent intent = new Intent(context, VelrotorTakeVideoActivity.class);
        context.startActivity(intent);
    }

    /* 打开拍照 */
    public void takePhoto(Context context, JSONObject options, UniJSCallback callback) {
        mTakeCallback = callback;

        // 重置默认值
        this.reset();

        if (options != null) {

            if (options.containsKey("autoFocusTime")) {
                int autoFocusTime = options.getIntValue("autoFocusTime");
                if (autoFocusTime > 0) {
                    this.autoFocusTime = autoFocusTime;
                }
            }

            // Here quality is a 0–1 float, unlike the integer preset code in takeVideo. For
            // example, 0.75 gives 75, and the result is clamped to 1–100.
            if (options.containsKey("quality")) {
                float quality = options.getFloatValue("quality");
                int bitmapQuality = (int)(quality * 100);
                bitmapQuality = Math.min(bitmapQuality, 100);
                bitmapQuality = Math.max(bitmapQuality, 1);
                this.bitmapQuality = bitmapQuality;
            }

            // width and height set the capture size, while imageWidth and imageHeight go to
            // bitmapWidth and bitmapHeight.
            if (options.containsKey("width")) {
                this.width = options.getIntValue("width");
            }
            if (options.containsKey("height")) {
                this.height = options.getIntValue("height");
            }

            if (options.containsKey("imageWidth")) {
                this.bitmapWidth = options.getIntValue("imageWidth");
            }
            if (options.containsKey("imageHeight")) {
                this.bitmapHeight = options.getIntValue("imageHeight");
            }
        }

        Intent intent = new Intent(context, VelrotorTakePhotoActivity.class);
        context.startActivity(intent);
    }

    /**
     * Nothing is sent when no callback is stored. Otherwise the callback receives an object
     * holding code under "type" and result under "data", and it is kept alive for later events.
     */
    public void onTakeCallback(String code, Object result) {
        if (mTakeCallback != null) {
            JSONObject obj = new JSONObject();
            obj.put("type", code);
            obj.put("data", result);
            mTakeCallback.invokeAndKeepAlive(obj);
        }
    }

    /* 获取图片保存地址 */
    public String getImageOutputPath(Context context) {
        // Both names stay empty if the package lookup throws.
        String packageName = "";
        String appId = "";
        try {
            // appId and packageName both resolve to the app's own package name, so the folder
            // becomes /storage/emulated/0/Android/data/<package>/apps/<package>/doc/.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appId = context.getApplicationInfo().packageName;
            packageName = info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String realDir = "/storage/emulated/0/Android/data/"+packageName+"/apps/"+appId+"/doc/";

        File downloadDir = new File(realDir);
        // mkdirs also creates any missing parent folders.
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        // Image and video names draw from the same counter, so the two kinds of file never get the
        // same suffix number.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + "_" + sPathCount.getAndIncrement();
        File output = new File(downloadDir.getPath() + File.separator +  "IMG_" + timeStamp + ".png");
        return output.getAbsolutePath();
    }

    /* 获取视频保存地址 */
    public String getVideoOutputPath(Context context) {
        String packageName = "";
        String appId = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appId = context.getApplicationInfo().packageName;
            packageName = info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String realDir = "/storage/emulated/0/Android/data/"+packageName+"/apps/"+appId+"/doc/";

        File downloadDir = new File(realDir);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + "_" + sPathCount.getAndIncrement();
        // Same folder and naming as images, but with a MOVIES_ prefix and an .mp4 extension.
        File output = new File(downloadDir.getPath() + File.separator +  "MOVIES_" + timeStamp + ".mp4");

        return output.getAbsolutePath();
    }

    /* 更新相册图片 */
    public void updateImageMedia(Context context, String path) {
        // Above Android 9 (API 28), the path goes to UriUtils.saveImgToMediaStore on a new thread.
        // At 9 or below, the media scanner indexes the file as image/png.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UriUtils.saveImgToMediaStore(context, path);
                }
            }).start();
        } else {
            MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/png"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            // After the scan completes, an ACTION_MEDIA_SCANNER_SCAN_FILE
                            // broadcast for the same file is also sent.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri outputUri = Uri.fromFile(new File(path));
                            intent.setData(outputUri);
                            context.sendBroadcast(intent);
                        }
                    });
        }
    }

    /* 更新相册视频 */
    public void updateVideoMedia(Context context, String path) {
        // Same version split as updateImageMedia, using the video MediaStore helper and the
        // video/mp4 type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UriUtils.saveVideoToMediaStore(context, path);
                }
            }).start();
        } else {
            MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri outputUri = Uri.fromFile(new File(path));
                            intent.setData(outputUri);
                            context.sendBroadcast(intent);
                        }
                    });
        }
    }

}
