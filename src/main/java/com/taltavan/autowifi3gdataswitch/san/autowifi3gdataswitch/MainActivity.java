/*
 * Main screen that lists every installed app with a launch intent and lets the user toggle each
 * one in or out of a list of blocked package names. The list is seeded on the first run, otherwise
 * read back from the "PREFS_NAME" preferences as a JSON string array, and written back as JSON in
 * onPause and onDestroy, where the accessibility service reads it. A background AsyncTask builds
 * the app list and adapter; onPostExecute attaches them and installs a tap handler that edits
 * addblock_list in place, the same list the adapter reads.
 */
package com.taltavan.autowifi3gdataswitch.san.autowifi3gdataswitch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements Serializable {
    private PackageManager packageManager = null;
    private ArrayList<ApplicationInfo> applist = null;
    private AppInfoAdapter listadaptor = null;
    public ListView listview;
    public ImageView addview;
    /**
     * Mirrors the stored FIRST_RUN flag: false means the app has never been opened before.
     */
    boolean first_time_open;
    public ArrayList<String> addblock_list;
    SharedPreferences settings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        first_time_open = false;
        addblock_list = new ArrayList<>();

        // launching background service
        startService(new Intent(this, WindowChangeDetectingService.class));

        // checking for first time open
        settings = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
        // A missing key yields false, which is how a fresh install is recognised.
        first_time_open = settings.getBoolean("FIRST_RUN",false);

        if (!first_time_open) {
            // first time task
            addblock_list.add("addblock");
            settings = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The flag is stored before the help screen opens, so the help appears automatically
            // only on the first launch.
            editor.putBoolean("FIRST_RUN", true);
            editor.apply();
            Intent intent = new Intent(MainActivity.this, HelpMenu.class);
            startActivity(intent);
        }
        else {
            // Restore preferences
            String jsonString = settings.getString("addblock_list_string", null);
            Gson gson = new Gson();
            // The stored value is the Gson JSON of addblock_list written in onPause or onDestroy,
            // e.g. ["addblock","com.example.game"], parsed back into a String array.
            String[] String_array_addblock_list = gson.fromJson(jsonString, String[].class);
            addblock_list.addAll(Arrays.asList(String_array_addblock_list));

        }

        // Must be set before the task starts, because doInBackground and checkForLaunchIntent use
        // it.
        packageManager = getPackageManager();

        new GetApplicationInfo().execute();

    }
    /**
     * Saving here keeps the preferences current whenever the screen leaves the foreground, since
     * the service reads the list from storage on every window change.
     */
    protected void onPause() {
        SharedPreferences.Editor editor = settings.edit();
        Gson gson=new Gson();
        String jsonString = gson.toJson(addblock_list);
        editor.putString("addblock_list_string", jsonString);
        // commit writes synchronously, so the saved list is on disk before the activity goes on.
        editor.commit();
        startService(new Intent(this, BackgroundService.class));
        startService(new Intent(this, WindowChangeDetectingService.class));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Same save as onPause, repeated so the latest edits are stored when the activity is
        // destroyed.
        SharedPreferences.Editor editor = settings.edit();
        Gson gson=new Gson();
        String jsonString = gson.toJson(addblock_list);
        editor.putString("addblock_list_string", jsonString);
        editor.commit();
        startService(new Intent(this, BackgroundService.class));
        startService(new Intent(this, WindowChangeDetectingService.class));
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // True for the three menu items handled here; anything else takes the superclass result.
        boolean is_ok;

        switch (item.getItemId()) {
            case R.id.menu_share:
                // Any exception while building or starting the share chooser is swallowed, and the
                // item still counts as handled.
                try {
                    Intent i = new Intent(
                            Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(
                            Intent.EXTRA_SUBJECT,
                            "Auto Wifi 3G Data Switch");
                    String sAux = "\nAuto Wifi 3G Data Switch\n"
                            + "Must try app.Very useful in saving your data and avoid annoying ads."+"Try our other apps too.\n\n";
                    sAux = sAux
                            + "https://play.google.com/store/search?q=example%20apps&hl=en"+" \n\n";
                    i.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(
                            i, "choose one"));
                } catch (Exception e) {
                    // no application available for sharing
                }
                is_ok=true;
                break;
            case R.id.menu_initial_setup:

                Intent intent_help = new Intent(MainActivity.this, HelpMenu.class);
                startActivity(intent_help);

                is_ok=true;
                break;

            case R.id.menu_about:
                Intent intent_about = new Intent(MainActivity.this, AboutMenu.class);
                startActivity(intent_about);
                is_ok=true;
                break;

            default:
                is_ok=super.onOptionsItemSelected(item);

        }


        return is_ok;

    }



    /**
     * Keeps only apps that have a launch intent, i.e. ones the user can open; an exception for one
     * package is printed and that app skipped, so the rest are still checked.
     */
    private ArrayList<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : list) {
            try {
                if (null != packageManager.getLaunchIntentForPackage(info.packageName)) {
                    applist.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return applist;
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground builds the list and
     * adapter on a worker thread, and onPostExecute attaches the adapter and dismisses the dialog
     * on the UI thread.
     */
    private class GetApplicationInfo extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progress = null;

        @Override
        protected Void doInBackground(Void... params) {
            applist = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
            // Hash map to send apppinfo and arraylist to list adapter
            HashMap<Integer, ArrayList> appData = new HashMap<>();
            // Keys 1 and 2 must match the ones the AppInfoAdapter constructor reads; the blocked
            // list is passed by reference, not copied.
            appData.put(1, applist);
            appData.put(2, addblock_list);


            listadaptor = new AppInfoAdapter(MainActivity.this, R.layout.row_list, appData);
            listadaptor.setNotifyOnChange(true);
            listview = (ListView) findViewById(R.id.list);

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            listview.setAdapter(listadaptor);
            // progress was created in onPreExecute, which always runs before this method.
            progress.dismiss();
            listview.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                            // v is the tapped row, so only that row's icon changes immediately.
                            addview = (ImageView) v.findViewById(R.id.add_icon);

                            // position indexes the same applist that backs the adapter rows, so
                            // the tapped row and the app match.
                            ApplicationInfo app = applist.get(position);

                            // this app itself can't be added to the list, it only shows a message

                            if (app.packageName.equals("com.taltavan.autowifi3gdataswitch.san.autowifi3gdataswitch")) {
                                Toast.makeText(MainActivity.this, "Sharing is Caring", Toast.LENGTH_LONG).show();

                            } else if (addblock_list.contains(app.packageName)) {
                                    // Toggle off: the normal icon is shown and the package leaves
                                    // the shared list; the change reaches storage only on the next
                                    // onPause or onDestroy.
                                    addview.setImageResource(R.drawable.ads);
                                    addblock_list.remove(app.packageName);
                                    Toast.makeText(MainActivity.this,"Removed " + app.packageName, Toast.LENGTH_SHORT).show();
                                } else {
                                    // Toggle on: the blocked icon is shown and the package is
                                    // appended to the list the service will read after the next
                                    // save.
                                    addview.setImageResource(R.drawable.adsblock);
                                    addblock_list.add(app.packageName);
                                    Toast.makeText(MainActivity.this,"Added " + app.packageName, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                super.onPostExecute(result);

    }

    @Override
    protected void onPreExecute() {
        // The dialog has no title and is not cancellable by this call's form, so it stays up until
        // onPostExecute dismisses it.
        progress = ProgressDialog.show(MainActivity.this, null,
                "Loading app info ...");
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }


}
}
