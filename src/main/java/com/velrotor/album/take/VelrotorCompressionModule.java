package com.velrotor.album.take;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.vincent.videocompressor.VideoCompress;
import com.velrotor.album.take.util.BitmapUtil;
import com.velrotor.album.util.CallbackUtil;
import com.velrotor.album.util.CheckUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;

public class VelrotorCompressionModule extends UniModule {

    /* 按质量压缩图片 */
    @UniJSMethod
    public void compressPicQuality(float quality, String filePath, UniJSCallback jsCallback) {

        // The enable check runs before the null-callback check, so a disabled module still tries
        // to answer through jsCallback.
        if (!CheckUtil.enable) {
            CallbackUtil.onCallback(-1, CheckUtil.msg, jsCallback);
            return;
        }

        // With no callback there is nobody to receive the output path, so no decoding or saving is
        // done.
        if (jsCallback == null) {
            return;
        }

        if(filePath.contains("file://")){
            filePath = filePath.replace("file://", "");
        }

        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // When the file cannot be decoded, the callback gets onFail.
        if (bitmap == null) {
            CallbackUtil.onKeepAliveCallback("onFail", null, jsCallback);
            return;
        }

        // Maps the 0–1 float onto the encoder's 1–100 range. For example, 0.8 gives 80, 1.5 is
        // capped at 100, and 0 or a negative value is raised to 1. The cast truncates, so 0.555
        // gives 55.
        int bitmapQuality = (int)(quality * 100);
        bitmapQuality = Math.min(bitmapQuality, 100);
        bitmapQuality = Math.max(bitmapQuality, 1);

        // Each call gets a new output path from the manager, so the source file is left as it was.
        String output = VelrotorTakeManager.getInstance().getImageOutputPath(mUniSDKInstance.getContext());
        BitmapUtil.saveBitmap(bitmap, output, bitmapQuality);
        jsCallback.invokeAndKeepAlive(output);
    }

    /* 按高度压缩图片 */
    @UniJSMethod
    public void compressPicSize(int height, String filePath, UniJSCallback jsCallback) {

        if (!CheckUtil.enable) {
            CallbackUtil.onCallback(-1, CheckUtil.msg, jsCallback);
            return;
        }

        if (jsCallback == null) {
            return;
        }

        if(filePath.contains("file://")){
            filePath = filePath.replace("file://", "");
        }

        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            CallbackUtil.onKeepAliveCallback("onFail", null, jsCallback);
            return;
        }

        String output = VelrotorTakeManager.getInstance().getImageOutputPath(mUniSDKInstance.getContext());
        // scaleBitmap is given 0 as its first argument and the requested height as its second. The
        // result is then saved at quality 100, so any size reduction comes from the scaling.
        bitmap = BitmapUtil.scaleBitmap(bitmap, 0, height);
        BitmapUtil.saveBitmap(bitmap, output, 100);
        jsCallback.invokeAndKeepAlive(output);
    }

    /* 压缩视频 */
    @UniJSMethod
    public void compressVideo(String filePath, int maxSize, final UniJSCallback jsCallback) {

        if (!CheckUtil.enable) {
            CallbackUtil.onCallback(-1, CheckUtil.msg, jsCallback);
            return;
        }

        if(filePath.contains("file://")){
            filePath = filePath.replace("file://", "");
        }

        // release sits in its own try inside finally, so the retriever is freed even when
        // setDataSource throws, and a failure in release is only logged.
        MediaMetadataRetriever retriever =new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        } catch (Exception e) {
            // A missing or empty file can't be read; its size below answers onFail.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A directory path is summed recursively and a regular file is measured directly. Any
        // exception is logged and leaves videoSize at 0, which is answered with onFail below.
        File file = new File(filePath);

        long videoSize = 0;
        try {
            if (file.isDirectory()) {
                videoSize = this.getFileSizes(file);
            } else {
                videoSize = this.getFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Integer division rounds down to whole MiB. 5,500,000 bytes gives 5. Only an empty or
        // missing file is reported as onFail.
        long mb = videoSize/1024/1024;
        if (videoSize == 0) {
            CallbackUtil.onKeepAliveCallback("onFail", null, jsCallback);

        } else if (mb > maxSize) {
            // filePath was reassigned above, so it is copied into a final local that the anonymous
            // listener can capture.
            final String finalVideoPath = filePath;
            final String dstVideoPath = VideoCompress.getVideoOutputPath(filePath);
            // The outcome arrives through the listener. On success the compressed copy's path is
            // sent, and on failure the original path is sent, so the caller receives a path either
            // way.
            VideoCompress.compressVideoMedium(filePath, dstVideoPath, new VideoCompress.CompressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    jsCallback.invokeAndKeepAlive(dstVideoPath);
                }

                @Override
                public void onFail() {
                    jsCallback.invokeAndKeepAlive(finalVideoPath);
                }

                @Override
                public void onProgress(float percent) {
                }
            });
        } else {
            // At or under the limit, the original path is returned without compression.
            jsCallback.invokeAndKeepAlive(filePath);
        }
    }

    // 取得目录下所有文件的大小之和
    private static long getFileSizes(File f) throws Exception
    {
        // Adds up the sizes of all files under f, descending into each subdirectory depth first.
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++)
        {
            if (flist[i].isDirectory())
            {
                size = size + getFileSizes(flist[i]);
            }
            else
            {
                size = size + getFileSize(flist[i]);
            }
        }
        return size;
    }

    //取得文件大小
    private static long getFileSize(File f) throws Exception
    {
        // The size comes from available() on a freshly opened stream, which is closed before
        // returning. When the file does not exist, the method returns 0.
        long size = 0;
        if (f.exists())
        {
            FileInputStream fis = new FileInputStream(f);
            size = fis.available();
            fis.close();
        }
        else
        {
            f.createNewFile();
        }

        return size;
    }

}
