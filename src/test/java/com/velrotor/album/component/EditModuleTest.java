/*
 * Opens the video and image editors through the Velrotor-Edit module, taps Done and checks the
 * single answer each edit gives. Inputs are a 5000-byte video and a 200x100 JPEG made by
 * CompressionModuleTest's helpers. An edit of a missing image that ends without a result adds no
 * answer.
 */
package com.velrotor.album.component;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.example.UniHost;
import com.velrotor.album.take.CompressionModuleTest;
import com.velrotor.album.util.CheckUtil;
import com.zhaoss.weixinrecorded.activity.EditVideoActivity;

import me.minetsh.imaging.IMGEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditModuleTest {

    /* The editor opened for each type; its "Done" gives {type: editImage, data: {savePath, oldPath}}. */
    @Test
    public void edit() throws Exception {
        // The module answers only while the gate is open.
        CheckUtil.enable = true;
        UniHost host = new UniHost();
        File dir = host.page.getFilesDir();
        String video = CompressionModuleTest.file(dir, "v.mp4", 5000).getPath();
        String image = CompressionModuleTest.image(dir);
        UniHost.Callback cb = new UniHost.Callback("edit");

        host.call("Velrotor-Edit", "edit", new JSONObject().fluentPut("path", video).fluentPut("type", "video"), cb);
        assertTrue(host.screen() instanceof EditVideoActivity);
        // Done on the open editor finishes the edit and answers the callback.
        host.tap("Done", 0);
        JSONObject result = (JSONObject) cb.await(1);
        assertEquals("editVideo", result.getString("type"));
        assertEquals(video, result.getJSONObject("data").getString("oldPath"));
        // The saved video keeps all 5000 bytes, and oldPath is the input path.
        assertEquals(5000, new File(result.getJSONObject("data").getString("savePath")).length());

        host.call("Velrotor-Edit", "edit", new JSONObject().fluentPut("path", image).fluentPut("type", "image"), cb);
        assertTrue(host.screen() instanceof IMGEditActivity);
        host.tap("Done", 0);
        result = (JSONObject) cb.await(2);
        assertEquals("editImage", result.getString("type"));
        assertEquals(image, result.getJSONObject("data").getString("oldPath"));
        // The saved image keeps the source's 200 px width.
        assertEquals(200, BitmapFactory.decodeFile(result.getJSONObject("data").getString("savePath")).getWidth());

        // An edit that ends without a result is not reported.
        host.call("Velrotor-Edit", "edit", new JSONObject().fluentPut("path", dir + "/none.jpg").fluentPut("type", "image"), cb);
        host.tap("Done", 0);
        // Only the two earlier edits have answered.
        assertEquals(2, cb.payloads.size());
    }
}
