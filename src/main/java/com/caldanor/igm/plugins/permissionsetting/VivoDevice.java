/*
 * Vivo helper listing candidate screens from several system apps, which the plugin tries in order
 * until one starts. The safeguard permission-detail screen appears in every hook as the last or
 * only candidate.
 */
package com.caldanor.igm.plugins.permissionsetting;

public class VivoDevice extends AbstractDevice {
    @Override
    protected void settingForAutoStart() {
        addComponent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity");//vivo自启动管理
        addComponent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");//锁屏应用管理
        addComponent("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity");//新版本i管家自启动管理

    }

    @Override
    protected void settingForBackgroundRun() {
        addComponent("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");//后台功耗深度休眠
        addComponent("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity");
        // The launch intent of the power-saving app backs up the explicit screen above and is
        // dropped when that package is not installed.
        addIntent(context.getPackageManager().getLaunchIntentForPackage("com.iqoo.powersaving"));
        addComponent("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity");//高耗电 后台快速冻结

    }

    @Override
    protected void settingForMemoryAcceleration() {
        //后台高耗电
        addComponent("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity");

    }

    @Override
    protected void settingForNotification() {
        addComponent("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity");
    }

    @Override
    protected void settingForFloatWindow() {
        addComponent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.FloatWindowManager");
        addComponent("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity");
    }
}
