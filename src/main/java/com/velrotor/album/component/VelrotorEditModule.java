/*
 * Opens an image or video editor for a path sent from JS and returns the editor's result to JS.
 * edit stores the callback and starts the editor for result, using code 1000 for images and 1100
 * for video. onActivityResult turns that result into a keep-alive callback. The image editor gets
 * a new output path from VelrotorTakeManager, while the video editor gets only the source path.
 * Only the callback from the latest edit call is kept.
 */
package com.velrotor.album.component;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.zhaoss.weixinrecorded.activity.EditVideoActivity;
import com.zhaoss.weixinrecorded.util.MyVideoEditor;
import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.util.CallbackUtil;
import com.velrotor.album.util.CheckUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import me.minetsh.imaging.IMGEditActivity;

public class VelrotorEditModule extends UniModule {
    /**
     * Intent key under which the video editor receives the source path.
     */
    public static final String INTENT_PATH = "intent_path";
    private UniJSCallback mTakeCallback = null;
    private MyVideoEditor mVideoEditor = new MyVideoEditor();

    /**
     * Expects "path" and a non-null "type". Any type other than "video" opens the image editor.
     * When CheckUtil.enable is false, the callback gets -1 with CheckUtil.msg and no editor opens.
     */
    @UniJSMethod
    public void edit(JSONObject object, UniJSCallback callback) {
        if (!CheckUtil.enable) {
            CallbackUtil.onCallback(-1, CheckUtil.msg, callback);
            return;
        }

        // Each call replaces the stored callback, so a result arriving later goes to the most
        // recent caller.
        mTakeCallback = callback;
        String path = object.getString("path");
        if (object.getString("type").equals("video")) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), EditVideoActivity.class);
            intent.putExtra(INTENT_PATH, path);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1100);
        } else {
            // The save path is created before the editor opens and is passed as IMAGE_SAVE_PATH.
            String outPath = VelrotorTakeManager.getInstance().getImageOutputPath(mUniSDKInstance.getContext());
            Intent intent = new Intent(mUniSDKInstance.getContext(), IMGEditActivity.class);
            intent.putExtra(IMGEditActivity.EXTRA_IMAGE_PATH, path);
            intent.putExtra("IMAGE_SAVE_PATH", outPath);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a finished edit of one of the two editors is reported: the image editor (1000) as
        // "editImage", the video editor (1100) as "editVideo". With null data the object has no
        // "data" key.
        if ((requestCode != 1000 && requestCode != 1100) || resultCode != Activity.RESULT_OK) {
            return;
        }
        JSONObject retObject = new JSONObject();
        retObject.put("type", requestCode == 1100 ? "editVideo" : "editImage");
        if (data != null) {
            String savePath = data.getStringExtra("savePath");
            String oldPath = data.getStringExtra("oldPath");
            JSONObject object = new JSONObject();
            object.put("savePath", savePath);
            object.put("oldPath", oldPath);
            retObject.put("data", object);
        }
        if (mTakeCallback != null) {
            // Keep-alive lets the same callback receive the results of later edits.
            mTakeCallback.invokeAndKeepAlive(retObject);
        }
    }
}
