/*
 * Runs MainActivity under Robolectric against a fake package manager that holds two extra apps,
 * one with a launcher activity and one without. The tests check the app list, tapping rows, saving
 * on pause, the menu items and the help page. Most tests first call launch, which polls the main
 * looper until background loading has set the list adapter, so later assertions see a filled list.
 * Rows are found by package name through the adapter's data. Whether an app is listed is read back
 * from the resource id of its add_icon drawable.
 */
package com.taltavan.autowifi3gdataswitch.san.autowifi3gdataswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Starts MainActivity as Android does, with two installed apps: one launchable, one not. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app's own package; tapping its row is expected to show a toast and leave addblock_list
     * unchanged.
     */
    static final String SELF = "com.taltavan.autowifi3gdataswitch.san.autowifi3gdataswitch";
    static final String GAME = "com.example.game";
    /**
     * Shared preferences and started services are read back through this application object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installApps() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // install returns the same manager, so the activity can be added by chaining.
        install(pm, GAME, "Game").addActivityIfNotPresent(new ComponentName(GAME, GAME + ".Start"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN and LAUNCHER filter is what makes GAME launchable; "com.example.nolaunch" gets
        // none and is expected to be missing from the list.
        pm.addIntentFilterForActivity(new ComponentName(GAME, GAME + ".Start"), launcher);
        install(pm, "com.example.nolaunch", "No launch");
    }

    /**
     * The label is set as nonLocalizedLabel, so it loads as the given text without any resources.
     */
    private static ShadowPackageManager install(ShadowPackageManager pm, String name, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        return pm;
    }

    /** Launches MainActivity and waits for the AsyncTask to hand the list view its adapter. */
    static MainActivity launch() throws InterruptedException {
        // setup drives the activity through create, start and resume, which starts the app loading
        // and the first-run steps.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls at most 500 times at 10 ms, about five seconds. The sleep lets the background
        // thread progress, and idle runs the main-thread work it posted, which is where the
        // adapter gets set.
        for (int i = 0; i < 500 && (activity.listview == null || activity.listview.getAdapter() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.listview.getAdapter());
        return activity;
    }

    private static int rowOf(ListView list, String packageName) {
        // Reads the app list from index 1 of the adapter's item 0. The index of a package there is
        // used as its row position, and -1 means the app is absent.
        ArrayList apps = ((AppInfoAdapter) list.getAdapter()).getItem(0).get(1);
        for (int i = 0; i < apps.size(); i++) {
            if (((ApplicationInfo) apps.get(i)).packageName.equals(packageName)) return i;
        }
        return -1;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row.
        return list.getAdapter().getView(position, null, list);
    }

    private static int mark(View row) {
        // getCreatedFromResId gives the drawable's source resource, which tells R.drawable.ads
        // (not listed) from R.drawable.adsblock (listed).
        return shadowOf(((ImageView) row.findViewById(R.id.add_icon)).getDrawable()).getCreatedFromResId();
    }

    private static void tap(ListView list, int position, View row) {
        // The id passed equals the position, and the call reaches the activity's item click
        // listener.
        list.performItemClick(row, position, position);
    }

    @Test
    public void firstLaunchStartsServiceSeedsListAndOpensHelp() throws Exception {
        MainActivity activity = launch();
        assertEquals(WindowChangeDetectingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Arrays.asList("addblock"), activity.addblock_list);
        // After the first launch FIRST_RUN is true, which is why later launches skip the help
        // page.
        assertTrue(app.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).getBoolean("FIRST_RUN", false));
        assertEquals(HelpMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appListShowsLaunchableAppsWithNameIconAndMark() throws Exception {
        MainActivity activity = launch();
        // The latest dialog is the loading progress dialog; it must be dismissed once the list is
        // filled.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading app info ...", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());

        ListView list = activity.listview;
        assertEquals(-1, rowOf(list, "com.example.nolaunch"));
        int game = rowOf(list, GAME);
        View row = row(list, game);
        assertEquals("Game", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.app_icon)).getDrawable());
        assertEquals(R.drawable.ads, mark(row));

        // The list is changed directly, and the next getView already shows adsblock, so the
        // adapter reads addblock_list on every bind.
        activity.addblock_list.add(GAME);
        View listed = row(list, game);
        assertEquals(R.drawable.adsblock, mark(listed));
        // a recycled row of a listed app gets the mark of the app it is bound to now
        View recycled = list.getAdapter().getView(rowOf(list, SELF), listed, list);
        assertEquals(R.drawable.ads, mark(recycled));
    }

    @Test
    public void tapAddsThenRemovesAndOwnRowChangesNothing() throws Exception {
        MainActivity activity = launch();
        ListView list = activity.listview;
        int game = rowOf(list, GAME);
        View row = row(list, game);

        // The first tap appends GAME after "addblock", and the second removes it. The same row
        // view is updated in place both times.
        tap(list, game, row);
        assertEquals(Arrays.asList("addblock", GAME), activity.addblock_list);
        assertEquals(R.drawable.adsblock, mark(row));
        assertEquals("Added " + GAME, ShadowToast.getTextOfLatestToast());

        tap(list, game, row);
        assertEquals(Arrays.asList("addblock"), activity.addblock_list);
        assertEquals(R.drawable.ads, mark(row));
        assertEquals("Removed " + GAME, ShadowToast.getTextOfLatestToast());

        int self = rowOf(list, SELF);
        // The own row only toasts, so addblock_list keeps just the seed.
        tap(list, self, row(list, self));
        assertEquals("Sharing is Caring", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("addblock"), activity.addblock_list);
    }

    @Test
    public void pauseSavesListAsJsonStartsServicesAndNextLaunchRestoresIt() throws Exception {
        // A controller is used instead of launch, so that pause can be driven by hand.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.get().addblock_list.add(GAME);
        // Drains the HelpMenu start from the first run. Clearing the services dropped the one
        // started at create, so only the services started by pause remain.
        shadowOf(first.get()).getNextStartedActivity();
        shadowOf(app).clearStartedServices();
        first.pause();
        // The list is saved as a JSON array under addblock_list_string, in insertion order.
        assertEquals("[\"addblock\",\"com.example.game\"]",
                app.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).getString("addblock_list_string", null));
        // Pause starts BackgroundService first, then WindowChangeDetectingService.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WindowChangeDetectingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        first.stop().destroy();

        MainActivity next = launch();
        assertEquals(Arrays.asList("addblock", GAME), next.addblock_list);
        // The saved FIRST_RUN flag stops the help page from opening again, and the restored list
        // marks GAME as listed.
        assertEquals(null, shadowOf(next).getNextStartedActivity());
        assertEquals(R.drawable.adsblock, mark(row(next.listview, rowOf(next.listview, GAME))));
    }

    @Test
    public void shareOpensChooserOverSendText() throws Exception {
        MainActivity activity = launch();
        // Drains the first-run HelpMenu start, so the next started activity is the chooser.
        shadowOf(activity).getNextStartedActivity();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Auto Wifi 3G Data Switch", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Must try app."));
    }

    @Test
    public void initialSetupOpensHelpAndAboutOpensAboutPage() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).getNextStartedActivity();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_initial_setup));
        assertEquals(HelpMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutMenu.class.getName(), about.getComponent().getClassName());

        // The About page is started with the intent that the menu produced; its title is the first
        // child of the layout root.
        AboutMenu page = Robolectric.buildActivity(AboutMenu.class, about).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("Auto Wifi 3G Data Switch", title.getText().toString());
    }

    @Test
    public void helpButtonOpensAccessibilitySettingsAndPageFinishesOnPause() {
        ActivityController<HelpMenu> controller = Robolectric.buildActivity(HelpMenu.class).setup();
        HelpMenu help = controller.get();
        ViewGroup content = help.findViewById(android.R.id.content);
        ViewGroup page = (ViewGroup) content.getChildAt(0);
        // The layout root's second child is the button. performClick returns true only when a
        // click listener is set, and the click must open the accessibility settings.
        assertTrue(page.getChildAt(1).performClick());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(help).getNextStartedActivity().getAction());
        // Pausing the help page finishes it.
        controller.pause();
        assertTrue(help.isFinishing());
    }
}
