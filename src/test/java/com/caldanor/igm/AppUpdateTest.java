/*
 * Runs MobileAPI.appCheckUpdate against a local HttpServer and checks the scripts it sends the
 * page. Before each test StandInServer starts on a free port with a temporary folder and 5 as its
 * argument, and the activity's API is pointed at it. The 5 shows up as the offered version in the
 * alert. HttpTransferTest.waitJs waits for a script to arrive, and scriptArgs reads its arguments.
 * The last test answers from its own server to check that a quote and an iOS link reach the
 * alert's JSON intact.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caldanor.igm.server.StandInServer;
import com.caldanor.igm.support.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** MobileAPI.appCheckUpdate: checkUpdate on the server, then an alert or a toast for the page. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private IgmCoreActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port.
        server = StandInServer.start(0, tmp.newFolder(), 5);
        activity = AppTest.startCore();
        // The base URL is built from the port the server got.
        activity.getApi().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        // Frees the port after each test.
        server.stop(0);
    }

    @Test
    public void olderVersionGetsUpdateAlert() {
        // (flag, zznm, systemType, appName, versionCode)
        activity.getApi().appCheckUpdate("1", "org01", "android", "igm", "3");
        // The alert's JSON is the first argument of the cmCommonAlert script.
        String alert = HttpTransferTest.scriptArgs(HttpTransferTest.waitJs("cmCommonAlert")).getString(0);
        // Version 3 is older than the server's 5, so the alert offers version 5 with its APK and a
        // button calling checkNetWorkType.
        assertTrue(alert, alert.contains("\"title\":\"更新提示\"") && alert.contains("版本号5")
                && alert.contains("\"method\":\"checkNetWorkType\"") && alert.contains("/app-5.apk"));
    }

    @Test
    public void latestVersionGetsToastOnlyWhenAsked() {
        activity.getApi().appCheckUpdate("0", "org01", "android", "igm", "5");
        // The condition never holds, so this only waits a second for any script to arrive.
        AppTest.settle(1000, () -> false);
        // With flag "0" and the latest version, the page gets neither an alert nor a toast.
        assertTrue(AppTest.jsUrls().toString(), AppTest.jsUrls().stream().noneMatch(u -> u.contains("cmApi") || u.contains("cmCommonAlert")));
        // The same check with flag "1" gets the toast.
        activity.getApi().appCheckUpdate("1", "org01", "android", "igm", "5");
        HttpTransferTest.waitJs("javascript:cmApi.prompt.toast(\"当前已是最新版本\")");
    }

    @Test
    public void updateInfoWithAQuoteAndTheIosLinkReachThePageIntact() throws Exception {
        // The info text has an apostrophe, which the script must carry without breaking.
        HttpServer quoted = HttpTransferTest.answering(200, "{\"retCode\":\"1\",\"data\":{\"update\":\"1\",\"type\":\"0\","
                + "\"info\":\"It's new\",\"url\":\"http://127.0.0.1/app.apk\"}}");
        try {
            activity.getApi().setServerUrl("http://127.0.0.1:" + quoted.getAddress().getPort() + "/");
            // With systemType ios, the second button's script sets window.location.href to the
            // url.
            activity.getApi().appCheckUpdate("1", "org01", "ios", "igm", "3");
            JSONObject alert = JSON.parseObject(HttpTransferTest.scriptArgs(HttpTransferTest.waitJs("cmCommonAlert")).getString(0));
            // The apostrophe arrives unchanged once the alert's JSON is parsed.
            assertEquals("It's new", alert.getString("text"));
            assertEquals("window.location.href=\"http://127.0.0.1/app.apk\"", alert.getJSONArray("buttons").getJSONObject(1).getString("fun"));
        } finally {
            // The extra server is stopped even when an assertion fails.
            quoted.stop(0);
        }
    }
}
