/*
 * Exposes a camera view to JS and forwards each JS method to it. The host view is returned at
 * once, but it is set up with the screen size only after PermissionUtil reports that permission
 * was granted. The platform's permission results must go through onRequestPermissionsResult to
 * reach PermissionUtil. A denial sends "noAuthority" to whatever mTakeCallback holds when the
 * result arrives.
 */
package com.velrotor.album.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.take.view.tabeVideoView;
import com.velrotor.album.util.CallbackUtil;
import com.velrotor.album.util.CheckUtil;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * Camera view bridged to JS. Every action needs CheckUtil.enable, and otherwise reports through
 * VelrotorTakeManager's take callback rather than mTakeCallback.
 */
public class VelrotorCameraComponent extends UniComponent<tabeVideoView> {
    /**
     * JS event callback, set by setEventCallback. The permission listener reads it when it runs,
     * not when it is created.
     */
    private UniJSCallback mTakeCallback = null;

    public VelrotorCameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * The context must be an Activity, since it is cast for the permission request and the display
     * lookup.
     */
    @Override
    protected tabeVideoView initComponentHostView(Context context) {
        final tabeVideoView tab = new tabeVideoView(context);
        final Activity activity = (Activity) context;

        PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean granted, String permission) {
                if (granted) {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    Point screenResolution = new Point();
                    display.getSize(screenResolution);

                    // Passes the default display's size in pixels.
                    tab.initSubView(screenResolution.x, screenResolution.y);
                    tab.setEventCallback(mTakeCallback);
                } else {
                    CallbackUtil.onKeepAliveCallback("noAuthority", null, mTakeCallback);
                }
            }
        });

        return tab;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod
    public void changeType(int type) {
        if (CheckUtil.enable) {
            getHostView().changeType(type);
        } else {
            VelrotorTakeManager.getInstance().onTakeCallback("error", CheckUtil.msg);
        }
    }

    @UniJSMethod
    public void useFrontCamera(Boolean use) {
        if (CheckUtil.enable) {
            getHostView().useFrontCamera(use);
        } else {
            VelrotorTakeManager.getInstance().onTakeCallback("error", CheckUtil.msg);
        }
    }

    @UniJSMethod
    public void flashLightAction(Boolean isOpen) {
        if (CheckUtil.enable) {
            getHostView().flashLightAction(isOpen);
        } else {
            VelrotorTakeManager.getInstance().onTakeCallback("error", CheckUtil.msg);
        }
    }

    @UniJSMethod
    public void setEventCallback(UniJSCallback callback) {
        this.mTakeCallback = callback;
        getHostView().setEventCallback(callback);
    }

    @UniJSMethod
    public void takePhotoAction() {
        if (CheckUtil.enable) {
            getHostView().takePicture();
        } else {
            VelrotorTakeManager.getInstance().onTakeCallback("error", CheckUtil.msg);
        }
    }

    @UniJSMethod
    public void takeVideoAction(boolean start) {
        if (CheckUtil.enable) {
            if (start) {
                getHostView().startRecordAction();
            } else {
                getHostView().stopRecordAction();
            }
        } else {
            VelrotorTakeManager.getInstance().onTakeCallback("error", CheckUtil.msg);
        }
    }

    @UniJSMethod
    public void stopRecordAction() {
        if (CheckUtil.enable) {
            getHostView().stopRecordAction();
        } else {
            VelrotorTakeManager.getInstance().onTakeCallback("error", CheckUtil.msg);
        }
    }

    @UniJSMethod
    public void continueTake(boolean continuous) {
        if (CheckUtil.enable) {
            getHostView().continueTake(continuous);
        } else {
            VelrotorTakeManager.getInstance().onTakeCallback("error", CheckUtil.msg);
        }
    }

    @UniJSMethod
    public void resetCameraPreview() {
        if (CheckUtil.enable) {
            getHostView().resetCameraPreview();
        } else {
            VelrotorTakeManager.getInstance().onTakeCallback("error", CheckUtil.msg);
        }
    }
}
