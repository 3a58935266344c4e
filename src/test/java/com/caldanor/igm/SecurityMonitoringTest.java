/*
 * Drives the SecurityMonitoring plugin's show call through the core activity and follows where it
 * leads. With devices listed, the started intent names RealVideoActivity and carries the whole
 * param as its params extra. That intent then builds the video screen, whose list view must show
 * one row per device. An empty deviceList must start no activity.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.caldanor.igm.support.AppTest;
import com.caldanor.igm.webcam.RealVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SecurityMonitoring.show opens the video-surveillance screen with the page's device list. */
@RunWith(RobolectricTestRunner.class)
public class SecurityMonitoringTest {

    @Test
    public void showOpensTheSurveillanceScreenWithTheListedDevices() {
        IgmCoreActivity core = AppTest.startCore();
        // The keys are unquoted and the strings single-quoted, which fastjson's parser accepts, so
        // the params extra is compared below as parsed objects rather than as text.
        String param = "{deviceList:[{name:'东门',channel:1},{name:'仓库',channel:2}],userId:'u1'}";
        AppTest.invoke(core, "SecurityMonitoring", "show", param);

        Intent intent = shadowOf(core).getNextStartedActivity();
        assertEquals("com.caldanor.igm.webcam.RealVideoActivity", intent.getComponent().getClassName());
        assertEquals(JSON.parseObject(param), JSON.parseObject(intent.getStringExtra("params")));
        Activity video = Robolectric.buildActivity(RealVideoActivity.class, intent).setup().get();
        // The predicate accepts any ListView, so whichever one AppTest.find returns from the decor
        // view is checked.
        ListView devices = AppTest.find(video.getWindow().getDecorView(), ListView.class, v -> true);
        assertEquals(2, devices.getCount());
        // Position 1 holds the second listed device, so the list keeps the order of the param.
        assertTrue(String.valueOf(devices.getItemAtPosition(1)).contains("仓库"));
    }

    @Test
    public void anEmptyDeviceListOpensNothing() {
        IgmCoreActivity core = AppTest.startCore();
        AppTest.invoke(core, "SecurityMonitoring", "show", "{deviceList:[]}");
        assertNull(shadowOf(core).getNextStartedActivity());
    }
}
