/*
 * Tests ThirdPartyPlugin against the core activity's R.id.layout frame. openUrl adds an IgmWebView
 * as the frame's second child, sharing the activity's MobileAPI, and getThirdWebView returns it.
 * The tests drive goHome, setGoBackFunc and removeGoBackFunc, press back through onKeyDown, and
 * read the child counts and loaded URLs. AppTest.idle runs posted work after each step. The plugin
 * holds the view statically, so leave() clears it after every test.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.caldanor.igm.core.engine.IgmWebView;
import com.caldanor.igm.plugins.thirdparty.ThirdPartyPlugin;
import com.caldanor.igm.support.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** ThirdPartyPlugin lays a second IgmWebView over the page; goHome hides it, the back key walks it back. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyPluginTest {

    private IgmCoreActivity activity;
    private FrameLayout frame;

    @Before
    public void start() {
        activity = AppTest.startCore();
        // Before any openUrl, this frame holds the page's own web view as its only child.
        frame = activity.findViewById(R.id.layout);
    }

    @After
    public void leave() {
        // MobileAPI.goHome drops the view, which the plugin keeps in a static field
        AppTest.invoke(activity, "ThirdPartyPlugin", "removeGoBackFunc", "{}");
        activity.getApi().goHome();
        AppTest.idle();
    }

    @Test
    public void openUrlGoHomeAndGoBackFunc() {
        AppTest.invoke(activity, "ThirdPartyPlugin", "openUrl", "{\"url\":\"http://127.0.0.1:8080/shop.html\"}");
        AppTest.idle();
        // Index 1 is the overlay, drawn above the page at index 0.
        assertEquals(2, frame.getChildCount());
        IgmWebView third = (IgmWebView) frame.getChildAt(1);
        assertSame(third, ThirdPartyPlugin.getThirdWebView());
        assertEquals("http://127.0.0.1:8080/shop.html", shadowOf(third).getLastLoadedUrl());
        assertSame(activity.getApi(), shadowOf(third).getJavascriptInterface("MobileAPI"));

        AppTest.invoke(activity, "ThirdPartyPlugin", "goHome", "{}");
        AppTest.idle();
        // goHome only hides the overlay; it stays in the frame and in the plugin, as the later
        // back presses show.
        assertEquals(View.GONE, third.getVisibility());

        // the third-party page's own back handler gets the back key
        AppTest.invoke(activity, "ThirdPartyPlugin", "setGoBackFunc", "{\"gobackfunc\":\"shop.back\"}");
        back();
        // With a handler set, back runs javascript:NAME() in the overlay and removes nothing, even
        // though the overlay is hidden.
        assertEquals("javascript:shop.back()", shadowOf(third).getLastLoadedUrl());
        assertEquals(2, frame.getChildCount());

        // without it, a view that cannot go back is taken off the page
        AppTest.invoke(activity, "ThirdPartyPlugin", "removeGoBackFunc", "{}");
        back();
        // With no handler and no history, back takes the overlay off the frame and clears the
        // plugin's reference.
        assertEquals(1, frame.getChildCount());
        assertNull(ThirdPartyPlugin.getThirdWebView());
    }

    @Test
    public void aSecondOpenReusesTheViewAndBackWalksItsHistoryFirst() {
        AppTest.invoke(activity, "ThirdPartyPlugin", "openUrl", "{\"url\":\"http://127.0.0.1:8080/a.html\"}");
        AppTest.idle();
        IgmWebView third = ThirdPartyPlugin.getThirdWebView();
        AppTest.invoke(activity, "ThirdPartyPlugin", "goHome", "{}");
        AppTest.invoke(activity, "ThirdPartyPlugin", "openUrl", "{\"url\":\"http://127.0.0.1:8080/b.html\"}");
        AppTest.idle();
        // A second openUrl reuses the hidden view: it makes it visible, loads the new URL and
        // clears its history, so back cannot return to the earlier page.
        assertSame(third, ThirdPartyPlugin.getThirdWebView());
        assertEquals(2, frame.getChildCount());
        assertEquals(View.VISIBLE, third.getVisibility());
        assertEquals("http://127.0.0.1:8080/b.html", shadowOf(third).getLastLoadedUrl());
        assertTrue(shadowOf(third).wasClearHistoryCalled());

        // setCanGoBack makes the shadow report history, so back steps back inside the overlay and
        // keeps it.
        shadowOf(third).setCanGoBack(true); // the user followed a link inside it
        back();
        assertEquals(2, frame.getChildCount());
        assertSame(third, ThirdPartyPlugin.getThirdWebView());
    }

    @Test
    public void aRecreatedActivityOpensTheUrlInItsOwnLayout() {
        ActivityController<IgmCoreActivity> controller = Robolectric.buildActivity(IgmCoreActivity.class).setup();
        AppTest.invoke(controller.get(), "ThirdPartyPlugin", "openUrl", "{\"url\":\"http://127.0.0.1:8080/a.html\"}");
        AppTest.idle();
        // The first overlay belongs to the activity that recreate() replaces, while the plugin's
        // static field still points at it.
        activity = controller.recreate().get(); // e.g. on rotation
        AppTest.invoke(activity, "ThirdPartyPlugin", "openUrl", "{\"url\":\"http://127.0.0.1:8080/b.html\"}");
        AppTest.idle();
        frame = activity.findViewById(R.id.layout);
        assertEquals(2, frame.getChildCount());
        assertSame(frame.getChildAt(1), ThirdPartyPlugin.getThirdWebView());
        // The overlay must be built in the new activity's frame with the new activity as its
        // context, not reused from the replaced one.
        assertSame(activity, ThirdPartyPlugin.getThirdWebView().getContext());
    }

    private void back() {
        // Sends only the key-down event, which is where the activity handles back.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTest.idle();
    }
}
