/*
 * Exercises HandWriteService.startHandWrite end to end. The call returns an empty string,
 * WritePadDialog opens with a size taken from the screen or from the layout percentages, touches
 * on its tablet view draw a stroke, and OK sends the result to the page as one commAsyncCallback
 * script. Native graphics mode lets the drawn signature encode to real JPEG bytes, which the test
 * reads from disk; answer() unescapes the script's JSON the way the page would.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.handwrite.WritePadDialog;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.igm.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** HandWriteService.startHandWrite shows WritePadDialog and saves the signature as a JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG encoding
public class HandWriteTest {

    private IgmCoreActivity activity;
    private DisplayMetrics screen;

    @Before
    public void start() {
        activity = AppTest.startCore();
        // Screen metrics used to compute the expected pad sizes.
        screen = activity.getResources().getDisplayMetrics();
    }

    @Test
    public void signatureIsSavedAsJpegAndItsPathGivenToThePage() throws Exception {
        assertEquals("", AppTest.invoke(activity, "HandWriteService", "startHandWrite", "{\"callback\":\"sign\"}"));
        Dialog pad = ShadowDialog.getLatestDialog();
        assertTrue(pad instanceof WritePadDialog && pad.isShowing());
        // The default pad divides before it multiplies: a 1080 px width gives 1080/10*9 = 972 and
        // a 1920 px height gives 1920/10*5 = 960.
        assertEquals(screen.widthPixels / 10 * 9, pad.getWindow().getAttributes().width);
        assertEquals(screen.heightPixels / 10 * 5, pad.getWindow().getAttributes().height);

        // The first child of tablet_view is the view that takes the strokes.
        View tablet = ((ViewGroup) pad.findViewById(R.id.tablet_view)).getChildAt(0);
        // Down, move and up draw one stroke from (10,10) to (60,40), so the pad isn't empty when
        // OK is pressed.
        touch(tablet, MotionEvent.ACTION_DOWN, 10, 10);
        touch(tablet, MotionEvent.ACTION_MOVE, 60, 40);
        touch(tablet, MotionEvent.ACTION_UP, 60, 40);
        // Cleared so that answer() sees only the script sent by OK.
        AppTest.clearJs();
        pad.findViewById(R.id.tablet_ok).performClick();

        JSONObject answer = answer(AppTest.jsUrls(), "sign");
        assertEquals("1", answer.getString("retCode"));
        assertEquals("1", answer.getJSONObject("data").getString("flag"));
        File jpeg = new File(answer.getJSONObject("data").getString("imgUrl"));
        assertEquals(new File(FileUtil.SIGN_PICTURE_FOLDER), jpeg.getParentFile());
        assertTrue(jpeg.getName().endsWith(".jpeg"));
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // A JPEG file starts with the bytes FF D8.
        assertEquals(0xFF, bytes[0] & 0xFF); // JPEG start of image
        assertEquals(0xD8, bytes[1] & 0xFF);
        assertFalse(pad.isShowing());
    }

    @Test
    public void layoutInScreenPercentAndAnEmptyPadGivesFlagZeroWithoutAFile() {
        File dir = new File(activity.getFilesDir(), "signs");
        AppTest.invoke(activity, "HandWriteService", "startHandWrite",
                "{\"callback\":\"sign\",\"filepath\":\"" + dir + "\",\"layout\":{\"height\":40,\"width\":80}}");
        Dialog pad = ShadowDialog.getLatestDialog();
        // Percent sizes also divide first: a 1080 px width gives 80 * (1080/100) = 80 * 10 = 800.
        assertEquals(80 * (screen.widthPixels / 100), pad.getWindow().getAttributes().width);
        assertEquals(40 * (screen.heightPixels / 100), pad.getWindow().getAttributes().height);
        // The given folder exists as soon as the pad opens, before anything is saved.
        assertTrue(dir.isDirectory());

        AppTest.clearJs();
        pad.findViewById(R.id.tablet_ok).performClick();
        JSONObject data = answer(AppTest.jsUrls(), "sign").getJSONObject("data");
        assertEquals("0", data.getString("flag"));
        assertEquals("", data.getString("imgUrl"));
        // An empty pad writes no file into the folder.
        assertEquals(0, dir.list().length);

        // a layout without one of its sizes falls back to the default pad
        AppTest.invoke(activity, "HandWriteService", "startHandWrite", "{\"callback\":\"sign\",\"layout\":{\"width\":80}}");
        Dialog defaultPad = ShadowDialog.getLatestDialog();
        assertTrue(defaultPad != pad && defaultPad.isShowing());
        assertEquals(screen.widthPixels / 10 * 9, defaultPad.getWindow().getAttributes().width);
        assertEquals(screen.heightPixels / 10 * 5, defaultPad.getWindow().getAttributes().height);
    }

    private static void touch(View view, int action, float x, float y) {
        // The same time serves as both down time and event time, which is enough for a single
        // synthetic event.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The JSON of javascript:commAsyncCallback('<json>','callback'), unescaped as the page's engine would. */
    private static JSONObject answer(List<String> js, String callback) {
        String url = js.get(0);
        // Exactly one script must have been sent, wrapping a JSON object and ending with the
        // quoted callback name.
        assertTrue(url, js.size() == 1 && url.startsWith("javascript:commAsyncCallback('{") && url.endsWith("}','" + callback + "')"));
        return JSON.parseObject(url.substring(url.indexOf('{'), url.lastIndexOf('}') + 1).replace("\\\"", "\""));
    }
}
