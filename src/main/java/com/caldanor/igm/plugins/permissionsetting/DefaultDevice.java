package com.caldanor.igm.plugins.permissionsetting;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.caldanor.cbhycp.utils.permission.PermissionsPageManager;

/**
 * Makers without a class of their own get the standard Android screens for this app. The app
 * details screen follows each specific screen as the fallback.
 */
public class DefaultDevice extends AbstractDevice {
    @Override
    protected void settingForAutoStart() {
        // Android has no auto-start screen; the app details screen is the nearest.
        addAppDetails();
    }

    @Override
    protected void settingForBackgroundRun() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));//电池优化
        }
        addAppDetails();
    }

    @Override
    protected void settingForMemoryAcceleration() {
        addAppDetails();
    }

    @Override
    protected void settingForNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            addIntent(intent);
        }
        addAppDetails();
    }

    @Override
    protected void settingForFloatWindow() {
        // Below Android 6.0 the overlay permission is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.applyFloatingWindowPermission_6_0();
        } else {
            addAppDetails();
        }
    }

    private void addAppDetails() {
        addIntent(PermissionsPageManager.getIntent(context));
    }
}
