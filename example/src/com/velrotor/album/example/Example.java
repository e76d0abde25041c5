/*
 * Replays a JSON script against a UniHost: the "allow" permissions go to the host, each "media"
 * file, resolved against the script's folder, is added with its date and duration, and then each
 * entry of "calls" runs in order. Host entries become taps or waits; every other entry is
 * dispatched by plug-in name, with "@callback" markers turned into printing callbacks. main runs
 * this test through JUnit and exits with 0 on success and 1 on any failure.
 */
package com.velrotor.album.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The host example: runs a calls file (see README) on a uni-app page under Robolectric. Each call is
 * [registered name, method, [JSON arguments]], with "@callback" where a callback goes; ["host",
 * "tap", [label, index]] and ["host", "wait", [ms]] are the user's taps and time passing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        // The script path reaches the test through a system property, because JUnitCore creates
        // the test instance itself; main needs args[0].
        System.setProperty("calls", args[0]);
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File file = new File(System.getProperty("calls"));
        JSONObject script = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        UniHost host = new UniHost(script.getJSONArray("allow").toArray(new String[0]));
        JSONArray media = script.getJSONArray("media");
        for (int i = 0; i < media.size(); i++) {
            JSONObject item = media.getJSONObject(i);
            // fastjson's getLongValue and getIntValue give 0 when a key is missing, so a photo
            // entry can leave out "duration".
            host.addMedia(new File(file.getParentFile(), item.getString("file")), item.getLongValue("date"), item.getIntValue("duration"));
        }
        JSONArray calls = script.getJSONArray("calls");
        for (int i = 0; i < calls.size(); i++) {
            JSONArray call = calls.getJSONArray(i);
            String name = call.getString(0);
            String method = call.getString(1);
            JSONArray args = call.getJSONArray(2);
            System.out.println("> " + call.toJSONString());
            if ("host".equals(name) && "tap".equals(method)) {
                host.tap(args.getString(0), args.getIntValue(1));
            } else if ("host".equals(name)) {
                host.waitFor(args.getLongValue(0));
            } else {
                Object[] values = args.toArray();
                for (int j = 0; j < values.length; j++) {
                    if ("@callback".equals(values[j])) {
                        // Named after the call, for example "camera.takePhoto", so each printed
                        // payload shows which call it answers.
                        values[j] = new UniHost.Callback(name + "." + method);
                    }
                }
                host.call(name, method, values);
            }
        }
        // Gives work the last call started time to post its final callbacks before the test
        // returns.
        host.waitFor(500);
    }
}
