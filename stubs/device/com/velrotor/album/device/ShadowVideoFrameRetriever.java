package com.velrotor.album.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stands in for the device's video frame decoder under Robolectric, whose ShadowMediaMetadataRetriever
 * gives no frame unless a test added one. For a video file that it can read (not missing, not empty),
 * set by path or by file descriptor, any frame is one plain solid colour, of the size that
 * ShadowRecordingMediaRecorder recorded at that path, else 64x48; else there is no frame, and a
 * path is refused as on a device: IllegalArgumentException when missing, RuntimeException when
 * empty.
 * Registered by robolectric.properties (shadows=).
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowVideoFrameRetriever extends ShadowMediaMetadataRetriever {
    private static final int[] SMALL = {64, 48};
    private int[] frameSize;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        if (!new File(path).exists()) {
            throw new IllegalArgumentException(path + " does not exist");
        } else if (new File(path).length() == 0) {
            throw new RuntimeException("setDataSource failed: " + path + " is empty");
        }
        super.setDataSource(path);
        int[] recorded = ShadowRecordingMediaRecorder.SIZES.get(path);
        frameSize = recorded != null ? recorded : SMALL;
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        super.setDataSource(fd, offset, length);
        try {
            // The stream is left open: closing it would close the caller's descriptor.
            frameSize = length > 0 && new FileInputStream(fd).getChannel().size() > offset ? SMALL : null;
        } catch (IOException e) {
            frameSize = null;
        }
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return getFrameAtTime();
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        if (frameSize == null) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(frameSize[0], frameSize[1], Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        return frame;
    }
}
