/*
 * Checks that setServerUrl keeps the URL in Global.serverUrl and in storage that restores it on
 * the next start. It also shows the loading dialog being shown and hidden by calls made from a
 * thread other than the main one.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.caldanor.cbhycp.utils.Global;
import com.caldanor.igm.support.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** MobileAPI's server URL and loading dialog. */
@RunWith(RobolectricTestRunner.class)
public class BridgeBasicsTest {

    @Test
    public void serverUrlIsKeptAcrossStartsForTheHttpCode() {
        IgmCoreActivity activity = AppTest.startCore();
        String url = "http://127.0.0.1:8080/app/";
        assertTrue(activity.getApi().setServerUrl(url));
        assertEquals(url, activity.getApi().getServerUrl());
        assertEquals(url, Global.serverUrl);

        // Clearing the static mimics a new process, so only the stored value can put it back
        // during startCore.
        Global.serverUrl = null; // the process ends
        IgmCoreActivity again = AppTest.startCore();
        assertEquals(url, Global.serverUrl);
        assertEquals(url, again.getApi().getServerUrl());
    }

    @Test
    public void loadingDialogIsShownAndHiddenFromThePageThread() throws Exception {
        IgmCoreActivity activity = AppTest.startCore();
        onPageThread(() -> activity.getApi().showLoadingDialog());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());

        onPageThread(() -> activity.getApi().hideLoadingDialog());
        assertFalse(dialog.isShowing());
    }

    private static void onPageThread(Runnable call) throws InterruptedException {
        // The thread is named like the WebView's bridge thread. join and then idle let the
        // main-thread work it posts run before the dialog is checked.
        Thread page = new Thread(call, "JavaBridge");
        page.start();
        page.join();
        AppTest.idle();
    }
}
