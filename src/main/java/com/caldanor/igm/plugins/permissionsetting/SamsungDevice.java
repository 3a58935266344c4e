/*
 * Samsung helper in which auto-start and background run both point at the same auto-run screen of
 * the device manager; the other three hooks add nothing, so those requests open no screen.
 */
package com.caldanor.igm.plugins.permissionsetting;

public class SamsungDevice extends AbstractDevice {
    @Override
    protected void settingForAutoStart() {
        addComponent("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");
    }

    @Override
    protected void settingForBackgroundRun() {
        addComponent("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");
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
