/*
 * Drives the take module through a UniHost test page with the licence gate open and reads the
 * answers that the module sends back to one callback, which collects them in order. Each call also
 * leaves its settings on the shared VelrotorTakeManager singleton, so a test can check them
 * straight after the call. The tests cover recording and shooting on the module's own screens, the
 * auto-stop after maxTime, and a later call overwriting the earlier settings. They also cover
 * refusal when permissions are missing and when the gate is closed.
 */
package com.velrotor.album.take;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.example.UniHost;
import com.velrotor.album.util.CheckUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TakeModuleCaptureTest {
    private static final String T = "Velrotor-Take";
    private final UniHost.Callback cb = new UniHost.Callback("take");
    /**
     * The manager is the same instance across calls, so these asserts see what the latest call
     * set, and nothing is reset between them.
     */
    private final VelrotorTakeManager m = VelrotorTakeManager.getInstance();
    private UniHost host;

    /**
     * Opens the licence gate before building the host, so that only missing permissions can stop a
     * call; the listed names are what the page's permission checks grant.
     */
    private void host(String... allowed) throws Exception {
        CheckUtil.enable = true;
        host = new UniHost(allowed);
    }

    private void granted() throws Exception {
        host("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Takes answer number n, counted from 1 across the whole test, and fails unless its type
     * matches.
     */
    private JSONObject event(int n, String type) {
        JSONObject event = (JSONObject) cb.await(n);
        assertEquals(type, event.getString("type"));
        return event;
    }

    private void call(String method, String options) throws Exception {
        host.call(T, method, JSON.parseObject(options), cb);
    }

    @Test
    public void pickerRecordsOnItsScreen() throws Exception {
        granted();
        call("Picker", "{maxTime: 3, quality: 1, width: 800}");
        assertTrue(host.screen() instanceof VelrotorTakeVideoActivity);
        // With maxTime 3, quality 1 and width 800, the test expects the height to come out as 540.
        assertArrayEquals(new int[]{3, 800, 540}, new int[]{m.maxTime, m.width, m.height});
        host.tap("Record", 0);
        host.tap("Stop", 0);
        // Stopping by hand sends a videoType answer whose data holds two comma-separated parts.
        assertEquals(2, event(1, "videoType").getString("data").split(",").length);

        host.tap("Record", 0);
        // No tap follows, so the recording must stop on its own: 2.9 s in, only the first answer
        // exists; by 3.1 s a second videoType has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, cb.payloads.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        event(2, "videoType");
        host.tap("Close", 0);
        assertSame(host.page, host.screen());

        // A second call replaces all three settings: maxTime 0 gives 7200 and quality 4 gives
        // 3840x2160.
        call("Picker", "{maxTime: 0, quality: 4}");
        assertArrayEquals(new int[]{7200, 3840, 2160}, new int[]{m.maxTime, m.width, m.height});
    }

    @Test
    public void takePhotoShootsOnItsScreen() throws Exception {
        granted();
        call("takePhoto", "{quality: 1.5, width: 640, imageWidth: 160, imageHeight: 90}");
        assertTrue(host.screen() instanceof VelrotorTakePhotoActivity);
        // A quality of 1.5 is expected to come out as a bitmap quality of 100.
        assertArrayEquals(new int[]{100, 640, 720}, new int[]{m.bitmapQuality, m.width, m.height});
        host.tap("Shutter", 0);
        Bitmap photo = BitmapFactory.decodeFile(event(1, "imageType").getJSONObject("data").getString("path"));
        // The saved photo takes the size given by imageWidth and imageHeight, not the preview
        // width.
        assertArrayEquals(new int[]{160, 90}, new int[]{photo.getWidth(), photo.getHeight()});

        call("takePhoto", "{quality: 0, imageHeight: 60}");
        // Quality 0 is expected to become 1, and an omitted imageWidth leaves bitmapWidth at 0.
        assertArrayEquals(new int[]{1, 0, 60}, new int[]{m.bitmapQuality, m.bitmapWidth, m.bitmapHeight});
    }

    @Test
    public void deniedOrGated() throws Exception {
        // No permission is granted, so both calls fail; the Picker failure names RECORD_AUDIO and
        // the takePhoto failure does not.
        host();
        call("Picker", "{}");
        assertTrue(event(1, "onGrantFailed").getString("data").contains("RECORD_AUDIO"));
        call("takePhoto", "{}");
        assertFalse(event(2, "onGrantFailed").getString("data").contains("RECORD_AUDIO"));
        assertSame(host.page, host.screen());
        // With the gate closed, the third answer is a code of -1 rather than an event.
        CheckUtil.enable = false;
        call("Picker", "{}");
        assertEquals(-1, ((JSONObject) cb.await(3)).getIntValue("code"));
    }
}
