/*
 * Plugin methods that send the user to manufacturer-specific permission screens or request the
 * battery-optimization exemption. Each turnTo method picks a device helper from the manufacturer
 * name, asks it for candidate intents and starts the first one that launches.
 * checkForBatteryOptimizations instead launches the system exemption request through the host and
 * waits for onActivityResult to report the outcome; the two share isGranted and countDownLatch.
 */
package com.caldanor.igm.plugins.permissionsetting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@CMPlugin()
public class PermissionSettingPlugin extends CMPluginImpl {
    private static final String TAG = "PermissionSettingPlugin";
    /**
     * Written by checkForBatteryOptimizations and by onActivityResult; its value when the wait
     * ends is the method's result.
     */
    private boolean isGranted = false;
    /**
     * Created just before the exemption request; onActivityResult counts it down to release the
     * waiting call.
     */
    private CountDownLatch countDownLatch = null;

    @CMPluginMethod()
    public void turnToAutoStart(JSONObject param) {
        performStartActivity(getDevice().settingForAutoStart(getContext()));
    }


    @CMPluginMethod()
    public boolean checkForBatteryOptimizations(JSONObject param) {
        isGranted = getDevice().checkForBackgroundRun(getContext());
        if (!isGranted) {
            countDownLatch = new CountDownLatch(1);
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            // The request code keeps only the low 16 bits of the tag hash, giving a value from 0
            // to 65535.
            igm.startActivityForResult(this, intent, TAG.hashCode() & 0xffff);
            try {
                // Blocks the calling thread for at most 10 seconds; on timeout isGranted is still
                // false from the check above, and that is returned.
                countDownLatch.await(10000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return isGranted;
    }

    /**
     * 应用后台运行问题
     * 和 checkForBatteryOptimizations 方法不同的是 该方法不会主动提供弹出窗口，需要用户手工触发
     */
    @CMPluginMethod()
    public void turnToBackgroundRun(JSONObject param) {
        performStartActivity(getDevice().settingForBackgroundRun(getContext()));
    }


    @CMPluginMethod()
    public void turnToMemoryAcceleration(JSONObject param) {
        performStartActivity(getDevice().settingForMemoryAcceleration(getContext()));
    }


    @CMPluginMethod()
    public void turnToNotification(JSONObject param) {
        performStartActivity(getDevice().settingForNotification(getContext()));
    }

    @CMPluginMethod()
    public void turnToFloatWindow(JSONObject param) {
        performStartActivity(getDevice().settingForFloatWindow(getContext()));
    }

    private void performStartActivity(List<Intent> intentList) {
        // A null or empty list, as from a hook that adds nothing, starts nothing.
        if (intentList == null || intentList.size() == 0)
            return;
        for (Intent intent : intentList) {
            // Stops at the first intent that starts; missing or non-exported activities are logged
            // and the next candidate is tried, while other exceptions propagate.
            try {
                getContext().startActivity(intent);
                Log.e(TAG, "performStartActivity success" + ", package:" + intent.getPackage());
                return;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "performStartActivity: no such activity" + ", package:" + intent.getPackage());
            } catch (SecurityException e) {
                Log.e(TAG, "performStartActivity: not exported" + ", package:" + intent.getPackage());
            }
        }
    }

    private AbstractDevice getDevice() {
        // Substring match on the lower-cased manufacturer, tested in this order so the first match
        // wins; a new helper is built on each call, so no helper state carries over between calls.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        AbstractDevice abstractDevice;
        if (manufacturer.contains("huawei")) {
            abstractDevice = new HuaweiDevice();
        } else if (manufacturer.contains("xiaomi")) {
            abstractDevice = new XiaomiDevice();
        } else if (manufacturer.contains("oppo")) {
            abstractDevice = new OppoDevice();
        } else if (manufacturer.contains("vivo")) {
            abstractDevice = new VivoDevice();
        } else if (manufacturer.contains("meizu")) {
            abstractDevice = new MeizuDevice();
        } else if (manufacturer.contains("oneplus")) {
            abstractDevice = new OnePlusDevice();
        } else if (manufacturer.contains("samsung")) {
            abstractDevice = new SamsungDevice();

        } else if (manufacturer.contains("letv")) {
            abstractDevice = new LetvDevice();

        } else if (manufacturer.contains("smartisan")) {
            abstractDevice = new SmartisanDevice();

        } else {
            abstractDevice = new DefaultDevice();
        }
        return abstractDevice;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancel, counts as not granted.
        if (resultCode == Activity.RESULT_OK) {
            isGranted = true;
        } else {
            isGranted = false;
        }
        countDownLatch.countDown();
    }
}
