package com.velrotor.album.take.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies saved files into MediaStore (Android Q and above, where files are added through a uri).
 */
public class UriUtils {

    /* 图片加入相册 */
    public static void saveImgToMediaStore(Context context, String path) {
        String mimeType = path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        save(context, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mimeType);
    }

    /* 视频加入相册 */
    public static void saveVideoToMediaStore(Context context, String path) {
        save(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
    }

    /**
     * Inserts a row (display name, mime type) and copies the file's bytes through the returned
     * uri. A missing file adds nothing.
     */
    private static void save(Context context, String path, Uri collection, String mimeType) {
        File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        Uri uri = context.getContentResolver().insert(collection, values);
        if (uri == null) {
            return;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            BitmapUtil.copy(in, out);
        } catch (Exception e) {
            e.printStackTrace();
            context.getContentResolver().delete(uri, null, null);
        }
    }
}
