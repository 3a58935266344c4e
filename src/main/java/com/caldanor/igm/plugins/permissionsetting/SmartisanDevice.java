/*
 * Smartisan helper that opens the security app through its launch intent for auto-start and
 * background run; if that app is absent the intent is null and dropped, and the other hooks add
 * nothing.
 */
package com.caldanor.igm.plugins.permissionsetting;

public class SmartisanDevice extends AbstractDevice {
    @Override
    protected void settingForAutoStart() {
        addIntent(context.getPackageManager().getLaunchIntentForPackage("com.smartisanos.security"));
    }

    @Override
    protected void settingForBackgroundRun() {
        addIntent(context.getPackageManager().getLaunchIntentForPackage("com.smartisanos.security"));
    }

    @Override
    protected void settingForMemoryAcceleration() {

    }

    @Override
    protected void settingForNotification() {

    }

    @Override
    protected void settingForFloatWindow() {

    }
}
