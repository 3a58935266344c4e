/*
 * Oppo helper listing ColorOS screens as candidates, where order matters because the plugin opens
 * the first one that starts. Background run tries the same three power screens as auto-start, then
 * falls back to the launch intents of four security or power apps. Memory acceleration adds
 * nothing.
 */
package com.caldanor.igm.plugins.permissionsetting;

public class OppoDevice extends AbstractDevice {
    @Override
    protected void settingForAutoStart() {
        addComponent("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting");//后台耗电优化
        addComponent("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");//后台耗电管理
        addComponent("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity");//自启动管理
    }

    @Override
    protected void settingForBackgroundRun() {
        addComponent("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting");//后台耗电优化
        addComponent("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");//后台耗电管理
        addComponent("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity");//自启动管理

        // Launch intents are null for packages that are not installed; addIntent drops those, so
        // only apps that are present remain as fallbacks.
        addIntent(context.getPackageManager().getLaunchIntentForPackage("com.coloros.powermanager"));
        addIntent(context.getPackageManager().getLaunchIntentForPackage("com.oppo.safe"));
        addIntent(context.getPackageManager().getLaunchIntentForPackage("com.coloros.oppoguardelf"));
        addIntent(context.getPackageManager().getLaunchIntentForPackage("com.coloros.safecenter"));
    }

    @Override
    protected void settingForMemoryAcceleration() {

    }

    @Override
    protected void settingForNotification() {
        addComponent("com.coloros.notificationmanager", "com.coloros.notificationmanager.NotificationCenterActivity");
    }

    @Override
    protected void settingForFloatWindow() {
        // Three package names are tried for the floating-window list, each pointing at a different
        // security-center package.
        addComponent("com.color.safecenter", "com.color.safecenter.permission.floatwindow.FloatWindowListActivity");
        addComponent("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity");
        addComponent("com.oppo.safe", "com.oppo.safe.permission.PermissionAppListActivity");
    }
}
