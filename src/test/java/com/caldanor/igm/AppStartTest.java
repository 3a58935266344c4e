/*
 * Checks the app's start under Robolectric: the config copied into the files dir and read by
 * ConfigUtils, the cache reset on a new versionCode, the guide video copied to shared storage and
 * played, the FLAG_SECURE screenshot block, the storage-permission dialogs, resource decryption
 * and the crash handler. Tests share the Application and its copied configs.properties. setConfig
 * rewrites one key there and reloads it, so activities built afterwards in the same test see the
 * change. Storage requests are answered through the RxPermissions fragment the activity adds, and
 * AppTest.idle runs the work each answer posts.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.VideoView;

import com.caldanor.cbhycp.utils.CrashHandler;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.config.ConfigUtils;
import com.caldanor.igm.core.decrypt.MobileResourceDecrypt;
import com.caldanor.igm.support.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The app's start: configuration and its decryption, guide video, screenshots, the storage permission, crash capture. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The one Application that all the tests' activities and preferences share.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsTheCopiedConfigAndGoesToTheMainScreen() {
        // The application's start has copied configs.properties into the files dir before the test
        // body runs.
        assertTrue(new File(app.getFilesDir(), "configs.properties").exists());
        // The value is read from that copy.
        assertEquals("mobile/index.html", ConfigUtils.getValue("app.local.url"));
        AppTest.setUpDevice();
        // Without the VIDEO welcome type, the guide starts IgmCoreActivity at once and finishes
        // itself.
        Activity guide = Robolectric.buildActivity(VideoGuideActivity.class).setup().get();
        assertEquals(IgmCoreActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void mobileCacheIsClearedOncePerVersionCode() throws Exception {
        File page = new File(app.getFilesDir(), "mobile/index.html");
        page.getParentFile().mkdirs();
        // Writes a cached page under files/mobile to see whether onCreate keeps or deletes it.
        Files.write(page.toPath(), "old".getBytes());
        // Calls onCreate again to rerun the start-up check inside the same process.
        app.onCreate();
        assertTrue("same version keeps the cache", page.exists());
        // Raises the package's versionCode from 1, the value getAppVersionCode reports, to 2, so
        // the next onCreate sees a new version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        app.onCreate();
        assertFalse("new version clears it", page.exists());
    }

    @Test
    public void guideVideoIsCopiedPlayedAndLeadsToTheMainScreen() throws Exception {
        // The VIDEO welcome type makes the guide play the video instead of leaving at once.
        setConfig("app.welcome.type", "VIDEO");
        AppTest.setUpDevice();
        VideoGuideActivity guide = Robolectric.buildActivity(VideoGuideActivity.class).setup().get();
        // The guide's window blocks screenshots like the main screen's.
        assertSecure(guide, true);
        File copy = new File(FileUtil.VIDEO_URL, "guide_video.mp4");
        // The copy lands under the shared storage root, not in the app's private files.
        assertTrue(copy.getPath(), copy.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        VideoView vv = guide.findViewById(R.id.videoView);
        long size;
        // The asset's size, taken from available(), is the length the copy must reach before the
        // path counts as set.
        try (InputStream asset = app.getAssets().open(ConfigUtils.getValue("app.welcome.video.url"))) {
            size = asset.available();
        }
        // Waits until the video path is set and the copy has the full length.
        assertTrue(AppTest.settle(5000, () -> shadowOf(vv).getVideoPath() != null && copy.length() == size));
        assertEquals(copy.getPath(), shadowOf(vv).getVideoPath());
        // getPrevVideoState is START only once start has been followed by another state change,
        // such as a second start; it not turning up within a second shows that granting both
        // permissions started the video once.
        assertFalse("started once for both permissions",
                AppTest.settle(1000, () -> shadowOf(vv).getPrevVideoState() == ShadowVideoView.START));
        // The guide stays open while the video plays.
        assertFalse(guide.isFinishing());

        // The end of the video leads to the main screen.
        shadowOf(vv).getOnCompletionListener().onCompletion(null);
        assertEquals(IgmCoreActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        VideoGuideActivity skipped = Robolectric.buildActivity(VideoGuideActivity.class).setup().get();
        // The skip button leaves before the video ends and finishes the guide.
        skipped.findViewById(R.id.enterApp).performClick();
        assertEquals(IgmCoreActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void screenshotsAreBlockedUnlessAllowed() throws Exception {
        // Screenshots are blocked by default.
        assertSecure(AppTest.startCore(), true);
        // The config key set to "true" lifts the block for activities started afterwards.
        setConfig("app.security.screenshot.isAllow", "true");
        assertSecure(AppTest.startCore(), false);
    }

    @Test
    public void refusedStoragePermissionOffersTheSettingsScreenThenAsksAgain() throws Exception {
        AppTest.setUpDevice();
        // Both storage permissions are refused, so the activity's request comes back denied.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        IgmCoreActivity core = Robolectric.buildActivity(IgmCoreActivity.class).setup().get();
        // Counts the dialogs shown so far, so the denial below must add exactly one.
        int shown = ShadowDialog.getShownDialogs().size();
        answerPermissionRequest(core);
        assertEquals("one dialog for both permissions", shown + 1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The grant button closes the dialog and opens the app details screen for a result.
        AppTest.button(dialog, "去授予").performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(core).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details screen is for this app's package.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Coming back from the settings with the permissions still refused makes the activity ask
        // again.
        shadowOf(core).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppTest.idle();
        answerPermissionRequest(core);
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog is shown, not the old one reused.
        assertNotSame(dialog, again);
        // Choosing to exit finishes the main screen.
        AppTest.button(again, "退出").performClick();
        assertTrue(core.isFinishing());

        // the guide asks again on coming back, and plays once granted there
        setConfig("app.welcome.type", "VIDEO");
        // This guide asks for the storage permissions as the main screen did.
        VideoGuideActivity guide = Robolectric.buildActivity(VideoGuideActivity.class).setup().get();
        shown = ShadowDialog.getShownDialogs().size();
        answerPermissionRequest(guide);
        assertEquals("one dialog for both permissions", shown + 1, ShadowDialog.getShownDialogs().size());
        AppTest.button(ShadowDialog.getLatestDialog(), "去授予").performClick();
        // setUpDevice runs between the click and the result, so the guide's check on coming back
        // sees the device set up as in the other tests.
        AppTest.setUpDevice();
        // RESULT_OK from the settings screen leads the guide to play.
        shadowOf(guide).receiveResult(shadowOf(guide).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        VideoView vv = guide.findViewById(R.id.videoView);
        // Playback begins once the video path is set.
        assertTrue(AppTest.settle(5000, () -> shadowOf(vv).getVideoPath() != null));
    }

    @Test
    public void resourcesLongerThanOneBlockAreDecryptedWhole() throws Exception {
        // The text is 55 bytes, which the JVM's default AES with PKCS5 padding turns into 64
        // bytes, four 16-byte blocks, so decrypt must join every block, not only the first.
        String text = "app.local.url=mobile/index.html\napp.welcome.type=VIDEO\n";
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES")); // the class's key
        InputStream sealed = new ByteArrayInputStream(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        // decrypt returns the whole text as a String.
        assertEquals(text, new MobileResourceDecrypt(app).decrypt(sealed));
    }

    @Test
    public void crashIsKeptAsAnInsertStatementAndTheAppExits() {
        // Starting the main screen installs CrashHandler as the default handler.
        IgmCoreActivity core = AppTest.startCore();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        // The handler ends the process; exitStatus catches that and gives the status, which must
        // be 0.
        Integer status = AppTest.exitStatus(() ->
                handler.uncaughtException(Thread.currentThread(), new IllegalStateException("can't go on")));
        assertEquals(Integer.valueOf(0), status);
        // The open activity is finished before the exit.
        assertTrue(core.isFinishing());
        // The crash is kept in the errorInfo preferences under errorLog as an SQL statement.
        String sql = app.getSharedPreferences("errorInfo", 0).getString("errorLog", "");
        assertTrue(sql, sql.startsWith(" INSERT INTO PUB_APPERROR_LOG ("));
        // The quote in the message is doubled as in an SQL string literal, so can't becomes
        // can''t.
        assertTrue(sql, sql.contains("java.lang.IllegalStateException: can''t go on"));
        // PUB_APPERROR_SDKVERSION, _DEVICEMODEL, _RELEASEVERSION
        assertTrue(sql, sql.contains(",'" + Build.VERSION.SDK_INT + "' ,'" + Build.MODEL + "' ,'" + Build.VERSION.RELEASE + "' "));
    }

    /** Denies the storage permissions in the request the activity has open. */
    private static void answerPermissionRequest(Activity activity) {
        // The fragment that RxPermissions adds to run the request.
        Fragment request = activity.getFragmentManager().findFragmentByTag("RxPermissions");
        assertNotNull("storage permission asked", request);
        // Both permissions denied in one result.
        request.onRequestPermissionsResult(42,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Runs the work the denial posts, such as showing the dialog.
        AppTest.idle();
    }

    private static void assertSecure(Activity activity, boolean secure) {
        // FLAG_SECURE in the window's flags is what blocks screenshots.
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(secure, (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    /** Changes one key of the configs.properties copied into the files dir and loads it again. */
    private void setConfig(String key, String value) throws Exception {
        // The copy in the files dir is the one the app reads, so editing it changes the config.
        File file = new File(app.getFilesDir(), "configs.properties");
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        props.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
        // Reloads, so later ConfigUtils.getValue calls return the new value.
        ConfigUtils.loadConfig(app);
    }
}
