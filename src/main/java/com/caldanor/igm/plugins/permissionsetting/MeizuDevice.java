package com.caldanor.igm.plugins.permissionsetting;

/**
 * Flyme screens live in com.meizu.safe. AppSecActivity reads the app package from the
 * "packageName" extra that addComponent puts in.
 */
public class MeizuDevice extends AbstractDevice {
    @Override
    protected void settingForAutoStart() {
        addComponent("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity");//后台管理
        addComponent("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");//应用权限
    }

    @Override
    protected void settingForBackgroundRun() {
        addComponent("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity");//待机耗电管理
    }

    @Override
    protected void settingForMemoryAcceleration() {

    }

    @Override
    protected void settingForNotification() {
        addComponent("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
    }

    @Override
    protected void settingForFloatWindow() {
        addComponent("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
    }
}
