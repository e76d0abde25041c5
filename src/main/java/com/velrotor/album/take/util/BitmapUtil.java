package com.velrotor.album.take.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap and file helpers for captured and picked media.
 */
public class BitmapUtil {

    /**
     * Writes the bitmap as a JPEG of the given quality (1..100). A null bitmap writes nothing.
     */
    public static void saveBitmap(Bitmap bitmap, String path, int quality) {
        if (bitmap == null) {
            return;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales to width x height. A 0 side follows the other side's ratio; both 0 (or a null bitmap)
     * return the bitmap unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || (width <= 0 && height <= 0)) {
            return bitmap;
        }
        if (width <= 0) {
            width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
        } else if (height <= 0) {
            height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /* 读取本地图片, null when it can't be decoded */
    public static Bitmap getDiskBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the whole image at full JPEG quality. A null bitmap writes nothing.
     */
    public static void saveImgToDisk(Bitmap bitmap, String path) {
        saveBitmap(bitmap, path, 100);
    }

    /**
     * Copies the bytes of src (a file path or a content:// uri) to the file dst.
     */
    public static void copy(Context context, String src, String dst) {
        try (InputStream in = src.startsWith("content://")
                ? context.getContentResolver().openInputStream(Uri.parse(src)) : new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /* 获取视频第一帧, null when the video has none */
    public static Bitmap getVideoThumb(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A front-camera picture is mirrored horizontally to match its preview; a back-camera one is
     * returned as taken.
     */
    public static Bitmap fixedImage(Bitmap bitmap, boolean frontCamera) {
        if (bitmap == null || !frontCamera) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
