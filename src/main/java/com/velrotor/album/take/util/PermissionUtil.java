/*
 * Checks a fixed set of runtime permissions against the Activity and, when all are held, answers
 * the listener at once with true and an empty name list. Otherwise it keeps that listener in the
 * single shared field and asks only for the missing permissions under request code 1024. The page
 * must forward its result to onRequestPermissionsResult, which answers the kept listener once with
 * whether every asked permission was granted and the denied names. Only one listener waits at a
 * time, so a second request made before the answer replaces the first.
 */
package com.velrotor.album.take.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions the capture screens and the album need. Every module and
 * component forwards the same permission result here, so a waiting listener is answered once and
 * then forgotten.
 */
public class PermissionUtil {
    /**
     * Results carrying any other request code are ignored, so other requests made by the same page
     * never reach the waiting listener.
     */
    private static final int REQUEST_CODE = 1024;
    private static PermissionUtil instance = null;

    private OnPermissionListener mListener = null;

    private PermissionUtil() {
    }

    /**
     * Created on first call; the one instance holds the waiting listener for every caller.
     */
    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    /* 相机、麦克风与存储（录像） */
    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        request(activity, listener, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /* 相机与存储（拍照、相册） */
    public void requestPhotoPermissions(Activity activity, OnPermissionListener listener) {
        request(activity, listener, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * When every permission is already held nothing is asked and the listener is answered at once,
     * so it never waits for a forwarded result.
     */
    private void request(Activity activity, OnPermissionListener listener, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onCompleted(true, "");
            return;
        }
        // The listener waits for the result the page Activity forwards.
        mListener = listener;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || mListener == null) {
            return;
        }
        OnPermissionListener listener = mListener;
        // Cleared before answering, so a repeated or late forward of the same result finds no
        // listener and is ignored.
        mListener = null;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission without a matching grant result counts as denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // For example, asked CAMERA and RECORD_AUDIO with results GRANTED and DENIED, the listener
        // gets false and "android.permission.RECORD_AUDIO"; several denied names are joined with
        // commas.
        listener.onCompleted(denied.isEmpty(), TextUtils.join(",", denied));
    }

    public interface OnPermissionListener {
        void onCompleted(boolean isAllPermission, String permission);
    }
}
