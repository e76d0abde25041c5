package com.velrotor.album.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.velrotor.album.device.MediaStoreProvider;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the uni-app runtime that loads the plug-in, run under Robolectric: it registers the
 * plug-in from package.json, creates its modules and components on a page Activity, turns each call
 * into a call of the @UniJSMethod method, lays the page out and passes permission and activity
 * results back to every module and component. As the device it has a back and a front camera,
 * grants the permissions the user allows when asked (the rest denied), puts media into the
 * MediaStore and opens the screens the plug-in starts.
 */
public class UniHost {
    public final Activity page;
    private final FrameLayout root;
    private final UniSDKInstance instance;
    private final Set<String> allowed;
    private final Map<String, JSONObject> plugins = new LinkedHashMap<>();
    private final Map<String, Object> created = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new LinkedHashMap<>();
    private final Set<View> surfaces = new HashSet<>();
    private ShadowActivity.PermissionsRequest answered = null;

    public UniHost(String... allowedPermissions) throws Exception {
        JSONArray list = JSON.parseObject(new String(Files.readAllBytes(new File("package.json").toPath()), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
        for (int i = 0; i < list.size(); i++) {
            plugins.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i));
        }
        allowed = new HashSet<>(Arrays.asList(allowedPermissions));
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        MediaStoreProvider.install();
        page = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(page);
        page.setContentView(root);
        instance = new UniSDKInstance(page);
    }

    /* The module or component registered under name; a component's view is put in the page. */
    public Object get(String name) throws Exception {
        Object plugin = created.get(name);
        if (plugin == null) {
            JSONObject entry = plugins.get(name);
            Class<?> cls = Class.forName(entry.getString("class"));
            if ("component".equals(entry.getString("type"))) {
                UniComponent<?> component = (UniComponent<?>) cls.getConstructor(UniSDKInstance.class,
                        AbsVContainer.class, AbsComponentData.class).newInstance(instance, new AbsVContainer(), new AbsComponentData());
                created.put(name, component);
                root.addView(component.createView());
                plugin = component;
            } else {
                UniModule module = (UniModule) cls.newInstance();
                module.mUniSDKInstance = instance;
                created.put(name, module);
                plugin = module;
            }
            // The user answers a permission request after the page's first call, as on a device.
            layOut(page);
        }
        return plugin;
    }

