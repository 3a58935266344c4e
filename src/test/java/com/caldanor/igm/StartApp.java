/*
 * Runs the app end to end under Robolectric and prints what happens, as a harness: it makes no
 * assertions. It starts the package's launcher activity, takes the activity that one starts next,
 * and builds IgmCoreActivity from that intent. It then makes the page's WebViewClient serve the
 * loaded URL and prints the plugin names registered in PluginManager. Last, it replays the calls
 * file line by line against the MobileAPI JavaScript interface, printing each call's return value
 * or exception and the JavaScript URLs loaded until the page goes quiet.
 */
package com.caldanor.igm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.caldanor.igm.core.PluginManager;
import com.caldanor.igm.support.AppTest;
import com.caldanor.igm.support.ShadowRecordingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start (README): Robolectric is the Android host. It launches the manifest's launcher activity,
 * follows it to IgmCoreActivity, then plays the page: each line of the calls file (-Dcalls=FILE) is a
 * MobileAPI method name and its arguments, tab-separated.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTest.setUpDevice();
        AppTest.clearJs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is read from the manifest at run time, so the harness never names it.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("launcher: " + launcher.getName());
        // The launcher must start an activity during setup; if it starts none, next is null and
        // reading its component throws a NullPointerException.
        Intent next = shadowOf(first).getNextStartedActivity();
        System.out.println("next: " + next.getComponent().getClassName());
        IgmCoreActivity core = Robolectric.buildActivity(IgmCoreActivity.class, next).setup().get();
        WebView webView = core.getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        // the engine asks the page's client for the page, which copies it from the assets
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, AppTest.get(url));
        // entries is a private static map, read by reflection with a null target; its keys are the
        // plugin names, sorted by the TreeSet for printing.
        Field entries = PluginManager.class.getDeclaredField("entries");
        entries.setAccessible(true);
        TreeSet<String> plugins = new TreeSet<>(((Map<String, ?>) entries.get(null)).keySet());
        System.out.println("plugins (" + plugins.size() + "): " + String.join(", ", plugins));

        Object api = shadowOf(webView).getJavascriptInterface("MobileAPI");
        String calls = System.getProperty("calls");
        // Without -Dcalls the list is empty, so the run ends after the launch output.
        for (String line : calls == null ? Collections.<String>emptyList()
                : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are skipped; a # after leading spaces is not,
            // because the test runs on the untrimmed line.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            AppTest.clearJs();
            // The -1 limit keeps trailing empty fields, so "show\tA\t" gives three parts and
            // passes an empty last argument.
            String[] parts = line.split("\t", -1);
            System.out.println("> " + line.replace('\t', ' '));
            try {
                System.out.println("< " + call(api, parts));
            } catch (Exception e) {
                // Reflection wraps the method's own exception in an InvocationTargetException, so
                // the cause is printed when there is one.
                System.out.println("< " + (e.getCause() != null ? e.getCause() : e));
            }
            // Runs posted work, so callbacks set off by the call are recorded before the URLs are
            // printed.
            settle();
            for (String js : AppTest.jsUrls()) {
                System.out.println("js: " + js);
            }
        }
    }

    private static Object call(Object api, String[] parts) throws Exception {
        for (Method m : api.getClass().getMethods()) {
            // Matches on name, @JavascriptInterface and argument count only; when overloads share
            // a count, whichever getMethods lists first is used, and that order is not fixed.
            if (m.getName().equals(parts[0]) && m.isAnnotationPresent(JavascriptInterface.class)
                    && m.getParameterCount() == parts.length - 1) {
                Object[] args = new Object[parts.length - 1];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = m.getParameterTypes()[i];
                    // Only int parameters are converted; every other type gets the raw string, and
                    // non-numeric text for an int throws a NumberFormatException.
                    args[i] = type == int.class ? Integer.valueOf(parts[i + 1]) : parts[i + 1];
                }
                return m.invoke(api, args);
            }
        }
        // Reached when no annotated method matches both the name and the count.
        throw new NoSuchMethodException("MobileAPI." + parts[0] + " with " + (parts.length - 1) + " arguments");
    }

    /** Runs the main looper until no new URL has come for a second (at most 20 s). */
    private static void settle() throws InterruptedException {
        // Two limits run together: a hard 20-second cap and the time since the last new URL. The
        // loop ends on whichever runs out first; for example, URLs arriving at 0.3 s and 0.8 s end
        // it at about 1.8 s.
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        int seen = ShadowRecordingWebView.LOADED.size();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            AppTest.idle();
            Thread.sleep(50);
            // Only the size is compared, so any new entry in LOADED restarts the one-second quiet
            // window.
            if (ShadowRecordingWebView.LOADED.size() != seen) {
                seen = ShadowRecordingWebView.LOADED.size();
                quietSince = System.currentTimeMillis();
            }
        }
    }
}
