/*
 * Accessibility service that reacts to foreground window changes by toggling Wi-Fi. When the new
 * window's package is in the blocked list saved by the main screen, it turns Wi-Fi off and records
 * that a blocked app is open; when a non-blocked app appears afterwards, it turns Wi-Fi back on
 * only if it was on before the blocked app opened. The state lives in the "MyPref" preferences
 * under app_state, network_state and network_before_state; onServiceConnected resets them and sets
 * pref and editor, which onAccessibilityEvent needs before it can read or write.
 */
package com.taltavan.autowifi3gdataswitch.san.autowifi3gdataswitch;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

public class WindowChangeDetectingService extends AccessibilityService {
    String packagename;
    ArrayList<String> addblock_list_service;
    /**
     * app is "open" while a blocked app was last in front and "close" after restoring; network is
     * "on" or "off"; network_before is "false" right after this service turned Wi-Fi off.
     */
    String app,network,network_before;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            packagename = event.getPackageName().toString();
            // A fresh list per event means each check uses the most recently saved blocked list.
            addblock_list_service = new ArrayList<>();

            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

            try {
                // Windows from these two packages are ignored and leave the stored state
                // untouched.
                if (!(packagename.equals("com.wifionoff.san.wifionoff") | packagename.equals("com.google.android.gms"))) {
                    // Restore preferences
                    SharedPreferences settings_service = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
                    // Reads the JSON list MainActivity writes to "PREFS_NAME", a separate file
                    // from the "MyPref" state.
                    String jsonString = settings_service.getString("addblock_list_string", null);
                    Gson gson = new Gson();
                    String[] String_array_addblock_list = gson.fromJson(jsonString, String[].class);
                    addblock_list_service.addAll(Arrays.asList(String_array_addblock_list));

                    if (addblock_list_service.contains(packagename))
                    {
                    // network_before "false" marks that Wi-Fi is off because of this service, so
                    // the next non-blocked window must not record it as the user's setting.
                    wifiManager.setWifiEnabled(false);
                        app="open";
                        network_before="false";
                        editor.putString("app_state", app);
                        editor.putString("network_before_state", network_before);
                        editor.commit();
                    }
                    else {
                        app = pref.getString("app_state", null);
                        network_before = pref.getString("network_before_state",null);
                        // First non-blocked window after a blocked one: Wi-Fi is off only because
                        // of the block, so nothing is recorded and the flag flips to "true".
                        // Example: Wi-Fi on, open a blocked app (off, "false"), then the home
                        // screen: network_state keeps "on" from earlier.
                        if(network_before.equals("false")){
                            network_before="true";
                            editor.putString("network_before_state",network_before);
                            editor.commit();
                        } else {
                            // Otherwise the current Wi-Fi state is snapshotted as network_state,
                            // the value the next restore will use.
                            if (wifiManager.isWifiEnabled()) {
                                network="on";
                            } else {
                                network="off";
                            }
                            editor.putString("network_state",network);
                            editor.commit();
                        }

                        // a blocked app was left: restore wifi if it was on before
                        while (app.equals("open")){
                            // Setting app to "close" first makes the loop body run at most once
                            // per event.
                            app="close";
                            network = pref.getString("network_state",null);
                            // Wi-Fi is turned back on only if the snapshot taken before the
                            // blocked app opened was "on"; if it was "off" it stays off.
                            if(network.equals("on")){
                                wifiManager.setWifiEnabled(true);
                            }
                            editor.putString("app_state", app);
                            editor.commit();
                        }

                    }
                }
            } catch (Throwable t) {
                // Any error during the event is logged and the event dropped, so the service keeps
                // running for later events.
                Log.i("TAG", "Throwable caught: "
                        + t.getMessage(), t);
            }

        }
    }



    @Override
    public void onInterrupt() {

    }

    /**
     * Subscribes to window state changes only, with generic feedback; the extra flag exists only
     * from Jelly Bean on, hence the version check.
     */
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.i("connected=", "true");

        AccessibilityServiceInfo config = new AccessibilityServiceInfo();

        config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            config.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;


        setServiceInfo(config);

        // The strings "null", not null values, are stored so the equals calls in
        // onAccessibilityEvent have something to compare; "null" differs from "false" and "open",
        // so the first non-blocked window records Wi-Fi and restores nothing.
        network_before="null";
        app = "null";
        network = "null";

        pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        editor = pref.edit();
        editor.putString("app_state",app);
        editor.putString("network_state",network);
        editor.putString("network_before_state",network_before);
        editor.commit();

    }
}
