/*
 * Huawei helper that picks phone-manager screens by Android version: auto-start changes at O, and
 * background run changes at O and again at P. Notification adds three candidates in order, and the
 * plugin opens the first one that starts.
 */
package com.caldanor.igm.plugins.permissionsetting;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class HuaweiDevice extends AbstractDevice {
    @Override
    protected void settingForAutoStart() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addComponent("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
            return;
        }
        addComponent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
    }

    @Override
    protected void settingForBackgroundRun() {
        // Checked from the newest version down: P and later get the startup list, O up to P the
        // app control screen, and older releases the protect screen.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            addComponent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addComponent("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        } else {
            addComponent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        }
    }

    /**
     * Adds nothing, so a memory-acceleration request gets an empty list and opens no screen.
     */
    @Override
    protected void settingForMemoryAcceleration() {


    }

    @Override
    protected void settingForNotification() {
        addComponent("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
        addComponent("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
        addComponent("com.huawei.systemmanager", "com.huawei.notificationmanager.ui.NotificationManagmentActivity");
    }

    @Override
    protected void settingForFloatWindow() {
        // From O the overlay intent carries no package data and goes through the resolution check
        // in addIntent; older versions use the base helper, which adds the package URI and skips
        // the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addIntent(intent);
        }else {
            super.applyFloatingWindowPermission_6_0();
        }
    }
}
