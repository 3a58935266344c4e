/*
 * Tests IgmCoreActivity as the app's main screen. They check the registered plugins, the MobileAPI
 * binding and the loaded page URL. They also cover how the back key is shared between the
 * third-party page and the page's own listener, and how invoke gates calls by registration,
 * annotation and runtime permission. ThirdPartyPlugin keeps its view in a static field, so tests
 * that open it close it through goHome or the back key.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.caldanor.igm.core.PluginManager;
import com.caldanor.igm.plugins.thirdparty.ThirdPartyPlugin;
import com.caldanor.igm.support.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The main screen: plugins, the MobileAPI binding, the page URL, the back key and invoke's rules. */
@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {

    /**
     * Every one of these 24 names must resolve through PluginManager after start.
     */
    private static final String[] PLUGINS = {"AppPlugin", "AudioService", "BluetoothPrintPlugin",
            "DevelopService", "DeviceService", "DocumentService", "FilePickerPlugin", "FileUploadService",
            "FingerprintService", "GeolocationPlugin", "HandWriteService", "IdCardOcrService", "ImageService",
            "ListenerPlugin", "LocalStorageService", "LocationService", "NetworkPlugin", "NumberCarOcrService",
            "PermissionSettingPlugin", "PhotoService", "QRCodePlugin", "SecurityMonitoring", "SqlitePlugin",
            "ThirdPartyPlugin"};

    @Test
    public void mainScreenRegistersPluginsBindsBridgeAndLoadsLocalPage() {
        IgmCoreActivity activity = AppTest.startCore();
        for (String name : PLUGINS) {
            assertNotNull(name, PluginManager.getPluginEntry(name));
        }
        WebView webView = activity.getWebView();
        // The bridge object is bound as the same instance getApi returns, not a copy.
        assertSame(activity.getApi(), shadowOf(webView).getJavascriptInterface("MobileAPI"));
        File page = new File(activity.getFilesDir(), "mobile/index.html");
        // The page is loaded from the copy in the files directory, not straight from assets.
        assertEquals("file:" + page.getPath(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesToThePageEventUnlessTheThirdPartyPageIsOpen() {
        IgmCoreActivity activity = AppTest.startCore();
        AppTest.invoke(activity, "ListenerPlugin", "addEventListener",
                "{\"type\":\"buttondown:back\",\"callbackId\":\"onBack\"}");
        AppTest.invoke(activity, "ThirdPartyPlugin", "openUrl", "{\"url\":\"https://example.org/\"}");
        AppTest.idle();
        assertNotNull(ThirdPartyPlugin.getThirdWebView());
        AppTest.clearJs();

        // With the third-party view open, the back key only closes that view and raises no page
        // event.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTest.idle();
        assertNull("the third-party page closes first", ThirdPartyPlugin.getThirdWebView());
        assertTrue(AppTest.jsUrls().isEmpty());

        // The bridge's goBack raises buttondown:back once for the listener and does not finish the
        // activity.
        activity.getApi().goBack(); // the page's own back
        List<String> js = AppTest.jsUrls();
        assertEquals(1, js.size());
        assertTrue(js.get(0), js.get(0).startsWith("javascript:igm.callbackFromNative('onBack',true,"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void invokeChecksThePluginMethodsPermission() {
        IgmCoreActivity activity = AppTest.startCore();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // While READ_PHONE_STATE is granted, the shadow's line number is passed through unchanged.
        shadowOf(tm).setLine1Number("13800000000");
        assertEquals("13800000000", AppTest.invoke(activity, "DeviceService", "getMobilePhoneNum", null));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is denied, invoke returns an empty string and starts a request for
        // that single permission.
        assertEquals("", AppTest.invoke(activity, "DeviceService", "getMobilePhoneNum", null));
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals("the user is asked", PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    @Test
    public void aMethodOfSeveralPermissionsWaitsForEveryAnswer() throws Exception {
        IgmCoreActivity activity = AppTest.startCore();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // invoke's check for a method annotated with camera and audio, made on the page's thread
        FutureTask<Boolean> check = new FutureTask<>(() -> ReflectionHelpers.callInstanceMethod(activity.getPluginMgr(),
                "permissionCheck", ClassParameter.from(PluginManager.IOnInvokeMethod.class, null),
                ClassParameter.from(String[].class, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}),
                ClassParameter.from(String[].class, new String[]{"摄像头权限", "录音权限"})));
        new Thread(check).start();
        // The check asks through an RxPermissions fragment; settle waits up to 3000 ms for it to
        // be added.
        assertTrue(AppTest.settle(3000, () -> activity.getFragmentManager().findFragmentByTag("RxPermissions") != null));
        // Only RECORD_AUDIO is answered, as denied. CAMERA is still granted, so this one answer
        // settles the check.
        activity.getFragmentManager().findFragmentByTag("RxPermissions").onRequestPermissionsResult(42,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // A single denial makes the whole check false, and it must finish within 6 seconds.
        assertFalse("audio was denied", check.get(6, TimeUnit.SECONDS));
    }

    @Test
    public void invokeReachesOnlyRegisteredPluginsAndOpenMethods() {
        IgmCoreActivity activity = AppTest.startCore();
        // An unregistered plugin gives null, while a registered plugin with an unknown or
        // unannotated method gives "".
        assertNull(AppTest.invoke(activity, "NoSuchPlugin", "getScreenWidth", null));
        AppTest.invoke(activity, "ThirdPartyPlugin", "openUrl", "{\"url\":\"https://example.org/\"}");
        AppTest.idle();
        // goBack is public but not a @CMPluginMethod
        assertEquals("", AppTest.invoke(activity, "ThirdPartyPlugin", "goBack", null));
        AppTest.idle();
        // The view is still open, so the refused goBack never ran.
        assertNotNull(ThirdPartyPlugin.getThirdWebView());
        assertEquals("", AppTest.invoke(activity, "DeviceService", "noSuchMethod", null));
        // the plugin keeps the view in a static field; goHome drops it, so later tests start without it
        activity.getApi().goHome();
    }

    @Test
    public void bridgeGoHomeInitAndAppExit() {
        IgmCoreActivity activity = AppTest.startCore();
        // init answers 1.
        assertEquals(1, activity.getApi().init());
        AppTest.invoke(activity, "ThirdPartyPlugin", "openUrl", "{\"url\":\"https://example.org/\"}");
        AppTest.idle();
        activity.getApi().goHome();
        AppTest.idle();
        assertNull(ThirdPartyPlugin.getThirdWebView());

        // exitStatus captures the status appExit exits with, which is 0, and the activity is left
        // finishing.
        assertEquals(Integer.valueOf(0), AppTest.exitStatus(() -> activity.getApi().appExit()));
        assertTrue(activity.isFinishing());
    }
}
