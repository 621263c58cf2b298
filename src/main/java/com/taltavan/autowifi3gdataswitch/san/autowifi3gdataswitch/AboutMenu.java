/*
 * Shows the about page by inflating the about_menu layout when the activity is created; it keeps
 * no state.
 */
package com.taltavan.autowifi3gdataswitch.san.autowifi3gdataswitch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

//ABOUT MENU PAGE
public class AboutMenu extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_menu);
    }
}
