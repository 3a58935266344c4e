/*
 * Drives AppPlugin under Robolectric through AppTest's bridge helpers, checking the app facts it
 * reports and the APK update flow. Each test starts IgmCoreActivity on a shadowed shared storage
 * root. startDownload asks downloadApk to queue a request with the shadowed DownloadManager, and
 * complete then plays the system's completion broadcast into the receivers the plugin registered.
 * The installer intent, the progress dialog and the install-permission path through the system
 * settings are checked on the activity's shadow. endBridges runs after each test so that the
 * dialog's closing on the bridge thread finishes before the screen goes.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.caldanor.igm.support.AppTest;

import org.junit.After;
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
import java.util.Map;

/** AppPlugin's app facts and the APK update through the system's DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class AppPluginTest {

    /**
     * downloadApk param with isForceUpdate set, used only by the refused-permission tests; its
     * callbackId 'up' is the one their expected callback script names.
     */
    private static final String FORCED = "{\"url\":\"http://127.0.0.1:8080/app.apk\",\"callbackId\":\"up\",\"isForceUpdate\":true}";

    private IgmCoreActivity activity;
    private DownloadManager downloads;

    @Before
    public void start() {
        // Download/ under the shared storage root, as on a device
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Makes the parent of Download the shadowed shared storage root, so the Download directory
        // the test writes the APK into lies under the root the app sees.
        ShadowEnvironment.setExternalStorageDirectory(download.getParentFile().toPath());
        // FileProvider keeps its path roots in a static cache; clearing it makes the provider
        // resolve against the storage root set just above.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots of earlier tests
        activity = AppTest.startCore();
        // The same shadowed DownloadManager that startDownload queries and whose requests the
        // tests inspect.
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The progress dialog belongs to the bridge thread: its closing runs there before the test's screen is torn down. */
    @After
    public void end() throws InterruptedException {
        AppTest.endBridges();
    }

    @Test
    public void appFactsAndTheDownloadedApkOpensTheInstaller() throws Exception {
        // the page's igm.exec sends a param object also to methods that take none
        assertEquals("1", AppTest.invoke(activity, "AppPlugin", "getAppVersionCode", "{}"));
        // The version name is checked with the same '{}' param as the code.
        assertEquals("1.0", AppTest.invoke(activity, "AppPlugin", "getAppVersionName", "{}"));
        // A null param must work as well as '{}' above.
        assertEquals("IGM", AppTest.invoke(activity, "AppPlugin", "getAppName", null));
        // A connected network of TYPE_WIFI, set below as the active one so getNetWorkType has
        // something to report.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the name a device gives it
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        assertEquals("WIFI", AppTest.invoke(activity, "AppPlugin", "getNetWorkType", null));

        // A name with a non-ASCII character and a space, so both the request URL and the provider
        // URI show how they are encoded.
        String apk = "新 版.apk";
        long id = startDownload("{\"url\":\"http://127.0.0.1:8080/apk/" + apk + "\",\"callbackId\":\"up\"}");
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // In the request URL the name is percent-encoded as UTF-8 and the space becomes '+', while
        // the installer URI below uses Uri.encode, which gives %20 for the same space.
        assertEquals("http://127.0.0.1:8080/apk/%E6%96%B0+%E7%89%88.apk", shadowOf(request).getUri().toString());
        // The progress dialog is open while the download is pending.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the system has downloaded the file: the installer is opened on the file provider's uri
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apk).toPath(),
                new byte[]{'P', 'K'});
        // Only after the file exists does the completion broadcast lead to the installer.
        complete(id);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data is a content URI of the app's file provider under its download path, not a file
        // URI.
        assertEquals(Uri.parse("content://com.caldanor.igm.fileProvider/download/" + Uri.encode(apk)), install.getData());
        // Without the read grant the installer could not open the provider's URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the progress dialog closes and the download's listeners are released; the fetched file stays
        assertTrue(AppTest.settle(5000, () -> !ShadowDialog.getLatestDialog().isShowing()));
        // No receiver for download completion is left registered on the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
        // The observer on the downloads table is removed as well.
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(Uri.parse("content://downloads/my_downloads")).isEmpty());
        // One request in all: completing the download queues no second one.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void aRefusedInstallPermissionLeadsToTheSettingsAndFailsWhenStillRefused() {
        IntentForResult settings = installSettingsOfARefusedUpdate();
        // Clears the scripts recorded so far, so the callback checked below is one sent after the
        // settings result.
        AppTest.clearJs();
        // The permission is still denied when the settings screen returns.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        // The user is told by toast, and the page also gets a failing callback on 'up'.
        assertEquals("授权失败，无法更新应用", ShadowToast.getTextOfLatestToast());
        assertTrue(AppTest.jsUrls().contains(
                "javascript:igm.callbackFromNative('up',false,10,['安装包下载失败！，无法更新应用'],false);"));
    }

    @Test
    public void anInstallPermissionGrantedInTheSettingsOpensTheInstaller() {
        // the settings screen answers RESULT_CANCELED also when the user grants the permission there
        IntentForResult settings = installSettingsOfARefusedUpdate();
        // Grants the permission before the result arrives, so the plugin has to check the
        // permission itself, since the result code is RESULT_CANCELED either way.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The installer opens as in the granted case.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** A forced update downloaded while the install permission is refused; the user denies it and opens the settings. */
    private IntentForResult installSettingsOfARefusedUpdate() {
        // Denies the install permission before the forced download completes.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        // The forced update's completion makes the plugin ask for the install permission.
        complete(startDownload(FORCED));

        // the user denies the permission request
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the system's request with -1, PackageManager.PERMISSION_DENIED, using the extras
        // the framework puts in a requestPermissions result.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1}));
        // Lets the denial be handled so the dialog offering the settings is shown.
        AppTest.idle();

        // The grant button opens the unknown-sources settings for a result.
        assertTrue(AppTest.button(ShadowDialog.getLatestDialog(), "去授予").performClick());
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The tests answer the settings screen through the intent and request code returned here.
        assertEquals(9, settings.requestCode);
        return settings;
    }

    /**
     * Calls downloadApk as the bridge would, runs pending work, and returns the id of the first
     * queued download; each test queues one, so that row is theirs.
     */
    private long startDownload(String param) {
        AppTest.invokeFromBridge(activity, "AppPlugin", "downloadApk", param);
        AppTest.idle();
        // The cursor is closed even when the assertion fails.
        try (Cursor c = downloads.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
    }

    /** The system's broadcast; like the framework, it hands onReceive the activity that registered. */
    private void complete(long id) {
        // Carries the download id, so the receiver can tell which download finished.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Calls each registered receiver directly; with none registered, nothing happens.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done)) {
            receiver.onReceive(activity, done);
        }
        // Runs the work the receivers posted, such as opening the installer or asking for the
        // permission.
        AppTest.idle();
    }
}
