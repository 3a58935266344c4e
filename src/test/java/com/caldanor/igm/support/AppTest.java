package com.caldanor.igm.support;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caldanor.igm.IgmCoreActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Starts the app as a user who allows its permissions would, and drives the page's bridge. */
public final class AppTest {

    private AppTest() {
    }

    /** The device as its user has it: external storage mounted and every permission the manifest asks for granted. */
    public static void setUpDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        try {
            String[] requested = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(requested);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** IgmCoreActivity created, started, resumed and visible, with its plugins registered. */
    public static IgmCoreActivity startCore() {
        setUpDevice();
        clearJs();
        IgmCoreActivity activity = Robolectric.buildActivity(IgmCoreActivity.class).setup().get();
        idle();
        return activity;
    }

    /** What the page's MobileAPI.invoke({className, methodName, param}) returns. */
    public static String invoke(IgmCoreActivity activity, String className, String methodName, String paramJson) {
        JSONObject cmd = new JSONObject();
        cmd.put("className", className);
        cmd.put("methodName", methodName);
        if (paramJson != null) {
            cmd.put("param", JSON.parseObject(paramJson));
        }
        return activity.getApi().invoke(cmd.toJSONString());
    }

    private static final List<HandlerThread> BRIDGES = new ArrayList<>();

    /** invoke(...) as the page makes it: on the WebView's bridge thread, a looper thread that is not the main one. */
    public static String invokeFromBridge(IgmCoreActivity activity, String className, String methodName, String paramJson) {
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.setDaemon(true);
        bridge.start();
        BRIDGES.add(bridge);
        FutureTask<String> call = new FutureTask<>(() -> invoke(activity, className, methodName, paramJson));
        new Handler(bridge.getLooper()).post(call);
        settle(10000, call::isDone);
        try {
            return call.get(0, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new AssertionError("invoke on the bridge thread", e);
        }
    }

    /** Lets the bridge threads finish what was posted to them (a dialog they own closing), then ends them. */
    public static void endBridges() throws InterruptedException {
        for (HandlerThread bridge : BRIDGES) {
            bridge.quitSafely();
            bridge.join();
        }
        BRIDGES.clear();
    }

    /** Every javascript: URL the WebViews were given since the last clearJs(). */
    public static List<String> jsUrls() {
        idle();
        List<String> js = new ArrayList<>();
        for (String url : ShadowRecordingWebView.LOADED) {
            if (url.startsWith("javascript:")) {
                js.add(url);
            }
        }
        return js;
    }

    /** The GET request the WebView engine makes for a URL. */
    public static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The first view of the type that matches, searched depth first from view; null when there is none. */
    public static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        if (type.isInstance(view) && match.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog's button with the text; fails when it has none. */
    public static Button button(Dialog dialog, String text) {
        Button found = find(dialog.getWindow().getDecorView(), Button.class, b -> text.contentEquals(b.getText()));
        assertNotNull(text, found);
        return found;
    }

    /** An asset's text, as the app ships it. */
    public static String asset(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void clearJs() {
        ShadowRecordingWebView.LOADED.clear();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action; gives the status it passed to System.exit, or null when it did not exit. */
    @SuppressWarnings("removal")
    public static Integer exitStatus(Runnable action) {
        final class Exit extends SecurityException {
            final int status;

            Exit(int status) {
                this.status = status;
            }
        }
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            action.run();
            return null;
        } catch (Exit e) {
            return e.status;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Idles the main looper until the condition holds or ms pass; gives the condition's last value. */
    public static boolean settle(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