    /* A JS call: JSON arguments are converted to the method's parameter types. */
    public void call(String name, String method, Object... args) throws Exception {
        Object plugin = get(name);
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class) && m.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = args[i] instanceof UniJSCallback ? args[i]
                            : TypeUtils.cast(args[i], m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
                m.invoke(plugin, values);
                settle();
                return;
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    /* A file copied to the device's storage, in an album (bucket) named after its folder. */
    public Uri addMedia(File file, long dateAdded, int durationMs) throws Exception {
        boolean video = file.getName().endsWith(".mp4");
        String album = file.getAbsoluteFile().getParentFile().getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + album + "/");
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        if (video) {
            values.put(MediaStore.Video.Media.DURATION, durationMs);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            values.put(MediaStore.MediaColumns.WIDTH, options.outWidth);
            values.put(MediaStore.MediaColumns.HEIGHT, options.outHeight);
        }
        Uri uri = page.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = page.getContentResolver().openOutputStream(uri)) {
            Files.copy(file.toPath(), out);
        }
        return uri;
    }

    /* The screen on top: the last one the plug-in opened that is still open, else the page. */
    public Activity screen() {
        return screens.isEmpty() ? page : screens.get(screens.size() - 1).get();
    }

    /* The user taps the index-th view on the top screen whose text, id name or class name is label. */
    public void tap(String label, int index) throws Exception {
        List<View> found = new ArrayList<>();
        find(screen().getWindow().getDecorView(), label, found);
        View view = found.get(index);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            screen().getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    private void find(View view, String label, List<View> found) {
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view.isShown() && (label.equals(id) || label.equals(view.getClass().getSimpleName())
                || (view instanceof TextView && label.contentEquals(((TextView) view).getText())))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), label, found);
            }
        }
    }

    /* Time passes on the device: ms of the main looper's clock, while background work runs. */
    public void waitFor(long ms) throws Exception {
        for (long passed = 0; passed < ms; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        settle();
    }

    /* Runs what is posted to the main looper, for ms of real time, so background work can post back. */
    public static void idle(long ms) {
        for (long passed = 0; passed <= ms; passed += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /* What the runtime and the device do after each call: answer permission requests, open the
     * screens the plug-in started, lay out, and hand the results of closed screens back. */
    public void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            idle(60);
            answerPermissions();
            launchStarted();
            layOut(page);
            for (ActivityController<? extends Activity> controller : screens) {
                layOut(controller.get());
            }
            closeFinished();
        }
    }

    private void answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        String[] names = request.requestedPermissions;
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = allowed.contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (allowed.contains(names[i])) {
                shadowOf(page.getApplication()).grantPermissions(names[i]);
            }
        }
        for (Object plugin : new ArrayList<>(created.values())) {
            if (plugin instanceof UniModule) {
                ((UniModule) plugin).onRequestPermissionsResult(request.requestCode, names, results);
            } else {
                ((UniComponent<?>) plugin).onRequestPermissionsResult(request.requestCode, names, results);
            }
        }
    }

    /* Robolectric records a start for a result in both lists: the request code comes from the first. */
    private void launchStarted() throws Exception {
        List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(page).getNextStartedActivityForResult()) != null) {
            forResults.add(forResult);
        }
        Intent intent;
        while ((intent = shadowOf(page).getNextStartedActivity()) != null) {
            int requestCode = -1;
            for (ShadowActivity.IntentForResult started : forResults) {
                if (started.intent.filterEquals(intent)) {
                    requestCode = started.requestCode;
                    forResults.remove(started);
                    break;
                }
            }
            launch(intent, requestCode);
        }
    }

    private void launch(Intent intent, int requestCode) throws Exception {
        if (intent.getComponent() == null) {
            return;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(controller);
        requestCodes.put(controller.get(), requestCode);
    }

    private void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        surfaces(decor, true);
    }

    /* A SurfaceView's surface is created once it is laid out in a window, and destroyed with it. */
    private void surfaces(View view, boolean create) {
        if (view instanceof SurfaceView && (create ? surfaces.add(view) : surfaces.remove(view))) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (create) {
                    callback.surfaceCreated(holder);
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), create);
            }
        }
    }

    private void closeFinished() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(screens)) {
            Activity screen = controller.get();
            if (!screen.isFinishing()) {
                continue;
            }
            screens.remove(controller);
            int requestCode = requestCodes.remove(screen);
            surfaces(screen.getWindow().getDecorView(), false);
            controller.pause().stop().destroy();
            if (requestCode >= 0) {
                for (Object plugin : created.values()) {
                    if (plugin instanceof UniModule) {
                        ((UniModule) plugin).onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                    }
                }
            }
        }
    }

    /* A JS callback: prints each payload as one JSON line and keeps it. */
    public static class Callback implements UniJSCallback {
        public final List<Object> payloads = new ArrayList<>();
        private final String name;

        public Callback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
        }

        @Override
        public synchronized void invokeAndKeepAlive(Object data) {
            payloads.add(data);
            JSONObject line = new JSONObject(true);
            line.put("callback", name);
            line.put("data", data);
            System.out.println(line.toJSONString());
        }

        /* The count-th payload, once it has come (5 s at most). */
        public Object await(int count) {
            for (int i = 0; i < 250 && size() < count; i++) {
                idle(0);
            }
            synchronized (this) {
                return payloads.get(count - 1);
            }
        }

        private synchronized int size() {
            return payloads.size();
        }
    }
}
