package com.velrotor.album.take;

import android.os.Bundle;

/**
 * Full-screen recording screen, opened by VelrotorTakeManager.takeVideo; the photo screen's layout
 * with the timer label shown. The first shutter tap starts recording and the next one stops it; a
 * recording also stops by itself after VelrotorTakeManager.maxTime seconds. The camera view reports
 * each recording through VelrotorTakeManager's take callback.
 */
public class VelrotorTakeVideoActivity extends VelrotorTakePhotoActivity {

    private final TimeTaskHandler mHandler = new TimeTaskHandler();
    private boolean mRecording = false;

    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopRecord();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShutterButton.setText("Record");
        mTakeView.changeType(2);
    }

    @Override
    protected void onShutter() {
        if (mRecording) {
            stopRecord();
        } else {
            mRecording = true;
            mShutterButton.setText("Stop");
            mTakeView.startRecordAction();
            mHandler.postDelayed(mStopRunnable, VelrotorTakeManager.getInstance().maxTime * 1000L);
        }
    }

    private void stopRecord() {
        mRecording = false;
        mHandler.removeCallback(mStopRunnable);
        mTakeView.stopRecordAction();
        mShutterButton.setText("Record");
    }

    @Override
    protected void onDestroy() {
        // A screen closed while recording still ends the recording and reports it.
        if (mRecording) {
            stopRecord();
        }
        super.onDestroy();
    }
}
