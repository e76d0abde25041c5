package com.velrotor.album.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Builds the JSON objects the plug-in answers JS with. A null callback is skipped.
 */
public class CallbackUtil {

    /* {code, msg}, answered once */
    public static void onCallback(int code, String msg, UniJSCallback callback) {
        JSONObject obj = new JSONObject();
        obj.put("code", code);
        obj.put("msg", msg);
        invoke(obj, callback, false);
    }

    /* {type, data}, answered once */
    public static void onCallback(String type, Object data, UniJSCallback callback) {
        invoke(event(type, data), callback, false);
    }

    /* {type, data}, more events may follow */
    public static void onKeepAliveCallback(String type, Object data, UniJSCallback callback) {
        invoke(event(type, data), callback, true);
    }

    private static JSONObject event(String type, Object data) {
        JSONObject obj = new JSONObject();
        obj.put("type", type);
        obj.put("data", data);
        return obj;
    }

    private static void invoke(JSONObject obj, UniJSCallback callback, boolean keepAlive) {
        if (callback == null) {
            return;
        }
        if (keepAlive) {
            callback.invokeAndKeepAlive(obj);
        } else {
            callback.invoke(obj);
        }
    }
}
