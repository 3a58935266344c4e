package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.caldanor.igm.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Job 17: AppPlugin's app facts and the APK update through the system's DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class AppPluginTest {

    private static final String APK = "新 版.apk";

    private IgmCoreActivity activity;
    private DownloadManager downloads;

    @Before
    public void start() {
        // a device whose shared storage is mounted, with Download/ under its root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        activity = AppTest.startCore();
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void appFactsAndDownloadedApkIsInstalledThroughTheFileProvider() throws Exception {
        // the page's igm.exec always sends a param object, also to methods that take none
        assertEquals("1", AppTest.invoke(activity, "AppPlugin", "getAppVersionCode", "{}"));
        assertEquals("1.0", AppTest.invoke(activity, "AppPlugin", "getAppVersionName", "{}"));
        assertEquals("IGM", AppTest.invoke(activity, "AppPlugin", "getAppName", null));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the name a device gives its Wi-Fi
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        assertEquals("WIFI", AppTest.invoke(activity, "AppPlugin", "getNetWorkType", null));

        long id = startDownload("{\"url\":\"http://127.0.0.1:8080/apk/" + APK + "\",\"callbackId\":\"up\"}");
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("http://127.0.0.1:8080/apk/%E6%96%B0+%E7%89%88.apk", shadowOf(request).getUri().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // the download is done: the system's installer is opened on the file provider's uri
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APK);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        complete(id);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.caldanor.igm.fileProvider/download/" + Uri.encode(APK), install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertEquals('P', in.read());
        }
    }

    @Test
    public void cancellingTheProgressDialogRemovesTheDownloadAndTellsAForcedUpdate() {
        long id = startDownload("{\"url\":\"http://127.0.0.1:8080/app.apk\",\"callbackId\":\"up\",\"isForceUpdate\":true}");
        AppTest.clearJs();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        AppTest.idle();

        assertNull(shadowOf(downloads).getRequest(id));
        assertTrue(AppTest.jsUrls().contains("javascript:igm.callbackFromNative('up',false,10,['取消下载'],false);"));
        // the receiver went with the download: a later completion installs nothing
        complete(id);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedInstallPermissionLeadsToTheSettingsAndAFailureWhenStillRefused() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        long id = startDownload("{\"url\":\"http://127.0.0.1:8080/app.apk\",\"callbackId\":\"up\",\"isForceUpdate\":true}");
        complete(id);

        // the permission request is answered "deny"
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1});
        shadowOf(activity).receiveResult(ask.intent, android.app.Activity.RESULT_OK, answer);
        AppTest.idle();

        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "去授予");
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(9, settings.requestCode);
        AppTest.clearJs();
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);

        assertEquals("授权失败，无法更新应用", ShadowToast.getTextOfLatestToast());
        assertTrue(AppTest.jsUrls().contains(
                "javascript:igm.callbackFromNative('up',false,10,['安装包下载失败！，无法更新应用'],false);"));
    }

    private long startDownload(String param) {
        AppTest.invoke(activity, "AppPlugin", "downloadApk", param);
        AppTest.idle();
        try (Cursor c = downloads.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
    }

    /** The system's broadcast; like the framework, it hands the registering activity to onReceive. */
    private void complete(long id) {
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done)) {
            receiver.onReceive(activity, done);
        }
        AppTest.idle();
    }

    private static boolean click(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
