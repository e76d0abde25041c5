/*
 * Runs a camera preview on this view's surface, takes JPEG photos and records MP4 video, and hands
 * each result to VelrotorTakeManager. Each time the surface is created, the camera is stopped,
 * released, reopened with the current mCameraId, configured and previewed again. surfaceDestroyed
 * and releaseCamera free the camera. The size initConfig picks becomes the picture, preview and
 * video size, so recording relies on a camera that initConfig has configured. continuePhoto
 * decides whether a captured photo is saved on a worker thread with the preview restarted, or
 * saved on the callback's thread with the preview left stopped.
 */
package com.velrotor.album.take.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.take.util.BitmapUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A SurfaceView that owns one android.hardware.Camera and an optional MediaRecorder. It is
 * reopened whenever its surface is created, and it reports photos and videos through
 * VelrotorTakeManager.
 */
public class SurfacePreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = SurfacePreview.class.getSimpleName();
    private Camera mCamera;
    /**
     * useFrontCamera stores a CameraInfo facing constant here, and openCamera passes it to
     * Camera.open as the camera id.
     */
    private int mCameraId = 0;
    /**
     * Filled by openCamera; isFrontCamera, setDisplayOrientation and setPictureRotate read its
     * facing and sensor orientation from it.
     */
    private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private Camera.Parameters mParameters;
    private MediaRecorder mMediaRecorder = null;

    /**
     * Start at 1280x720; initConfig overwrites both with the chosen picture size, which recording
     * and tap-to-focus then use.
     */
    private int mPreviewWidth = 1280;
    private int mPreviewHeight = 720;
    /**
     * Computed once from the starting values (720 / 1280 = 0.5625, a 16:9 ratio) and never
     * updated, so getSuitableSize always looks for 16:9 sizes.
     */
    private float mPreviewScale = (float) mPreviewHeight / mPreviewWidth;

    //照片旋转角度
    private int mLatestRotation = 0;
    //录像保存路径
    private String mVideoPath = "";

    private LinearLayout mainLayout = null;
    private Context mContext;

    private SurfaceHolder mHolder;
    /**
     * When true, a photo is saved on a new thread and the preview restarts at once; when false, it
     * is saved inline and the preview stays stopped until resetCameraPreview.
     */
    private boolean continuePhoto = true;
    private TextView textView;

    public SurfacePreview(Context context) {
        super(context);
        // Every recording is written to this one fixed path, so a file left there from before is
        // deleted when the view is created.
        mVideoPath = Environment.getExternalStorageDirectory() + "/acme_video.mp4";
        File videoFile = new File(mVideoPath);
        if (videoFile.exists()) {
            videoFile.delete();
        }

        mContext = context;
        mHolder = this.getHolder();
        mHolder.addCallback(this);

        // The context must be an Activity or this cast throws; setDisplayOrientation makes the
        // same cast.
        mOrientationEventListener = new OrientationEventListener((Activity) context) {
            @Override
            public void onOrientationChanged(int orientation) {
                setPictureRotate(orientation);
            }
        };
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stopping and releasing first means a re-created surface never opens a second camera
        // while the old instance is still held.
        mHolder = holder;
        // The Surface has been created, acquire the camera and bind it
        // to the SurfaceView.
        stopPreview();
        releaseCamera();
        openCamera();
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged() is called");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera like releaseCamera does, but leaves the orientation listener untouched.
        if (mCamera != null) {
            // Must call this before calling mCamera.release().
            mCamera.setPreviewCallback(null);
            // Call stopPreview() to stop updating the preview surface.
            mCamera.stopPreview();
            // Important: Call release() to release the camera for use by other
            // applications.
            mCamera.release();
            mCamera = null;
        }
        Log.d(TAG, "surfaceDestroyed() is called");
    }


    public void setEventCallback(UniJSCallback callback) {
        VelrotorTakeManager.getInstance().setEventCallback(callback);
    }

    /**
     * If Camera.open throws, the exception is only printed and mCamera keeps its previous value,
     * which is null after a release, so the later null checks turn most calls into no-ops.
     */
    public void openCamera() {
        try {
            mCamera = Camera.open(mCameraId); // attempt to get a Camera instance
            if (mCamera != null) {
                // Must come before initConfig, because initConfig calls isFrontCamera, which reads
                // this info.
                Camera.getCameraInfo(mCameraId, mCameraInfo);
                initConfig();
                setDisplayOrientation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startPreview(SurfaceHolder holder) {
        if (mCamera != null) {
            Log.v(TAG, "startPreview");
            // A failure to attach the holder is only printed; the preview is still started.
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.startPreview();
            // Runs one focus pass when the preview starts, and its result is ignored.
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        }
    }

    //初始化Camera参数
    private void initConfig() {
        Log.v(TAG, "initConfig");
        try {
            mParameters = mCamera.getParameters(); // 获取各项参数
            List<String> focusModes = mParameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO); // 设置自动对焦模式
            }
            mParameters.setPreviewFormat(ImageFormat.NV21);
            mParameters.setPictureFormat(ImageFormat.JPEG);
            mParameters.setExposureCompensation(0);

            // JPEG rotation is fixed by facing alone (270 front, 90 back) and does not follow the
            // device orientation.
            if (this.isFrontCamera()) {
                mParameters.setRotation(270);
            } else {
                mParameters.setRotation(90);
            }

            // The picture size chosen here is also applied as the preview size, and
            // startRecordAction later uses it as the video size.
            Size size = getSuitableSize(mParameters.getSupportedPictureSizes());
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;

            // The preview is stopped before the new size is applied; any exception in this method
            // is only printed and may leave some parameters unapplied.
            mCamera.stopPreview();
            mParameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            mParameters.setPictureSize(mPreviewWidth, mPreviewHeight);
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 根据屏幕方向设置预览显示方向
    private void setDisplayOrientation() {
        // Worked example: a back camera with sensor orientation 90 on a display at ROTATION_0
        // gives (90 - 0 + 360) % 360 = 90; a front camera with 270 at ROTATION_90 gives (270 + 90)
        // % 360 = 0, then (360 - 0) % 360 = 0.
        int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (mCameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (mCameraInfo.orientation - degrees + 360) % 360;
        }
        if (mCamera != null) {
            mCamera.setDisplayOrientation(result);
        }
    }

    public boolean isFrontCamera() {
        return mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * 选择与预览宽高比一致、宽度最接近预览宽度的尺寸
     */
    private Size getSuitableSize(List<Size> sizes) {
        int minDiff = Integer.MAX_VALUE;
        int index = 0;
        for (int i = 0; i < sizes.size(); ++i) {
            Size size = sizes.get(i);
            Log.v(TAG, "SupportedSize, width: " + size.width + ", height: " + size.height);
            // 宽高比与预览比例一致
            if (size.width * mPreviewScale == size.height) {
                int diff = Math.abs(mPreviewWidth - size.width);
                if (diff == 0) {
                    return size;
                } else if (minDiff > diff) {
                    minDiff = diff;
                    index = i;
                }
            }
        }
        return sizes.get(index);
    }

    /**
     * Cancels any focus pass and stops the preview, but keeps the camera open so startPreview can
     * resume it.
     */
    public void stopPreview() {
        if (mCamera != null) {
            Log.v(TAG, "stopPreview");
            mCamera.cancelAutoFocus();
            mCamera.stopPreview();
        }
    }

    public void releaseCamera() {
        if (mCamera != null) {
            Log.v(TAG, "releaseCamera");
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Runs even when no camera is open.
        mOrientationEventListener.disable();
    }


    /**
     * 设置拍片方向
     */
    private void setPictureRotate(int rotation) {
        if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        int round = (rotation + 45) / 90 * 90;
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (mCameraInfo.orientation - round + 360) % 360;
        } else {
            rotation = (mCameraInfo.orientation + round) % 360;
        }
        mLatestRotation = rotation;
    }

    /**
     * Both branches decode the JPEG, apply BitmapUtil.fixedImage for the facing, scale it to the
     * manager's bitmapWidth and bitmapHeight, and write it to the manager's output path. They then
     * report {type: "image", path} under "imageType".
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            if (continuePhoto) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                        try {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            File file = new File(path);
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                            boolean frontCamera = isFrontCamera();
                            int bitmapWidth = VelrotorTakeManager.getInstance().bitmapWidth;
                            int bitmapHeight = VelrotorTakeManager.getInstance().bitmapHeight;
                            bitmap = BitmapUtil.fixedImage(bitmap, frontCamera);
                            bitmap = BitmapUtil.scaleBitmap(bitmap, bitmapWidth, bitmapHeight);
                            // Quality 100 writes the largest JPEG. The file goes to a path chosen
                            // by VelrotorTakeManager.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                            bos.close();

                            JSONObject object = new JSONObject();
                            object.put("type", "image");
                            object.put("path", path);
                            VelrotorTakeManager.getInstance().onTakeCallback("imageType", object);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // takePicture stops the preview, so it is restarted here, which allows the next
                // shot while the worker thread is still writing the file.
                mCamera.startPreview();
            } else {
                // The same save runs here on the callback's thread, and the preview is not
                // restarted, so resetCameraPreview must run before the next shot.
                String path = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    File file = new File(path);
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                    boolean frontCamera = isFrontCamera();
                    int bitmapWidth = VelrotorTakeManager.getInstance().bitmapWidth;
                    int bitmapHeight = VelrotorTakeManager.getInstance().bitmapHeight;

                    bitmap = BitmapUtil.fixedImage(bitmap, frontCamera);

                    bitmap = BitmapUtil.scaleBitmap(bitmap, bitmapWidth, bitmapHeight);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();

                    JSONObject object = new JSONObject();
                    object.put("type", "image");
                    object.put("path", path);
                    VelrotorTakeManager.getInstance().onTakeCallback("imageType", object);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    private OrientationEventListener mOrientationEventListener;

    /**
     * Does nothing without an open camera; the JPEG arrives in mPicture.
     */
    public void takePicture() {
        if (mCamera != null) {
            mCamera.takePicture(null, null, mPicture);
        }
    }

    /**
     * Reopens the camera with the new id and restarts the preview on the holder last stored by the
     * constructor or surfaceCreated.
     */
    public void useFrontCamera(Boolean use) {
        if (use) {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        releaseCamera();
        openCamera();
        startPreview(mHolder);
    }

    /**
     * Needs an open camera. Torch mode keeps the light on continuously rather than flashing only
     * for a shot.
     */
    public void flashLightAction(Boolean open) {
        Camera.Parameters p = mCamera.getParameters();
        if (open) {
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);//Camera.Parameters.FLASH_MODE_TORCH表示常亮
        } else {
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);//Camera.Parameters.FLASH_MODE_OFF 表示关闭闪光灯
        }
        mCamera.setParameters(p);
    }

    public void startRecordAction() {
        try {
            // The camera must be unlocked before MediaRecorder.setCamera can use it; the catch
            // block locks it again if setup fails.
            mCamera.unlock();

            // The recorder is created once and reused, and reset() clears the previous recording's
            // settings before they are set again.
            if (mMediaRecorder == null) {
                mMediaRecorder = new MediaRecorder();
                mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                    }
                });
                mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                    }
                });
            }
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.reset();

            // The setters follow MediaRecorder's required order: sources, output format, encoders
            // and size, output file, then prepare and start. Calling them in another order throws
            // IllegalStateException.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //如果后置摄像头设置成90 前置摄像头设置成270 不然录制出来的视频是水平的
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mMediaRecorder.setOrientationHint(270);
            } else {
                mMediaRecorder.setOrientationHint(90);
            }
            // 设置输出为mp4
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            int width = mPreviewWidth;
            int height = mPreviewHeight;
            mMediaRecorder.setVideoSize(width, height);
            // The bit rate scales with pixel count: 1280x720 gives 1280 * 720 * 5 = 4,608,000 bps,
            // and 1920x1080 gives 10,368,000.
            mMediaRecorder.setVideoEncodingBitRate(width * height * 5);

            mMediaRecorder.setOutputFile(mVideoPath);
            // The recorder draws its preview on this view's own surface, the same one the camera
            // previews on.
            mMediaRecorder.setPreviewDisplay(this.getHolder().getSurface());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is recording: the recorder is dropped, so stopRecordAction reports nothing,
            // and the camera is locked again.
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            if (mCamera != null) {
                mCamera.lock();
            }
        }
    }

    public void stopRecordAction() {
        // If no recording is active, nothing is reported.
        if (mMediaRecorder == null) return;

        // The recorder is stopped first, so the file is finished before it is scanned and reported.
        try {
            mMediaRecorder.setOnInfoListener(null);
            mMediaRecorder.setOnErrorListener(null);
            mMediaRecorder.setPreviewDisplay(null);
            mMediaRecorder.stop();
            mMediaRecorder.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when stop or release threw, so the next startRecordAction creates a new
        // recorder.
        mMediaRecorder = null;

        // The new video is registered with the media store, and its thumbnail is saved as the
        // cover and registered too.
        VelrotorTakeManager.getInstance().updateVideoMedia(mContext, mVideoPath);
        Bitmap bitmap = BitmapUtil.getVideoThumb(mVideoPath);
        // Each recording overwrites the same fixed cover file.
        String path = Environment.getExternalStorageDirectory() + "/acme_video_cover.jpg";
        BitmapUtil.saveBitmap(bitmap, path, 100);
        VelrotorTakeManager.getInstance().updateImageMedia(mContext, path);

        // Unlike photos, the payload is one string joining the video path and the cover path with
        // a comma.
        VelrotorTakeManager.getInstance().onTakeCallback("videoType", mVideoPath + "," + path);
    }

    /**
     * 点击屏幕某个位置，设置对焦区域
     *
     * @param event motion事件
     */
    protected void focusOnRect(MotionEvent event) {
        if (mCamera == null) return;
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        // The bounds come from the view's position on screen, so they match the raw screen
        // coordinates from getRawX and getRawY.
        Rect focusRect = calculateTapArea(mPreviewWidth, mPreviewHeight, 1f, event.getRawX(), event.getRawY(), location[0], location[0] + getWidth(), location[1], location[1] + getHeight());
        Rect meteringRect = calculateTapArea(mPreviewWidth, mPreviewHeight, 1.5f, event.getRawX(), event.getRawY(), location[0], location[0] + getWidth(), location[1], location[1] + getHeight());

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(focusRect, 1000));
            parameters.setFocusAreas(focusAreas);
        }

        if (parameters.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(meteringRect, 1000));
            parameters.setMeteringAreas(meteringAreas);
        }

        try {
            mCamera.setParameters(parameters);
        } catch (Exception e) {
        }
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
            }
        });
    }

    /**
     * Ignores its argument and has no effect.
     */
    public void onTouch(Rect rect) {
        return;
    }


    public void focusOnTouch(MotionEvent event) {
        this.focusOnRect(event);
    }


    // 将屏幕上的点击位置换算为相机区域坐标（-1000 ~ 1000）
    public Rect calculateTapArea(int previewWidth, int previewHeight, float focusAreaSize, float x, float y, int previewLeft, int previewRight, int previewTop, int previewBottom) {
        int areaWidth = (int) (previewWidth * focusAreaSize);
        int areaHeight = (int) (previewHeight * focusAreaSize);
        int centerX = (previewLeft + previewRight) / 2;
        int centerY = (previewTop + previewBottom) / 2;
        double unitX = (previewRight - previewLeft) / 2000.0;
        double unitY = (previewBottom - previewTop) / 2000.0;
        int left = clamp((int) ((x - areaWidth / 2 - centerX) / unitX), -1000, 1000);
        int top = clamp((int) ((y - areaHeight / 2 - centerY) / unitY), -1000, 1000);
        int right = clamp((int) (left + areaWidth / unitX), -1000, 1000);
        int bottom = clamp((int) (top + areaHeight / unitY), -1000, 1000);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Only sets the flag; it takes effect from the next photo mPicture receives.
     */
    public void continueTake(boolean continuous) {
        continuePhoto = continuous;
    }

    /**
     * Restarts a preview that a non-continuous shot left stopped.
     */
    public void resetCameraPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    /**
     * 限制在[min, max]范围内
     */
    public int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }
}
