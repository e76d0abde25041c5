package com.velrotor.album.take;

import static com.velrotor.album.take.CompressionModuleTest.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.example.UniHost;
import com.velrotor.album.util.CheckUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TakeModuleImageTest {
    private static final String T = "Velrotor-Take";
    private final UniHost.Callback cb = new UniHost.Callback("take");
    private UniHost host;
    /**
     * Source files are made here, and the module writes its outputs beside them.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        CheckUtil.enable = true;
        host = new UniHost();
        dir = host.page.getFilesDir();
    }

    @Test
    public void setImageQuality() throws Exception {
        String src = image(dir);
        File high = new File((String) run(host, T, "setImageQuality", 0.9, src));
        File low = new File((String) run(host, T, "setImageQuality", 0.1, src));
        // The same source written at quality 0.1 is expected to be 200 wide and smaller on disk
        // than at quality 0.9.
        assertEquals(200, BitmapFactory.decodeFile(low.getPath()).getWidth());
        assertTrue(low.length() < high.length());
        // A missing image decodes to nothing, as on a device: onFail.
        assertEquals("onFail", ((JSONObject) run(host, T, "setImageQuality", 0.5, dir + "/none.jpg")).getString("type"));
    }

    @Test
    public void setImageHeight() throws Exception {
        // Asking for a height of 50 is expected to give a 100x50 bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile((String) run(host, T, "setImageHeight", 50, image(dir)));
        assertEquals(100, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
        assertEquals("onFail", ((JSONObject) run(host, T, "setImageHeight", 50, dir + "/none.jpg")).getString("type"));
    }

    private JSONObject event(int i) {
        return (JSONObject) cb.await(i);
    }

    @Test
    public void compressVideo() throws Exception {
        File src = file(dir, "v.mp4", 5000);
        host.call(T, "compressVideo", src.getPath(), 640, 480, 1000000, cb);
        assertEquals("onStart", event(1).getString("type"));
        // The whole 5000-byte source goes through the copy's 256 KB buffer in one read, so the one
        // progress report is 100.
        assertEquals(100f, event(2).getFloatValue("data"), 0);
        assertEquals("onSuccess", event(3).getString("type"));
        assertEquals(src.length(), new File(event(3).getString("data")).length());
        // An unreadable source fails.
        host.call(T, "compressVideo", dir + "/none.mp4", 640, 480, 1000000, cb);
        assertEquals("onStart", event(4).getString("type"));
        assertEquals("onFail", event(5).getString("type"));
    }

    /* While the licence gate is closed a call is refused and does nothing else. */
    @Test
    public void gateClosed() throws Exception {
        CheckUtil.enable = false;
        host.call(T, "compressVideo", file(dir, "v.mp4", 5000).getPath(), 640, 480, 1000000, cb);
        // Idles 200 ms so that any late answer would arrive before the count is checked.
        UniHost.idle(200);
        assertEquals(1, cb.payloads.size());
        assertEquals(-1, event(1).getIntValue("code"));
        assertEquals(CheckUtil.msg, event(1).getString("msg"));
    }
}
