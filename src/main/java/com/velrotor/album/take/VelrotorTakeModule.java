/*
 * Exposes camera capture and a second set of image and video compression calls to uni-app
 * JavaScript, each gated on CheckUtil.enable. The capture methods ask the PermissionUtil singleton
 * for permissions and, once they are granted, pass the options and callback to
 * VelrotorTakeManager, which starts the capture activity. Permission results that the framework
 * delivers to this module are passed on to PermissionUtil. Unlike VelrotorCompressionModule, the
 * image methods here use the path as given and reply with invoke. compressVideo takes an explicit
 * width, height and bitrate and reports its start, progress and outcome.
 */
package com.velrotor.album.take;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.vincent.videocompressor.VideoCompress;
import com.velrotor.album.take.util.BitmapUtil;
import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.util.CallbackUtil;
import com.velrotor.album.util.CheckUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class VelrotorTakeModule extends UniModule {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the grant results on to the PermissionUtil singleton that made the request from
        // Picker or takePhoto.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /* 小视频录制 */
    @UniJSMethod
    public void Picker(final JSONObject options, final UniJSCallback callback) {

        if (!CheckUtil.enable) {
            CallbackUtil.onCallback(-1, CheckUtil.msg, callback);
            return;
        }

        // When the context is not an Activity, nothing happens and the callback is never called.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity)mUniSDKInstance.getContext();

            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isSuccess, String message) {

                    // If granted, the manager resets its settings, applies the options and starts
                    // the video activity. If refused, the callback gets onGrantFailed with the
                    // permission message.
                    if (isSuccess) {
                        // 权限请求成功
                        VelrotorTakeManager.getInstance().takeVideo(mUniSDKInstance.getContext(), options, callback);
                    } else {
                        CallbackUtil.onCallback("onGrantFailed", message, callback);
                    }
                }
            });
        }
    }

    /*
     * 拍照
     */
    @UniJSMethod
    public void takePhoto(final JSONObject options, final UniJSCallback callback) {
        if (!CheckUtil.enable) {
            CallbackUtil.onCallback(-1, CheckUtil.msg, callback);
            return;
        }

        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity)mUniSDKInstance.getContext();

            // Photos use requestPhotoPermissions, while video uses requestPermissions.
            PermissionUtil.getInstance().requestPhotoPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isSuccess, String message) {

                    // Same flow as Picker, except that the manager starts the photo activity.
                    if (isSuccess) {
                        // 权限请求成功
                        VelrotorTakeManager.getInstance().takePhoto(mUniSDKInstance.getContext(), options, callback);
                    } else {
                        CallbackUtil.onCallback("onGrantFailed", message, callback);
                    }
                }
            });
        }
    }

    /* 图片设置质量 */
    @UniJSMethod
    public void setImageQuality(float quality, String filePath, UniJSCallback callback) {

        if (!CheckUtil.enable) {
            CallbackUtil.onCallback(-1, CheckUtil.msg, callback);
            return;
        }

        if (callback == null) {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            CallbackUtil.onCallback("onFail", null, callback);
            return;
        }

        // Same 1–100 mapping as in the compression module, so quality 0.6 gives 60.
        int bitmapQuality = (int)(quality * 100);
        bitmapQuality = Math.min(bitmapQuality, 100);
        bitmapQuality = Math.max(bitmapQuality, 1);

        String output = VelrotorTakeManager.getInstance().getImageOutputPath(mUniSDKInstance.getContext());
        BitmapUtil.saveBitmap(bitmap, output, bitmapQuality);
        // invoke rather than invokeAndKeepAlive makes this a one-shot reply.
        callback.invoke(output);
    }

    /* 压缩图片 */
    @UniJSMethod
    public void setImageHeight(int height, String filePath, UniJSCallback callback) {

        if (!CheckUtil.enable) {
            CallbackUtil.onCallback(-1, CheckUtil.msg, callback);
            return;
        }

        if (callback == null) {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            CallbackUtil.onCallback("onFail", null, callback);
            return;
        }

        String output = VelrotorTakeManager.getInstance().getImageOutputPath(mUniSDKInstance.getContext());
        // Resized with a first argument of 0 and the requested height, then saved at quality 100.
        bitmap = BitmapUtil.scaleBitmap(bitmap, 0, height);
        BitmapUtil.saveBitmap(bitmap, output, 100);
        callback.invoke(output);
    }

    /* 压缩视频 */
    @UniJSMethod
    public void compressVideo(String filePath, int width, int height, int bitrate, final UniJSCallback callback) {

        if (!CheckUtil.enable) {
            CallbackUtil.onCallback(-1, CheckUtil.msg, callback);
            return;
        }

        // VideoCompress derives the destination path from the source before compression starts, so
        // onSuccess can report it.
        final String dstVideoPath = VideoCompress.getVideoOutputPath(filePath);
        // onStart and onProgress use keep-alive replies, so the callback survives for later
        // events. The final onSuccess or onFail goes through onCallback instead, and progress is
        // passed on as the percent received.
        VideoCompress.compressVideo(filePath, dstVideoPath, width, height, bitrate, new VideoCompress.CompressListener() {
            @Override
            public void onStart() {
                CallbackUtil.onKeepAliveCallback("onStart", null, callback);
            }

            @Override
            public void onSuccess() {
                CallbackUtil.onCallback("onSuccess", dstVideoPath, callback);
            }

            @Override
            public void onFail() {
                CallbackUtil.onCallback("onFail", null, callback);
            }

            @Override
            public void onProgress(float percent) {
                CallbackUtil.onKeepAliveCallback("onProgress", percent, callback);
            }
        });
    }

}
