/*
 * Shows the help layout and, from a button's click handler, opens the system accessibility
 * settings, where accessibility services such as the window watcher are switched on.
 */
package com.taltavan.autowifi3gdataswitch.san.autowifi3gdataswitch;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

//HELP MENU PAGE
public class HelpMenu extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_menu);
    }

    //GO TO SETTINGS
    public void gotosettingsOnClick(View v) {
        Intent intent=new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Finishing on pause closes the help screen once the user leaves it, for example after
        // jumping to settings, so coming back does not show it again.
        finish();
        super.onPause();
    }

}
