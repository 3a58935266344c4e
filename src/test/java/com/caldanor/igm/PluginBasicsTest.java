/*
 * Exercises DevelopService, DeviceService and NetworkPlugin, plus ListenerPlugin for network
 * events, by invoking methods as the page does. Each test compares the returned string with values
 * read from Robolectric's shadows. Each test starts its own core activity. The last builds it
 * through a controller so it can destroy it and check that connectivity broadcasts stop reaching
 * the page.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caldanor.igm.support.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** DevelopService, DeviceService and NetworkPlugin through invoke. */
@RunWith(RobolectricTestRunner.class)
public class PluginBasicsTest {

    @Test
    public void developServiceFollowsTheDebugConfig() {
        IgmCoreActivity activity = AppTest.startCore();
        assertEquals("false", AppTest.invoke(activity, "DevelopService", "isDebug", null));
    }

    @Test
    public void deviceServiceReportsTheDevice() throws Exception {
        IgmCoreActivity activity = AppTest.startCore();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A fixed device id makes the expected hash predictable.
        shadowOf(tm).setDeviceId("860000000000001");
        String androidId = Settings.System.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("860000000000001" + androidId).getBytes(StandardCharsets.UTF_8));
        // Expected id: the MD5 of the device id followed by ANDROID_ID, as 32 lowercase hex
        // digits. BigInteger(1, …) keeps the digest non-negative, and %032x restores leading
        // zeros, so a digest starting 0x0f prints as 0f… rather than f….
        String deviceId = String.format("%032x", new BigInteger(1, md5));

        JSONObject info = JSON.parseObject(AppTest.invoke(activity, "DeviceService", "getInfo", null));
        assertEquals(deviceId, info.getString("deviceId"));
        assertEquals("android", info.getString("type"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        // The default Robolectric device is not a tablet, which the plugin reports as 0.
        assertEquals("0", AppTest.invoke(activity, "DeviceService", "isTabletDevice", null));
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals(String.valueOf(dm.widthPixels), AppTest.invoke(activity, "DeviceService", "getScreenWidth", null));
        assertEquals(String.valueOf(dm.heightPixels), AppTest.invoke(activity, "DeviceService", "getScreenHeight", null));

        AppTest.invoke(activity, "DeviceService", "setWindowStatusBarColor", "{\"color\":\"#FF0000\"}");
        // idle lets queued main-thread work run before the status bar colour is read.
        AppTest.idle();
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void networkPluginReportsTheConnectionAndPingsLocally() {
        IgmCoreActivity activity = AppTest.startCore();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow's NetworkInfo has no type name, so WIFI is set as a device would report it.
        // getNetworkType returns that name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as the device names it
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals("true", AppTest.invoke(activity, "NetworkPlugin", "isConnect", null));
        assertEquals("WIFI", AppTest.invoke(activity, "NetworkPlugin", "getNetworkType", null));
        // A loopback ping with timeOut 1 answers true without any real network.
        assertEquals("true", AppTest.invoke(activity, "NetworkPlugin", "ping", "{\"ip\":\"127.0.0.1\",\"timeOut\":1}"));
    }

    @Test
    public void lostConnectionIsReportedAndSentToTheListeningPage() {
        AppTest.setUpDevice();
        // Built through a controller rather than startCore, so the test can later drive the
        // activity to destroy.
        ActivityController<IgmCoreActivity> controller = Robolectric.buildActivity(IgmCoreActivity.class).setup();
        IgmCoreActivity activity = controller.get();
        // The page registers for network:offline under the callback id off.
        AppTest.invoke(activity, "ListenerPlugin", "addEventListener", "{\"type\":\"network:offline\",\"callbackId\":\"off\"}");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the offline state both calls below report.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("false", AppTest.invoke(activity, "NetworkPlugin", "isConnect", null));
        assertEquals("NONE", AppTest.invoke(activity, "NetworkPlugin", "getNetworkType", null));

        AppTest.clearJs();
        // A connectivity broadcast reaches the activity's receiver, which calls the page's off
        // callback.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppTest.jsUrls().toString(), AppTest.jsUrls().toString().contains("'off'"));

        // the receiver goes with the activity
        controller.pause().stop().destroy();
        // The JavaScript log is cleared after destroy, so any later entry could only come from a
        // receiver still registered.
        AppTest.clearJs();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppTest.jsUrls().toString(), AppTest.jsUrls().isEmpty());
    }
}
