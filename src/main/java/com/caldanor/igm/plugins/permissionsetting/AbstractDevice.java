/*
 * Base for per-manufacturer helpers that collect intents opening the system screens for
 * auto-start, background running, lock-screen display, notifications and floating windows. Each
 * public settingFor method taking a Context stores the context, starts a fresh intent list, runs
 * the matching abstract hook and returns whatever the hook added. Hooks add candidates through
 * addIntent or addComponent, which keep an intent only if the package manager resolves it to an
 * activity, so the returned list may be empty. Because context and the list are instance fields,
 * hooks work only inside these wrappers, and one instance should not build two lists at once.
 */
package com.caldanor.igm.plugins.permissionsetting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDevice {
    private static final String TAG = "AbstractDevice";
    /**
     * Set by each public settingFor wrapper before its hook runs; the add helpers use it to
     * resolve intents.
     */
    protected Context context;
    private List<Intent> intents;

    protected abstract void settingForAutoStart();//设置自启动白名单

    protected abstract void settingForBackgroundRun();//设置后台运行白名单

    protected abstract void settingForMemoryAcceleration();//设置后台锁屏显示

    protected abstract void settingForNotification();//设置通知栏

    protected abstract void settingForFloatWindow();//设置悬浮窗

    /**
     * Replacing intents before the hook runs keeps candidates from an earlier call out of this
     * result; the other four wrappers follow the same steps.
     */
    public List<Intent> settingForAutoStart(Context context) {//系统自启动白名单
        this.context = context;
        intents = new ArrayList<>();
        settingForAutoStart();
        return intents;
    }

    public List<Intent> settingForBackgroundRun(Context context) {//后台运行白名单
        this.context = context;
        intents = new ArrayList<>();
        settingForBackgroundRun();
        return intents;
    }

    public List<Intent> settingForMemoryAcceleration(Context context) {//系统内存加速白名单，后台锁屏显示
        this.context = context;
        intents = new ArrayList<>();
        settingForMemoryAcceleration();
        return intents;
    }

    public List<Intent> settingForNotification(Context context) {//app通知设置
        this.context = context;
        intents = new ArrayList<>();
        settingForNotification();
        return intents;
    }

    public List<Intent> settingForFloatWindow(Context context) {//悬浮窗设置
        this.context = context;
        intents = new ArrayList<>();
        settingForFloatWindow();
        return intents;
    }


    /**
     * Below Android M there is no battery-optimization exemption to check, so true is returned.
     */
    protected boolean checkForBackgroundRun(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return pm.isIgnoringBatteryOptimizations(packageName);
        }
        return true;
    }

    protected void addIntent(Intent intent) {//使用隐式Intent启动Activity
        // A null intent, as getLaunchIntentForPackage returns for a package that is not installed,
        // is dropped.
        if (intent == null) return;
        if (intents == null) {
            intents = new ArrayList<>();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only intents that resolve to a default-category activity are kept.
        boolean isValid = !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
        if (isValid) {
            intents.add(intent);//add it if the Intent is useful
        }
    }

    protected void addComponent(ComponentName componentName) {//使用显式Intent启动Activity
        if (intents == null) {
            intents = new ArrayList<>();
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The app package is passed under two extra keys and as a package: data URI, so the target
        // screen can open on this app.
        intent.putExtra("extra_pkgname", context.getPackageName());
        intent.putExtra("packageName", context.getPackageName());
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.setComponent(componentName);
        boolean isValid = !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
        if (isValid) {
            intents.add(intent);//add it if the Intent is useful
        }
    }

    protected void addComponent(String packageName, String className) {
        addComponent(new ComponentName(packageName, className));
    }

    /**
     * Adds the overlay-permission intent for this package without the resolution check the other
     * helpers apply; it is called from a hook, after the wrapper has created the list.
     */
    protected void applyFloatingWindowPermission_6_0() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intents.add(intent);
    }

    /**
     * @param property eg:ro.miui.ui.version.name
     * @return the property value, or null if it could not be read
     */
    protected String getSystemProperty(String property) {
        String line;
        BufferedReader input = null;
        try {
            // Only the first output line of getprop is returned; empty output gives null from
            // readLine, and an IOException is logged and also gives null.
            Process p = Runtime.getRuntime().exec("getprop " + property);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e(TAG, "Unable to read sysprop " + property, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
        return line;
    }
}
