/*
 * Checks that GeolocationPlugin and LocationService report fixes to the page, with Robolectric's
 * LocationManager shadow as the fix source and Place as the geocoder. Each test starts a core
 * activity, calls a plugin through AppTest.invoke, pushes a GPS fix with fix(), and reads the
 * page's callback back through reply() and message(). The static last-fix fields of both plugins
 * are zeroed before the activity starts, so a cached fix from one test can't answer the next.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;
import com.caldanor.cbhycp.plugins.geolocation.LocationService;
import com.caldanor.igm.core.PluginManager;
import com.caldanor.igm.plugins.geolocation.GeolocationPlugin;
import com.caldanor.igm.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** GeolocationPlugin and LocationService get their fixes from the device's LocationManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeolocationTest.Place.class)
public class GeolocationTest {

    /** The geocoder's answer for every fix. */
    @Implements(Geocoder.class)
    public static class Place {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets code that checks isPresent go on to a lookup.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "人民广场");
            return Collections.singletonList(address);
        }
    }

    private IgmCoreActivity core;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        // the last fix is kept in static fields for a minute
        GeolocationPlugin.latitude = 0;
        GeolocationPlugin.longitude = 0;
        LocationService.latitude = 0;
        LocationService.longitude = 0;
        core = AppTest.startCore();
        locationManager = (LocationManager) core.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void locateRepliesWithTheFixAndReusesItWithinAMinute() {
        AppTest.invoke(core, "GeolocationPlugin", "locate", "{callbackId:'g1'}");
        // The first listener registered with the shadow is an inner-class instance of
        // LocationClient; its this$0 field is the enclosing client, kept so the test can check
        // that the client stops after one fix.
        LocationClient client = ReflectionHelpers.getField(shadowOf(locationManager).getLocationUpdateListeners().get(0), "this$0");
        fix(39.9087, 116.3975);
        // The reply can arrive after fix() returns, so the test polls for up to 5000 ms.
        assertTrue(AppTest.settle(5000, () -> reply("g1") != null));
        assertFalse("the single fix's client is stopped", client.isStarted());
        // Success takes the form: id, true, status 1, the message in a one-element array, then
        // false, where a trace's reply has true.
        assertTrue(reply("g1").startsWith("javascript:igm.callbackFromNative('g1',true,1,['"));
        assertTrue(reply("g1").endsWith("'],false);"));
        JSONObject res = JSON.parseObject(message(reply("g1")));
        // gcj02 lies a few hundred metres from the device's wgs84 fix
        assertEquals(39.9101, res.getDoubleValue("latitude"), 0.001);
        assertEquals(116.4037, res.getDoubleValue("longitude"), 0.001);
        assertEquals(61, res.getIntValue("locType"));
        assertNotNull(res.getString("time"));

        AppTest.clearJs();
        // With no new fix, the second locate is answered from the cached fix; that answer has the
        // same coordinates but no time.
        AppTest.invoke(core, "GeolocationPlugin", "locate", "{callbackId:'g2'}");
        JSONObject cached = JSON.parseObject(message(reply("g2")));
        assertEquals(res.getDoubleValue("latitude"), cached.getDoubleValue("latitude"), 0);
        assertNull(cached.getString("time"));
    }

    @Test
    public void traceReportsEverySpanUntilStopped() {
        shadowOf((PowerManager) core.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(core.getPackageName(), true);
        NotificationManager notifications = (NotificationManager) core.getSystemService(Context.NOTIFICATION_SERVICE);
        AppTest.invoke(core, "GeolocationPlugin", "startTrace",
                "{callbackId:'t',span:'2',coorType:'wgs84',notification:{title:'巡检',text:'定位中'}}");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        fix(31.2304, 121.4737);
        // The final argument true keeps the page's callback open for later fixes.
        assertTrue(reply("t").endsWith("'],true);"));
        assertEquals(31.2304, JSON.parseObject(message(reply("t"))).getDoubleValue("latitude"), 0);
        // the trace's fix has no address: a locate within the minute takes its own fix with one
        AppTest.invoke(core, "GeolocationPlugin", "locate", "{callbackId:'g'}");
        fix(31.2304, 121.4737);
        assertTrue(AppTest.settle(5000, () -> reply("g") != null));
        assertEquals("人民广场", JSON.parseObject(message(reply("g"))).getString("address"));

        AppTest.clearJs();
        // idleFor advances the looper clock by the span so that the trace's timed fix comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull("a fix every span", reply("t"));
        AppTest.invoke(core, "GeolocationPlugin", "traceStatus", "{callbackId:'s1'}");
        assertTrue(message(reply("s1")).contains("\"status\":true"));

        AppTest.invoke(core, "GeolocationPlugin", "stopTrace", "{callbackId:'p'}");
        assertTrue(message(reply("p")).contains("\"status\":true"));
        // Stopping the trace removes its notification, and 4 s of idling then produces no further
        // trace reply.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        AppTest.clearJs();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(reply("t"));
        AppTest.invoke(core, "GeolocationPlugin", "traceStatus", "{callbackId:'s2'}");
        assertTrue(message(reply("s2")).contains("\"status\":false"));
    }

    @Test
    public void withNoProviderTheErrorReachesThePage() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppTest.invoke(core, "GeolocationPlugin", "locate", "{callbackId:'e'}");
        String js = reply("e");
        // With both providers disabled, the page gets false, status 10, and an error message.
        assertTrue(js, js.startsWith("javascript:igm.callbackFromNative('e',false,10,['无法获取有效定位依据"));
    }

    @Test
    public void locationServiceRepliesOnceAndStopsItsClient() {
        // with no provider the error reply leaves the client running; the next locate stops it
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppTest.invoke(core, "LocationService", "locate", "{callback:'loc'}");
        // The registered plugin instance, read so its current LocationClient can be compared
        // across calls.
        LocationService service = (LocationService) PluginManager.getPluginEntry("LocationService");
        LocationClient failed = service.mLocationClient;
        // Idling lets the error reply run while the failed client stays started.
        AppTest.idle();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppTest.invoke(core, "LocationService", "locate", "{callback:'loc'}");
        assertFalse(failed.isStarted());
        assertTrue(service.mLocationClient.isStarted());
        fix(22.5431, 114.0579);
        String js = String.join("\n", AppTest.jsUrls());
        assertTrue(js, js.contains("\\\"retCode\\\":\\\"1\\\"") && js.endsWith("','loc')"));
        // After one successful reply the service drops its client.
        assertNull(service.mLocationClient);
    }

    private void fix(double latitude, double longitude) {
        // Builds a GPS-provider fix at the current wall-clock time, hands it to the registered
        // listeners through the shadow, then idles so main-thread callbacks run before the caller
        // asserts.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        AppTest.idle();
    }

    /** The page's last callback for this id, or null. */
    private static String reply(String callbackId) {
        // The last match is kept, so for a trace id this returns the newest reply.
        String last = null;
        for (String js : AppTest.jsUrls()) {
            if (js.startsWith("javascript:igm.callbackFromNative('" + callbackId + "',")) {
                last = js;
            }
        }
        return last;
    }

    private static String message(String js) {
        // Takes the text between the first ",['" and the last "'],", then turns escaped quotes
        // back into plain ones so it parses as JSON; e.g. ...,['{\"a\":1}'],false); yields
        // {"a":1}.
        return js.substring(js.indexOf(",['") + 3, js.lastIndexOf("'],")).replace("\\\"", "\"");
    }
}
