/*
 * OnePlus helper in which all five hooks add the same chain-launch app list screen, so every
 * permission-setting request on these devices opens that one screen when it resolves, and nothing
 * otherwise.
 */
package com.caldanor.igm.plugins.permissionsetting;

public class OnePlusDevice extends AbstractDevice {
    @Override
    protected void settingForAutoStart() {
        addComponent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
    }

    @Override
    protected void settingForBackgroundRun() {
        addComponent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
    }

    @Override
    protected void settingForMemoryAcceleration() {
        addComponent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
    }

    @Override
    protected void settingForNotification() {
        addComponent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
    }

    @Override
    protected void settingForFloatWindow() {
        addComponent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
    }
}
