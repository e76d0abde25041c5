package com.velrotor.album.device;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the device's video recorder under Robolectric. Robolectric's ShadowMediaRecorder
 * writes nothing; this one, once recording starts, writes the output file as a device has begun it
 * (an MP4 container: its ftyp box and an empty mdat box), and once it stops, when a device has
 * finished the file, keeps the recorded video size for ShadowVideoFrameRetriever. Registered by
 * robolectric.properties (shadows=).
 */
@Implements(MediaRecorder.class)
public class ShadowRecordingMediaRecorder extends ShadowMediaRecorder {
    /* Output path to the {width, height} recorded there. */
    static final Map<String, int[]> SIZES = new HashMap<>();

    private static final byte[] MP4_START = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
            0, 0, 0, 8, 'm', 'd', 'a', 't'};

    @Implementation
    @Override
    protected void start() {
        super.start();
        SIZES.remove(getOutputPath());
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(MP4_START);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        SIZES.put(getOutputPath(), new int[]{getVideoWidth(), getVideoHeight()});
    }
}
