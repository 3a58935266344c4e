package com.caldanor.igm.plugins.permissionsetting;

/**
 * MIUI screens live in the security center. The permission editors read the app package from the
 * "extra_pkgname" extra that addComponent puts in.
 */
public class XiaomiDevice extends AbstractDevice {
    @Override
    protected void settingForAutoStart() {
        addComponent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");//自启动管理
    }

    @Override
    protected void settingForBackgroundRun() {
        addComponent("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity");//省电策略(神隐模式)
    }

    @Override
    protected void settingForMemoryAcceleration() {

    }

    @Override
    protected void settingForNotification() {
        // MIUI 8 and later use AppPermissionsEditorActivity. Older versions use PermissionsEditorActivity.
        addComponent("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        addComponent("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
    }

    @Override
    protected void settingForFloatWindow() {
        // The float-window switch is on the same permission editor.
        addComponent("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        addComponent("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
    }
}
