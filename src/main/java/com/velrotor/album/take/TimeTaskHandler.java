package com.velrotor.album.take;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper, so the ticks it runs may touch views.
 */
public class TimeTaskHandler extends Handler {

    public TimeTaskHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Drops every pending post of the runnable.
     */
    public void removeCallback(Runnable runnable) {
        removeCallbacks(runnable);
    }
}
