/*
 * Supplies one list row per launchable app from a shared map, where key 1 holds the
 * ApplicationInfo entries and key 2 the package names marked for blocking. getView reuses or
 * inflates a row, fills in the app label and icon through the PackageManager, and picks the add
 * icon by whether that package is in the blocked list. The blocked list is the same ArrayList
 * object the activity edits on taps, so rows redrawn later show the current state.
 */
package com.taltavan.autowifi3gdataswitch.san.autowifi3gdataswitch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AppInfoAdapter extends ArrayAdapter<HashMap<Integer, ArrayList>> {
    private Context context;
    private ArrayList<ApplicationInfo> appsList = null;
    private ArrayList<String> addblock_list;
    private HashMap<Integer, ArrayList> appData;
    private PackageManager packageManager;
    /**
     * Holds the add icon of whichever row was bound last; every getView call overwrites it.
     */
    public ImageView addview;

    public AppInfoAdapter(Context context, int textViewResourceId,
                          HashMap<Integer, ArrayList> appData) {
        super(context, textViewResourceId);

        this.context = context;
        this.appData = appData;
        packageManager = context.getPackageManager();
        // key 1: installed apps, key 2: blocked package names
        appsList = appData.get(1);
        addblock_list=appData.get(2);
    }


    @Override
    public int getCount() {
        // Row count comes from the key 1 list only, so a map without that key gives an empty list.
        return ((null != appsList) ? appsList.size() : 0);
    }

    @Override
    public HashMap<Integer, ArrayList> getItem(int position) {
        return appData;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A null convertView means no recycled row is available, so a new row is inflated;
        // otherwise the old row's views are refilled.
        if (null == view) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.row_list, null);
        }
        final ApplicationInfo data = appsList.get(position);
        if (null != data) {

            TextView appName = (TextView) view.findViewById(R.id.app_name);
            ImageView iconview = (ImageView) view.findViewById(R.id.app_icon);
            addview = (ImageView) view.findViewById(R.id.add_icon);

            appName.setText(data.loadLabel(packageManager));
            iconview.setImageDrawable(data.loadIcon(packageManager));

            // contains compares with String equals, so only an exact package name match shows the
            // blocked icon.
            if (addblock_list.contains(data.packageName)) {
                addview.setImageResource(R.drawable.adsblock);


            } else addview.setImageResource(R.drawable.ads);

        }
        return view;
    }


}
