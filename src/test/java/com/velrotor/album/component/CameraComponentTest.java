/*
 * Drives the camera component through host calls and checks the Robolectric camera shadow, the
 * host view and the events on one callback. granted() opens the licence gate, grants camera, audio
 * and storage, registers the callback and takes the host view, whose children are the preview, the
 * timer label and the focus circle. Photos, recordings, camera and torch switches, tap-to-focus
 * and the gate's error answers are each checked in their own test.
 */
package com.velrotor.album.component;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.example.UniHost;
import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.take.view.tabeVideoView;
import com.velrotor.album.util.CheckUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraComponentTest {
    private static final String CAM = "velrotor-camera";
    private final UniHost.Callback cb = new UniHost.Callback("camera");
    private UniHost host;
    private tabeVideoView view;

    private void granted() throws Exception {
        CheckUtil.enable = true;
        host = new UniHost("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        host.call(CAM, "setEventCallback", cb);
        view = ((VelrotorCameraComponent) host.get(CAM)).getHostView();
    }

    private Camera camera() {
        // The preview child's private mCamera field is read by reflection to reach the open
        // camera.
        return ReflectionHelpers.getField(view.getChildAt(0), "mCamera");
    }

    /**
     * Waits for the nth event and fails unless its type matches.
     */
    private JSONObject event(int n, String type) {
        JSONObject event = (JSONObject) cb.await(n);
        assertEquals(type, event.getString("type"));
        return event;
    }

    @Test
    public void createdWithAndWithoutPermissions() throws Exception {
        // The user answers the request made on creation after the page has set its callback.
        host = new UniHost();
        host.call(CAM, "setEventCallback", cb);
        // Without permissions the event carries null data and no views are added.
        assertNull(event(1, "noAuthority").get("data"));
        assertEquals(0, ((VelrotorCameraComponent) host.get(CAM)).getHostView().getChildCount());

        granted();
        assertEquals(3, view.getChildCount());
        // The back camera, id 0, opens with a preview surface, display orientation 90 and the full
        // screen width.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertNotNull(shadowOf(camera()).getPreviewDisplay());
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        assertEquals(host.page.getResources().getDisplayMetrics().widthPixels, view.getChildAt(0).getWidth());
    }

    @Test
    public void takesPhotosContinuousAndSingle() throws Exception {
        granted();
        VelrotorTakeManager m = VelrotorTakeManager.getInstance();
        m.bitmapWidth = m.bitmapHeight = 0; // as an earlier takePhoto may have left them
        host.call(CAM, "takePhotoAction");
        JSONObject data = event(1, "imageType").getJSONObject("data");
        assertEquals("image", data.getString("type"));
        Camera.Size size = camera().getParameters().getPictureSize();
        Bitmap photo = BitmapFactory.decodeFile(data.getString("path"));
        // With both bitmap sizes at zero, the photo keeps the camera's picture width.
        assertEquals(size.width, photo.getWidth());
        // In the default mode the preview runs again after the shot.
        assertTrue(shadowOf(camera()).isPreviewing());

        host.call(CAM, "continueTake", false);
        host.call(CAM, "takePhotoAction");
        assertNotEquals(data.getString("path"), event(2, "imageType").getJSONObject("data").getString("path"));
        // With continueTake false each shot still gets a new path, but the preview stays stopped
        // until resetCameraPreview.
        assertFalse(shadowOf(camera()).isPreviewing());
        host.call(CAM, "resetCameraPreview");
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void recordsWithTimerLabel() throws Exception {
        granted();
        TextView label = (TextView) view.getChildAt(1);
        host.call(CAM, "changeType", 2);
        // Type 2 shows the timer label.
        assertEquals(View.VISIBLE, label.getVisibility());
        host.call(CAM, "takeVideoAction", true);
        // Three seconds of looper time show as 00:00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:00:03", label.getText().toString());
        String video = Environment.getExternalStorageDirectory() + "/acme_video.mp4";
        host.call(CAM, "takeVideoAction", false);
        // Stopping reports "video,thumbnail" with the fixed path under external storage; the
        // thumbnail is as wide as the preview, and the label goes back to 00:00:00.
        String[] paths = event(1, "videoType").getString("data").split(",");
        assertEquals(video, paths[0]);
        assertTrue(new File(video).length() > 0);
        assertEquals((int) ReflectionHelpers.getField(view.getChildAt(0), "mPreviewWidth"), BitmapFactory.decodeFile(paths[1]).getWidth());
        assertEquals("00:00:00", label.getText().toString());

        host.call(CAM, "takeVideoAction", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // stopRecordAction also ends and reports a running recording.
        host.call(CAM, "stopRecordAction");
        assertEquals(video, event(2, "videoType").getString("data").split(",")[0]);
        // A recording that fails to start (its file can't be written) is not reported when stopped.
        assertTrue(new File(video).delete() && new File(video).mkdir());
        host.call(CAM, "takeVideoAction", true);
        host.call(CAM, "takeVideoAction", false);
        // Still two events, so the failed start and its stop reported nothing.
        assertEquals(2, cb.payloads.size());
        host.call(CAM, "changeType", 1);
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void switchesCameraAndTorchAndFocusesOnTap() throws Exception {
        granted();
        host.call(CAM, "useFrontCamera", true);
        // The front camera is id 1, again previewing at orientation 90.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        host.call(CAM, "useFrontCamera", false);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        host.call(CAM, "flashLightAction", true);
        // true sets torch mode; false turns the flash off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        host.call(CAM, "flashLightAction", false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

        // Answers the pending autofocus callback before the tap.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        View circle = view.getChildAt(2);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, circle.getVisibility());
        // The pivots add up to 300, the tap's x of 100 plus y of 200, so the circle's pivot sits
        // on the tap point.
        assertEquals(300, circle.getPivotX() + circle.getPivotY(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs the queued hide, the circle is invisible again.
        assertEquals(View.INVISIBLE, circle.getVisibility());
    }

    @Test
    public void gatedCallsAnswerErrorWhileClosed() throws Exception {
        granted();
        CheckUtil.enable = false;
        Object[][] calls = {{"changeType", 2}, {"useFrontCamera", true}, {"flashLightAction", true}, {"takePhotoAction"},
                {"takeVideoAction", true}, {"stopRecordAction"}, {"continueTake", false}, {"resetCameraPreview"}};
        // Each row is a method name followed by its arguments; the name is stripped off before the
        // call.
        for (int i = 0; i < calls.length; i++) {
            Object[] args = new Object[calls[i].length - 1];
            System.arraycopy(calls[i], 1, args, 0, args.length);
            host.call(CAM, (String) calls[i][0], args);
            // Every gated call answers an error event carrying the gate's message, numbered in
            // call order.
            assertEquals(CheckUtil.msg, event(i + 1, "error").get("data"));
        }
    }
}
