/*
 * Takes the chrome and view clients that IgmCoreActivity installs on its WebView from
 * Robolectric's shadow and calls their engine callbacks by hand, as WebView would. It covers the
 * file chooser round trip through startActivityForResult and the activity's result. It also covers
 * JavaScript alert dialogs, the geolocation prompt, and page files copied from assets on request.
 * The last tests cover links handed to other apps, login detection, and the bridge scripts
 * injected into a ThirdPartyPlugin page. Each test starts its own core activity through
 * AppTest.startCore.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldanor.igm.core.engine.IgmWebView;
import com.caldanor.igm.plugins.thirdparty.ThirdPartyPlugin;
import com.caldanor.igm.support.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** IgmWebChromeClient and IgmWebViewClient, as the WebView engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebEngineTest {

    @Test
    public void pageFileChooserAnswersThePageWithThePickedFile() {
        IgmCoreActivity activity = AppTest.startCore();
        WebView webView = activity.getWebView();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        // getAcceptTypes supplies the audio type checked in the pick intent below; createIntent
        // returns null, so the chooser seen below is built by the client itself.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"audio/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // The callback only stores what it receives, so the final check can read the URIs the
        // client passed.
        ValueCallback<Uri[]> callback = picked::set;
        // With the camera denied, the client asks for it, and the timing check below shows
        // onShowFileChooser does not wait on that request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA); // so it is asked
        long start = System.currentTimeMillis();
        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        // Two seconds is a loose bound that only a call waiting for the permission answer would
        // exceed.
        assertTrue("the chooser opens without waiting for the answer", System.currentTimeMillis() - start < 2000);

        // The chooser is started for a result on the activity itself, so the answer has to come
        // back through the activity.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, request.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        // The chooser wraps the actual pick intent in EXTRA_INTENT.
        Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", pick.getType());

        Uri file = Uri.parse("content://media/external/images/1");
        // The result is delivered to the activity, not to the client, so the activity must forward
        // it to the stored callback; the array holds just the returned data URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get());
    }

    @Test
    public void jsAlertShowsADialogAndConfirms() {
        IgmCoreActivity activity = AppTest.startCore();
        WebChromeClient chrome = shadowOf(activity.getWebView()).getWebChromeClient();
        AtomicReference<Boolean> confirmed = new AtomicReference<>(false);
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
                confirmed.set(true);
            }
        });
        // Returning true tells WebView the client shows the alert itself.
        assertTrue(chrome.onJsAlert(activity.getWebView(), "file:/x", "已保存", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("已保存", shadowOf(dialog).getMessage().toString());
        // The positive button confirms the JsResult; idle runs the click's posted work before the
        // check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        assertTrue(confirmed.get());
    }

    @Test
    public void geolocationPromptIsGranted() {
        IgmCoreActivity activity = AppTest.startCore();
        AtomicReference<String> granted = new AtomicReference<>();
        shadowOf(activity.getWebView()).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                new GeolocationPermissions.Callback() {
                    public void invoke(String origin, boolean allow, boolean retain) {
                        granted.set(origin + allow + retain);
                    }
                });
        // The string joins origin, allow and retain: the origin is granted, and retain false means
        // the grant is not remembered for later prompts.
        assertEquals("file://truefalse", granted.get());
    }

    @Test
    public void pageFilesAreCopiedFromAssetsOnRequest() throws Exception {
        IgmCoreActivity activity = AppTest.startCore();
        WebView webView = activity.getWebView();
        // shouldInterceptRequest is expected to write this file from the asset with the same
        // relative path.
        File script = new File(activity.getFilesDir(), "mobile/js/cbhycpMobile/cbhycpMobile.js");
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, AppTest.get("file://" + script.getPath()));
        assertEquals(AppTest.asset(activity, "mobile/js/cbhycpMobile/cbhycpMobile.js"),
                new String(java.nio.file.Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void linksOpenTheirAppsAndLoginIsDetected() {
        IgmCoreActivity activity = AppTest.startCore();
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // true keeps the WebView from loading the URL itself; the tel link goes out as ACTION_VIEW
        // with the same data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // mailto becomes ACTION_SEND with the bare address, without the scheme, in EXTRA_EMAIL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:ops@example.org"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"ops@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        AppTest.clearJs();
        // This https URL is consumed as well and makes the page run commHttpPostAsyncCallback with
        // retCode 1 and mainModule.loginSuccess, the login signal the test name refers to.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/app/menu.cmd?x=1"));
        assertEquals("javascript:commHttpPostAsyncCallback('{\"retCode\":\"1\"}','mainModule.loginSuccess')",
                AppTest.jsUrls().get(0));
    }

    @Test
    public void thirdPartyPagesGetTheBridgeScripts() throws Exception {
        IgmCoreActivity activity = AppTest.startCore();
        // Both script assets go through the page's loadHtml before the overlay opens; the check
        // below expects listener.js, the later one, to be the last script run in the overlay.
        activity.getApi().loadHtml("mobile/js/cbhycpMobile/cbhycpMobile.js");
        activity.getApi().loadHtml("mobile/js/plugins/listener.js");
        AppTest.invoke(activity, "ThirdPartyPlugin", "openUrl", "{\"url\":\"https://example.org/\"}");
        AppTest.idle();
        IgmWebView third = ThirdPartyPlugin.getThirdWebView();
        assertNotNull(third);
        // The overlay shares the main page's MobileAPI object, so calls from the third-party page
        // reach the same bridge.
        assertEquals(activity.getApi(), shadowOf(third).getJavascriptInterface("MobileAPI"));
        // Called by hand, as the engine would after the third-party page loads; the scripts are
        // injected at this point.
        shadowOf(third).getWebViewClient().onPageFinished(third, "https://example.org/");
        assertEquals("the plugin scripts come last", AppTest.asset(activity, "mobile/js/plugins/listener.js"),
                shadowOf(third).getLastEvaluatedJavascript());
        // the plugin keeps the view in a static field; goHome drops it, so later tests start without it
        activity.getApi().goHome();
    }
}
