package com.velrotor.album.device;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the device camera's picture under Robolectric. Robolectric's ShadowCamera hands the
 * JPEG callback 0 bytes; this shadow hands it a real JPEG of the current picture size, and, as a
 * device does, stops the preview first. Registered by robolectric.properties (shadows=).
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

    @RealObject
    private Camera realCamera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        realCamera.stopPreview();
        if (shutter != null) {
            shutter.onShutter();
        }
        // A device without a raw buffer hands the raw callback null.
        if (raw != null) {
            raw.onPictureTaken(null, realCamera);
        }
        if (jpeg != null) {
            Camera.Size size = realCamera.getParameters().getPictureSize();
            Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), realCamera);
        }
    }
}
