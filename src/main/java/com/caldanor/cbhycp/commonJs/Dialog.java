/*
 * Shows and hides one reused progress dialog with a fixed loading message over the given activity.
 * It is created lazily on first show. Both calls may come from any thread, because each posts its
 * work to the activity's UI thread, so the dialog is always created, shown and dismissed there.
 */
package com.caldanor.cbhycp.commonJs;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 页面调用的加载中提示框，show/hide可在页面线程调用，界面操作切回主线程
 */
public class Dialog {

    private Activity activity;
    private ProgressDialog loadingDialog;

    public Dialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(activity);
                    loadingDialog.setMessage("加载中...");
                }
                loadingDialog.show();
            }
        });
    }

    public void hide() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A hide that arrives before any show finds no dialog and does nothing.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
}
