/*
 * Checks which system settings screen PermissionSettingPlugin starts for each call, using
 * Robolectric's package manager to control which screens exist. screen registers an activity and
 * intent filter so an intent can resolve. turnTo invokes a plugin method and takes the next
 * activity the core started, or null when none was started. Unless a test sets the manufacturer,
 * the plugin takes its default-maker path.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;

import com.caldanor.igm.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

/** PermissionSettingPlugin opens the maker's settings screens (DefaultDevice for unknown makers). */
@RunWith(RobolectricTestRunner.class)
public class PermissionSettingTest {

    private IgmCoreActivity core;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        core = AppTest.startCore();
        // The shadow is kept so each test can register only the screens it needs.
        pm = shadowOf(core.getPackageManager());
    }

    /** Installs a settings screen answering action (for package: URIs when withPackageUri). */
    private void screen(String pkg, String cls, String action, boolean withPackageUri) {
        ComponentName component = new ComponentName(pkg, cls);
        // IfNotPresent lets several screens of the same settings package be added without
        // clashing.
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The package scheme lets the filter match intents whose data is a package: URI, such as
        // the app details screen.
        if (withPackageUri) filter.addDataScheme("package");
        pm.addIntentFilterForActivity(component, filter);
    }

    private Intent turnTo(String method) {
        AppTest.invoke(core, "PermissionSettingPlugin", method, "{}");
        // getNextStartedActivity removes the intent it returns, so each turnTo sees only what its
        // own call started.
        return shadowOf(core).getNextStartedActivity();
    }

    @Test
    public void otherMakerOpensTheAppNotificationSettings() {
        screen("com.android.settings", "com.android.settings.AppNotificationSettings", Settings.ACTION_APP_NOTIFICATION_SETTINGS, false);
        // The details screen is also installed, so the plugin's preference for notification
        // settings over details is what gets tested.
        screen("com.android.settings", "com.android.settings.InstalledAppDetails", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true);
        Intent opened = turnTo("turnToNotification");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(core.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void otherMakerFallsBackToAppDetailsAndAlwaysOffersOverlay() {
        // With no matching screen installed nothing is started, so the plugin only starts an
        // intent that resolves.
        assertNull(turnTo("turnToBackgroundRun"));
        screen("com.android.settings", "com.android.settings.InstalledAppDetails", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true);
        Intent opened = turnTo("turnToBackgroundRun");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + core.getPackageName(), opened.getDataString());

        // No overlay screen is installed, yet the overlay permission intent is still started.
        opened = turnTo("turnToFloatWindow");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:" + core.getPackageName(), opened.getDataString());
    }

    @Test
    public void xiaomiOpensTheMiuiAutoStartManager() {
        // The manufacturer steers the plugin into its Xiaomi branch.
        ShadowBuild.setManufacturer("Xiaomi");
        // the explicit intent carries a package: URI, which Robolectric matches against a filter
        screen("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity", Intent.ACTION_VIEW, true);
        Intent opened = turnTo("turnToAutoStart");
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", opened.getComponent().getClassName());
        // The app's package name travels in the extra_pkgname extra.
        assertEquals(core.getPackageName(), opened.getStringExtra("extra_pkgname"));
    }

    @Test
    public void exemptAppPassesTheBatteryCheckWithoutAsking() {
        // Marks the app as already ignoring battery optimisations.
        shadowOf(core.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(core.getPackageName(), true);
        assertEquals("true", AppTest.invoke(core, "PermissionSettingPlugin", "checkForBatteryOptimizations", "{}"));
        // An exempt app gets true back and no screen asking the user.
        assertNull(shadowOf(core).getNextStartedActivity());
    }
}
