/*
 * Tests WindowChangeDetectingService by feeding it window-state-changed accessibility events and
 * checking the shadow WifiManager. The list the service reads is made by running MainActivity and
 * pausing it. So these tests rely on that save format and on the first-run seed "addblock", used
 * here as a listed package name. Connecting is expected to reset the stored state strings. The
 * tests expect wifi to switch only after connection and while a saved list exists.
 */
package com.taltavan.autowifi3gdataswitch.san.autowifi3gdataswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives WindowChangeDetectingService as Android does, with the list that MainActivity saved. */
@RunWith(RobolectricTestRunner.class)
public class WindowChangeDetectingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps the wifi state in memory, so setWifiEnabled and isWifiEnabled show the
     * service's effect directly.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    private static void window(WindowChangeDetectingService service, String packageName) {
        // The event's package name stands for the app now in front; the handler is called directly
        // instead of through the system.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    /** MainActivity's first launch seeds "addblock"; pausing saves the list. */
    private void saveListFromMainActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause();
    }

    private static WindowChangeDetectingService connected() {
        // setupService only creates the service; onServiceConnected is called by hand, as the
        // system would do after binding.
        WindowChangeDetectingService service = Robolectric.setupService(WindowChangeDetectingService.class);
        service.onServiceConnected();
        return service;
    }

    @Test
    public void declaredServiceConnectingResetsStoredState() throws Exception {
        ServiceInfo declared = app.getPackageManager().getServiceInfo(
                new ComponentName(app, WindowChangeDetectingService.class), PackageManager.GET_META_DATA);
        // The manifest must guard the service with BIND_ACCESSIBILITY_SERVICE and point its
        // meta-data at R.xml.accessibility_service.
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.permission);
        assertEquals(R.xml.accessibility_service, declared.metaData.getInt("android.accessibilityservice"));
        SharedPreferences pref = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Every key starts with a non-null value, so the reset can be seen. After connecting, each
        // key holds the string "null", not an absent value.
        pref.edit().putString("app_state", "open").putString("network_state", "on")
                .putString("network_before_state", "false").commit();
        connected();
        assertEquals("null", pref.getString("app_state", null));
        assertEquals("null", pref.getString("network_state", null));
        assertEquals("null", pref.getString("network_before_state", null));
    }

    @Test
    public void listedAppTurnsWifiOffAndLeavingItTurnsItBackOn() {
        saveListFromMainActivity();
        wifi.setWifiEnabled(true);
        WindowChangeDetectingService service = connected();
        // A launcher window first sets a foreground app that is not listed.
        window(service, "com.android.launcher");
        window(service, "addblock");
        assertFalse(wifi.isWifiEnabled());
        // A window from "com.google.android.gms" must not count as leaving the listed app.
        window(service, "com.google.android.gms");
        assertFalse(wifi.isWifiEnabled());
        window(service, "com.android.launcher");
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void wifiOffBeforeListedAppStaysOffAfterIt() {
        saveListFromMainActivity();
        // Wifi is already off before the listed app, so leaving it must not turn wifi on.
        wifi.setWifiEnabled(false);
        WindowChangeDetectingService service = connected();
        window(service, "com.android.launcher");
        window(service, "addblock");
        window(service, "com.android.launcher");
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void windowBeforeConnectionOrBeforeAnyListLeavesWifiAsItIs() {
        wifi.setWifiEnabled(true);
        WindowChangeDetectingService service = Robolectric.setupService(WindowChangeDetectingService.class);
        saveListFromMainActivity();
        // The service was created but never connected, so this window changes nothing.
        window(service, "com.android.launcher");
        assertTrue(wifi.isWifiEnabled());

        // With the saved list cleared, even "addblock" is not treated as listed after connecting.
        app.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).edit().clear().commit();
        service.onServiceConnected();
        window(service, "addblock");
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void androidCreatesAndRunsDeclaredBackgroundService() throws Exception {
        // getServiceInfo throws NameNotFoundException when the service is not declared, so the
        // test fails if the manifest lacks it.
        app.getPackageManager().getServiceInfo(new ComponentName(app, BackgroundService.class), 0);
        // Creating the service and sending it one start command must run without throwing.
        Robolectric.buildService(BackgroundService.class, new Intent(app, BackgroundService.class))
                .create().startCommand(0, 1);
    }
}
