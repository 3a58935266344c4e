/*
 * Drives FingerprintService through AppTest's bridge while Robolectric's ShadowFingerprintManager
 * acts as the sensor, and checks the codes the page receives. Each test sets hardware and
 * enrolled-finger state on the shadow, calls isSupport or startAuthenticate, then triggers sensor
 * results. Replies are collected by AppTest as javascript: URLs, and sent() pairs a retCode with
 * the callback it reached.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.fingerprint.FingerprintManager;

import com.caldanor.igm.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** FingerprintService over FingerprintCore and the system FingerprintManager. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private IgmCoreActivity core;
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        core = AppTest.startCore();
        // The shadow behind this activity's FingerprintManager; hardware and finger settings made
        // on it must come before the service calls that read them.
        sensor = Shadow.extract(core.getSystemService(FingerprintManager.class));
    }

    private String invoke(String method, String param) {
        return AppTest.invoke(core, "FingerprintService", method, param);
    }

    /** Whether the page got retCode for the callback (the bridge escapes the JSON's quotes). */
    private static boolean sent(String retCode, String callback) {
        // Every collected URL is checked: the quotes around the retCode value appear
        // backslash-escaped, and the callback must be the final quoted argument, e.g. ...,'fp').
        for (String url : AppTest.jsUrls()) {
            if (url.contains("retCode\\\":\\\"" + retCode + "\\\"") && url.endsWith(",'" + callback + "')")) return true;
        }
        return false;
    }

    @Test
    public void supportedSensorReportsFailureThenSuccessToTheCallback() {
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // One detected sensor with one enrolled finger gives "1".
        assertEquals("1", invoke("isSupport", null));

        invoke("startAuthenticate", "{\"callback\":\"fp\"}");
        // A second start while the first is pending gets retCode 4 on its own callback, and the
        // sensor keeps reporting to the first request.
        invoke("startAuthenticate", "{\"callback\":\"again\"}");
        assertTrue(AppTest.jsUrls().toString(), sent("4", "again"));
        sensor.authenticationFails();
        assertTrue(AppTest.jsUrls().toString(), sent("0", "fp"));
        // a failed touch leaves the request open for the next one
        sensor.authenticationSucceeds();
        assertTrue(AppTest.jsUrls().toString(), sent("1", "fp"));
    }

    @Test
    public void cancelAuthenticateEndsTheRequestOnTheSensor() {
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        invoke("startAuthenticate", "{\"callback\":\"fp\"}");
        invoke("cancelAuthenticate", null);
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }

    @Test
    public void noEnrolledFingerOrNoSensorAnswersAtOnce() {
        sensor.setIsHardwareDetected(true);
        // Hardware with no enrolled finger gives "3", and startAuthenticate answers 3 at once
        // without waiting on the sensor.
        assertEquals("3", invoke("isSupport", null));
        invoke("startAuthenticate", "{\"callback\":\"none\"}");
        assertTrue(sent("3", "none"));

        sensor.setIsHardwareDetected(false);
        assertEquals("2", invoke("isSupport", null));
        invoke("startAuthenticate", "{\"callback\":\"hw\"}");
        assertTrue(sent("2", "hw"));
        // No request reached the sensor, so the shadow has nothing pending to succeed.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }
}
