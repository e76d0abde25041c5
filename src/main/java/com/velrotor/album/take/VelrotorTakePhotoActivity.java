package com.velrotor.album.take;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velrotor.album.take.view.tabeVideoView;

/**
 * Full-screen photo screen over the camera view, opened by VelrotorTakeManager.takePhoto once the
 * permissions are granted. Each shutter tap takes a picture; the camera view reports it through
 * VelrotorTakeManager's take callback, which still holds the caller's callback. Close finishes.
 */
public class VelrotorTakePhotoActivity extends Activity {

    protected tabeVideoView mTakeView;
    protected Button mShutterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // The preview takes the display's size, as the camera component gives it.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        mTakeView = new tabeVideoView(this);
        root.addView(mTakeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTakeView.initSubView(size.x, size.y);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER);
        Button closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mShutterButton = new Button(this);
        mShutterButton.setText("Shutter");
        mShutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShutter();
            }
        });
        bar.addView(closeButton);
        bar.addView(mShutterButton);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        barParams.bottomMargin = (int) (32 * getResources().getDisplayMetrics().density);
        root.addView(bar, barParams);

        setContentView(root);
    }

    /**
     * Shutter tap: one picture.
     */
    protected void onShutter() {
        mTakeView.takePicture();
    }
}
