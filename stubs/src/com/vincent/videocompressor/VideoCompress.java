package com.vincent.videocompressor;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for com.vincent.videocompressor.VideoCompress, the hardware video transcoder, with only
 * the members the plug-in calls. It does not transcode: it copies src to dst on a background
 * thread and reports start, progress and success (or fail when src can't be read or dst can't be
 * written) on the main thread.
 */
public class VideoCompress {
    private static final AtomicInteger sCount = new AtomicInteger();

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    /**
     * A new path beside the source, different on every call.
     */
    public static String getVideoOutputPath(String src) {
        File file = new File(src);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return new File(file.getParentFile(), base + "_compressed_" + System.currentTimeMillis()
                + "_" + sCount.getAndIncrement() + ".mp4").getPath();
    }

    public static void compressVideoMedium(String src, String dst, CompressListener listener) {
        compressVideo(src, dst, 0, 0, 0, listener);
    }

    /**
     * width, height and bitrate are ignored by the stand-in.
     */
    public static void compressVideo(final String src, final String dst, int width, int height, int bitrate,
                                     final CompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                File in = new File(src);
                long total = Math.max(1, in.length());
                long done = 0;
                try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(dst)) {
                    byte[] buffer = new byte[256 * 1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                        done += len;
                        final float percent = 100f * done / total;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(percent);
                            }
                        });
                    }
                } catch (Exception e) {
                    ok = false;
                }
                final boolean success = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            listener.onSuccess();
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }
        }).start();
    }
}
