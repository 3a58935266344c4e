/*
 * LeTV helper in which auto-start and background run both point at the same auto-boot management
 * screen; the other three hooks add nothing, so those requests open no screen.
 */
package com.caldanor.igm.plugins.permissionsetting;

public class LetvDevice extends AbstractDevice {
    @Override
    protected void settingForAutoStart() {
        addComponent("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
    }

    @Override
    protected void settingForBackgroundRun() {
        addComponent("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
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
