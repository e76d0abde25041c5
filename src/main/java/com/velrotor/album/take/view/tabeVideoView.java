/*
 * Builds a camera screen from a SurfacePreview, a hidden recording timer label and a focus circle,
 * and passes most calls straight to the preview. initSubView adds the three children, installs a
 * touch listener that moves and animates the circle and asks the preview to focus, and then opens
 * the camera. While recording, a runnable posted on a TimeTaskHandler ticks once a second and
 * writes the elapsed time as HH:MM:SS into the label. Stopping the recording resets the count and
 * the label.
 */
package com.velrotor.album.take.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrotor.album.component.view.FocusCirceView;
import com.velrotor.album.take.TimeTaskHandler;
import com.velrotor.album.take.VelrotorTakeManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * A FrameLayout that stacks a SurfacePreview, a recording timer label and a focus circle.
 * initSubView must run before any other method but setEventCallback, because surface stays null
 * until then.
 */
public class tabeVideoView extends FrameLayout {

    private SurfacePreview surface = null;
    private TextView textView = null;
    private FocusCirceView focusCirceView;

    public tabeVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public tabeVideoView(Context context) {
        this(context, null);
    }

    public tabeVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A zero width or height is ignored, leaving the current size.
     */
    public void updateSize(int width, int height) {
        if (width == 0 || height == 0) return;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        surface.setLayoutParams(params);
    }


    public void initSubView(int width, int height) {
        surface = new SurfacePreview(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        surface.setLayoutParams(params);
        this.addView(surface);

        textView = new TextView(getContext());
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The label sits a fixed 1200 px from the top, whatever the view's height.
        textParams.topMargin = 1200;
        textView.setLayoutParams(textParams);
        textView.setGravity(Gravity.CENTER);
        textView.setText("00:00:00");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(15);
        this.addView(textView);
        textView.setVisibility(View.GONE);

        focusCirceView = new FocusCirceView(getContext());
        focusCirceView.setVisibility(View.INVISIBLE);
        addView(focusCirceView);

        // Only ACTION_DOWN moves the circle, but every event that reaches the listener is passed
        // to focusOnTouch. Returning false leaves the event unconsumed.
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    if (focusCirceView != null) {
                        focusCirceView.myViewScaleAnimation(focusCirceView);
                        focusCirceView.setPoint(x, y);
                    }

                }
                surface.focusOnTouch(motionEvent);
                return false;
            }
        });

        // The camera is opened here, and then opened again when the preview's surface is created,
        // because surfaceCreated releases the camera and reopens it.
        openCamera();

    }


    public void openCamera() {
        surface.openCamera();
    }

    public void useFrontCamera(Boolean use) {
        surface.useFrontCamera(use);
    }

    public void setEventCallback(UniJSCallback callback) {
        // The page may set it before the permissions are answered, while there is no surface yet.
        VelrotorTakeManager.getInstance().setEventCallback(callback);
    }

    public void flashLightAction(Boolean open) {
        surface.flashLightAction(open);
    }

    public void takePicture() {
        surface.takePicture();
    }

    /**
     * Seconds elapsed in the current recording; stopRecordAction resets it to zero.
     */
    private int mTimeCount = 0;

    private TimeTaskHandler mHandler = new TimeTaskHandler();
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            mTimeCount++;
            // Example: 3725 seconds gives 3725 / 3600 = 1, (3725 % 3600) / 60 = 2 and 3725 % 60 =
            // 5, shown as 01:02:05.
            textView.setText(String.format("%02d:%02d:%02d", mTimeCount / 3600, (mTimeCount % 3600) / 60, mTimeCount % 60));
            mHandler.postDelayed(this, 1000);
        }
    };

    public void startRecordAction() {
        surface.startRecordAction();
        // The first tick comes one second after recording starts, so the label first changes to
        // 00:00:01.
        mHandler.postDelayed(mTimeRunnable, 1000);
    }


    public void stopRecordAction() {
        surface.stopRecordAction();
        mHandler.removeCallback(mTimeRunnable);
        textView.setText("00:00:00");
        mTimeCount = 0;
    }


    /**
     * Type 1 hides the label and resets its text; type 2 shows it; any other value changes
     * nothing.
     */
    public void changeType(int type) {
        if (type == 1) {
            textView.setVisibility(View.GONE);
            textView.setText("00:00:00");
        } else if (type == 2) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    public void continueTake(boolean continuous) {
        surface.continueTake(continuous);
    }

    public void resetCameraPreview() {
        surface.resetCameraPreview();
    }

}
