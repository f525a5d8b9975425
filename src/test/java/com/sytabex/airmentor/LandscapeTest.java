/*
 * Robolectric tests for the landscape home screen, the auto-play drawer option, the site-history
 * charts and the landscape chart page. Helpers seed the "GLOBAL" and "DEVICE_<mac>" preferences,
 * register GATT-connected devices with the shadow BluetoothManager and persist readings through
 * AirPlanDatabaseHelper, all before any activity or fragment is built. Each test then advances the
 * main looper's clock with idleFor to fire timed steps such as slides, video holds and retries,
 * and inspects pager positions, view visibility, started intents and recorded broadcasts.
 * freshDatabase clears the cached helper before each test, and tearDown puts back every static the
 * tests change, so no test sees state left by another.
 */
package com.sytabex.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.ui.AirPlanPagerAdapter;
import com.sytabex.airmentor.ui.VerticalViewPager;
import com.sytabex.airmentor.util.ImageLoader;
import com.sytabex.airmentor.util.Messages;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StubServer;

/** J10 landscape kiosk, J9 auto-play, J25 site history charts. */
@RunWith(RobolectricTestRunner.class)
public class LandscapeTest {
    /**
     * Fixed addresses serve as suffixes of the per-device preference files, as Bluetooth device
     * addresses and as the labels the site-history chart is expected to draw.
     */
    private static final String KITCHEN = "C0:FF:EE:00:00:01";
    private static final String BEDROOM = "C0:FF:EE:00:00:02";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() {
        // Clearing the static helper field means the next database call cannot reuse a helper
        // cached by an earlier test, so each test reads only the rows it stored itself.
        ReflectionHelpers.setStaticField(AirPlanDatabaseHelper.class, "mAirPlanDatabase", null);
    }

    @After
    public void tearDown() {
        // Static fields outlive a single test, so every static a test may set is reset here,
        // whether or not that test set it.
        Utils.applicationPath = null;
        Utils.applicationDebug = false;
        HomeActivity.AUTO_RUNNABLE = false;
        Utils.unloadResource();
    }

    @Test
    public void turningHomeToLandscapeShowsEachConnectedSensorAndSlidesEvery10s() throws Exception {
        StubServer.start();
        // OOBE marks setup as done, and BleAddresses lists the two sensors the home screen pages
        // through.
        global().edit().putBoolean("OOBE", true)
                .putStringSet("BleAddresses", new HashSet<String>(Arrays.asList(KITCHEN, BEDROOM))).commit();
        connected(KITCHEN, "Kitchen", "SKU1");
        connected(BEDROOM, "Bedroom", "SKU2");
        // Readings stamped 600000 ms, ten minutes, before now; store derives PM10 as PM2.5 + 5,
        // giving 40 for the kitchen and 13 for the bedroom.
        store(KITCHEN, Utils.datetimeFormat.format(new Date(System.currentTimeMillis() - 600000)), 35);
        store(BEDROOM, Utils.datetimeFormat.format(new Date(System.currentTimeMillis() - 600000)), 8);

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Switching to landscape and delivering the change is expected to make HomeActivity finish
        // itself and start HomeActivityLandscape.
        RuntimeEnvironment.setQualifiers("+land");
        home.configurationChange(app.getResources().getConfiguration());
        assertTrue(home.get().isFinishing());
        // started skips any other activities launched on the way and returns the landscape intent,
        // whose extras are carried into the next build.
        Intent next = started(HomeActivityLandscape.class);

        HomeActivityLandscape land = Robolectric.buildActivity(HomeActivityLandscape.class, next).setup().get();
        // Pages are checked only once the app has broadcast SYNC_KNOWLEDGE_FROM_SERVER, waiting at
        // most 20 s.
        Wait.until(() -> sent(Messages.SYNC_KNOWLEDGE_FROM_SERVER), 20000);   // air events from the server
        VerticalViewPager pager = (VerticalViewPager) land.findViewById(R.id.home_pager_landscape);
        TextView title = (TextView) land.findViewById(R.id.home_landscape_app_name);
        // Twelve pages expected for two connected sensors; the device-connection test below
        // expects 1 page with none and 7 with one.
        assertEquals(7 + 5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        View page = ((AirPlanPagerAdapter) pager.getAdapter()).getCurrentView();
        List<String> grid = texts(page.findViewById(R.id.airplan_condition_container));
        // Which sensor comes first is not fixed, so the shown title picks the expected PM10:
        // Kitchen 35 + 5 = 40, otherwise Bedroom 8 + 5 = 13.
        assertTrue(grid.toString(), grid.contains(title.getText().equals("Kitchen") ? "40" : "13"));   // PM10

        Set<String> titles = new HashSet<String>();
        titles.add(title.getText().toString());
        // Ten seconds on the looper's clock should fire exactly one slide step; settle lets the
        // resulting work finish before the index is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Wait.settle(1500);
        assertEquals(1, pager.getCurrentItem());
        page = ((AirPlanPagerAdapter) pager.getAdapter()).getCurrentView();
        // The second page is expected to show its status text and a non-empty recommendation
        // title.
        assertEquals(View.VISIBLE, page.findViewById(R.id.status_description).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.airplan_chart_recommend).getVisibility());
        assertTrue(((TextView) page.findViewById(R.id.airplan_chart_recommend_title)).length() > 0);
        // Eleven more 10 s steps from page 1 reach 1 + 11 = 12, which wraps to page 0 on the
        // 12-page pager, so every page, and both sensor titles, is passed on the way.
        for (int i = 0; i < 11; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            titles.add(title.getText().toString());
        }
        assertEquals(0, pager.getCurrentItem());
        assertEquals(new HashSet<String>(Arrays.asList("Kitchen", "Bedroom")), titles);
    }

    @Test
    public void theVideoOnTheFirstPageHoldsTheSlideShowUntilItEnds() throws Exception {
        // One kitchen sensor and an empty AirMentor.mp4 under Utils.applicationPath, already in
        // landscape.
        File movie = kitchenWithVideo();
        // An empty macAddress extra, as the device-connection test below also uses.
        HomeActivityLandscape land = Robolectric.buildActivity(HomeActivityLandscape.class,
                new Intent().putExtra("macAddress", "")).setup().get();
        VerticalViewPager pager = (VerticalViewPager) land.findViewById(R.id.home_pager_landscape);
        Wait.settle(1000);
        // Two seconds on the clock give the first page time to start its video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VideoView video = (VideoView) ((AirPlanPagerAdapter) pager.getAdapter()).getCurrentView().findViewById(R.id.airplan_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        ShadowVideoView player = shadowOf(video);
        // The video view must point at the file kitchenWithVideo created.
        assertEquals(Uri.fromFile(movie).toString(), player.getVideoURIString());

        // the device's media player, ready with a one-minute film
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(movie)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Calling the prepared listener by hand with a player for the one-minute film starts
        // playback without a real decoder.
        player.getOnPreparedListener().onPrepared(MediaPlayer.create(app, Uri.fromFile(movie)));
        // Thirty seconds is three slide intervals, yet the pager must stay on page 0 while the
        // film plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, pager.getCurrentItem());
        // Completion is signalled directly; within the next 5 s the show must move to page 1 and
        // hide the video.
        player.getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void turningLandscapeBackToPortraitReturnsToHome() throws Exception {
        StubServer.start();
        // OOBE is set so the home screen that gets started is the regular one.
        global().edit().putBoolean("OOBE", true).commit();
        RuntimeEnvironment.setQualifiers("+land");
        Intent intent = new Intent(app, HomeActivityLandscape.class).putExtra("macAddress", "");

        // turned while shown
        ActivityController<HomeActivityLandscape> shown = Robolectric.buildActivity(HomeActivityLandscape.class, intent).setup();
        // Turning to portrait while the landscape screen is in front must start HomeActivity and
        // finish the landscape screen.
        RuntimeEnvironment.setQualifiers("+port");
        shown.configurationChange(app.getResources().getConfiguration());
        started(HomeActivity.class);
        assertTrue(shown.get().isFinishing());
        // Driven to destroyed so this instance does not outlive the first case.
        shown.pause().stop().destroy();

        // turned while another screen was in front, then back to it
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<HomeActivityLandscape> away = Robolectric.buildActivity(HomeActivityLandscape.class, intent).setup();
        // Stopped first, as when another screen covers it; the rotation happens while it is not
        // shown.
        away.pause().stop();
        RuntimeEnvironment.setQualifiers("+port");
        // Only on coming back does it start HomeActivity, and the flag test expects
        // FLAG_ACTIVITY_REORDER_TO_FRONT so an existing home instance is brought forward.
        away.restart().start().resume();
        Intent home = started(HomeActivity.class);
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        away.pause().stop().destroy();
    }

    @Test
    public void autoPlayFromTheDrawerStepsThroughThePages() throws Exception {
        StubServer.start();
        global().edit().putBoolean("OOBE", true).commit();
        Utils.applicationPath = Environment.getExternalStorageDirectory();   // as AirPlanService sets it
        // The debug marker file is expected to add the "Others" group, the drawer group the
        // AutoPlay row sits in.
        new File(Utils.applicationPath, "AirMentor.debug").createNewFile();  // shows the "Others" group
        File pictures = new File(Utils.applicationPath, "AirMentorPicDemo");   // the slideshow's pictures
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "1.png"))) {
            // A single 40 × 30 PNG written with full quality gives the slideshow one picture to
            // show.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.lsv_drawer_menu);
        // Turning auto-play on from the drawer must also store AutoPlay = true in the global
        // preferences.
        toggleAutoPlay(drawer);
        assertTrue(global().getBoolean("AutoPlay", false));

        VerticalViewPager pager = (VerticalViewPager) home.findViewById(R.id.home_pager);
        // Up to 200 rounds of 5 s, so up to 1000 s of looper time, for the randomly picked steps
        // to leave page 0.
        for (int i = 0; i < 200 && pager.getCurrentItem() == 0; i++) {   // each step is picked at random
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Wait.settle(50);
        }
        assertTrue(pager.getCurrentItem() > 0);

        // turned off while the slideshow covers the dashboard: the dashboard comes back
        app.sendBroadcast(new Intent("com.sytabex.planair.picDemo"));   // the step the auto player picks at random
        shadowOf(Looper.getMainLooper()).idle();
        View slides = home.findViewById(R.id.layout_pic_demo);
        assertEquals(View.VISIBLE, slides.getVisibility());
        toggleAutoPlay(drawer);
        assertFalse(global().getBoolean("AutoPlay", true));
        // After auto-play is turned off, within 5 s the slides must hide and the general dashboard
        // layout show again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, slides.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_general).getVisibility());
    }

    /**
     * Clicks every drawer row that is an AirPlanMenu with command "AutoPlay"; the instanceof check
     * skips rows of other types. With no such row nothing is clicked and the caller's preference
     * assertion fails; with two, auto-play would be toggled twice.
     */
    private static void toggleAutoPlay(ListView drawer) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object row = drawer.getAdapter().getItem(i);
            if (row instanceof HomeActivity.AirPlanMenu && "AutoPlay".equals(((HomeActivity.AirPlanMenu) row).command)) {
                shadowOf(drawer).performItemClick(i);
            }
        }
    }

    @Test
    public void siteHistoryDrawsOneDatedLinePerSensor() throws Exception {
        // Two kitchen readings on 1 May and one bedroom reading on 2 May, so the bedroom's is the
        // newest.
        store(KITCHEN, "2016-05-01 08:00:00", 12);
        store(KITCHEN, "2016-05-01 09:30:00", 20);
        store(BEDROOM, "2016-05-02 10:00:00", 31);
        // Both SiteHistoryFragment and SiteHistoryFragement must pass the same checks.
        for (Fragment fragment : new Fragment[] { new SiteHistoryFragment(), new SiteHistoryFragement() }) {
            Bundle args = new Bundle();
            args.putInt("datatype", SiteHistoryFragment.TYPE_PM25);
            fragment.setArguments(args);
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            // Running pending transactions now makes getView non-null on the next line.
            host.getSupportFragmentManager().executePendingTransactions();
            final FrameLayout frame = (FrameLayout) fragment.getView().findViewById(R.id.text_aqx_history_chart);
            // The chart view is added to the frame later, so the test waits up to 10 s for it.
            Wait.until(() -> frame.getChildCount() > 0, 10000);

            View chart = frame.getChildAt(0);
            // An explicit 1600 × 900 layout gives the chart a size, without which drawing may emit
            // no text.
            chart.layout(0, 0, 1600, 900);
            final List<String> drawn = new ArrayList<String>();
            // A canvas that records every string passed to this drawText overload; text drawn
            // through other overloads is not recorded.
            chart.draw(new Canvas() {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    drawn.add(text);
                }
            });
            // The failure message names the fragment class and everything it drew, to tell the two
            // classes apart.
            String name = fragment.getClass().getSimpleName() + " drew " + drawn;
            assertTrue(name, drawn.contains(KITCHEN) && drawn.contains(BEDROOM));
            assertTrue(name, drawn.contains("2016-05-02 10:00:00"));   // the last label is the newest reading
        }
    }

    @Test
    public void siteHistoryKeepsOneChartWhenShownAgain() throws Exception {
        store(KITCHEN, "2016-05-01 08:00:00", 12);
        for (Fragment fragment : new Fragment[] { new SiteHistoryFragment(), new SiteHistoryFragement() }) {
            Bundle args = new Bundle();
            args.putInt("datatype", SiteHistoryFragment.TYPE_PM25);
            fragment.setArguments(args);
            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            host.get().getSupportFragmentManager().executePendingTransactions();
            final FrameLayout frame = (FrameLayout) fragment.getView().findViewById(R.id.text_aqx_history_chart);
            Wait.until(() -> frame.getChildCount() > 0, 10000);
            // Pausing and resuming the host stands for the screen being shown again; the frame
            // must still hold one chart, not two.
            host.pause().resume();
            Wait.settle(1500);
            assertEquals(fragment.getClass().getSimpleName(), 1, frame.getChildCount());
        }
    }

    @Test
    public void landscapeChartPageTakesTheNewUnitsColorsAndDropsALateReading() throws Exception {
        store(KITCHEN, Utils.datetimeFormat.format(new Date(System.currentTimeMillis() - 600000)), 35);
        AirPlanChartFragmentLandscape page = chartPage(KITCHEN, AirPlanChartFragment.TYPE_TEMPARATURE);
        ActivityController<FragmentActivity> host = host(page);
        Wait.settle(1500);
        // With TemperaturUnit false the test expects Fahrenheit thresholds, as the expected list
        // below shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TemperaturUnit", false).commit();
        // Resuming the host makes the page read the preference again.
        host.pause().resume();
        List<Float> expected = new ArrayList<Float>();
        // Each threshold key is converted from Celsius, rounded to a whole degree, and sorted: a
        // converted 77.4 becomes 77, then 77.0 as a float.
        for (int key : Utils.getTemperatureStandard(app).keySet()) {
            expected.add((float) Math.round(Utils.temperatureC2F(key)));
        }
        Collections.sort(expected);
        List<Float> colors = new ArrayList<Float>();
        // The chart keeps its colour steps in a private mValueColor list; each entry's value field
        // is read by reflection and compared in order.
        for (Object bar : (List<?>) ReflectionHelpers.getField(page.getView().findViewById(R.id.airplan_chart), "mValueColor")) {
            colors.add((Float) ReflectionHelpers.getField(bar, "value"));
        }
        assertEquals(expected, colors);

        // the reading comes back after the page has left its screen
        AirPlanChartFragmentLandscape late = chartPage(KITCHEN, AirPlanChartFragment.TYPE_PM25);
        FragmentActivity screen = host(late).get();
        // After 300 ms on the clock the page's first data read is under way but not finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));   // the page's first read starts
        // Removing the page before that read returns leaves a reading that arrives with no screen
        // behind it.
        screen.getSupportFragmentManager().beginTransaction().remove(late).commit();
        screen.getSupportFragmentManager().executePendingTransactions();
        Wait.settle(1500);
        // Getting here without an exception, with the page detached, is the check that the late
        // reading was dropped.
        assertTrue(late.getActivity() == null);
    }

    @Test
    public void aDeviceConnectingGivesThePagesItsAddress() throws Exception {
        StubServer.start();
        global().edit().putBoolean("OOBE", true)
                .putStringSet("BleAddresses", new HashSet<String>(Arrays.asList(KITCHEN))).commit();
        // The device has a name and SKU but is not yet connected, so only one page is expected.
        app.getSharedPreferences("DEVICE_" + KITCHEN, Context.MODE_MULTI_PROCESS).edit()
                .putString("name", "Kitchen").putString("SKU", "SKU1").commit();
        RuntimeEnvironment.setQualifiers("+land");
        HomeActivityLandscape land = Robolectric.buildActivity(HomeActivityLandscape.class,
                new Intent().putExtra("macAddress", "")).setup().get();
        VerticalViewPager pager = (VerticalViewPager) land.findViewById(R.id.home_pager_landscape);
        Wait.settle(500);
        assertEquals(1, pager.getAdapter().getCount());
        // Registering the GATT connection and sending the connection broadcast must grow the pager
        // to 7 pages.
        connected(KITCHEN, "Kitchen", "SKU1");
        land.sendBroadcast(new Intent("com.sytabex.planair.device.connection"));
        Wait.settle(500);
        assertEquals(7, pager.getAdapter().getCount());
        Fragment first = ((HomeActivityLandscape.AirPlanPagerHomeAdapter) pager.getAdapter()).getCurrentFragment();
        assertTrue(first.getArguments() != null);
        // The first page's fragment must carry the kitchen address in its arguments.
        assertEquals(KITCHEN, first.getArguments().getString("macAddress"));
    }

    @Test
    public void leavingBeforeTheVideoStartsHoldsItUntilTheScreenIsBack() throws Exception {
        kitchenWithVideo();
        ActivityController<HomeActivityLandscape> land = Robolectric.buildActivity(HomeActivityLandscape.class,
                new Intent().putExtra("macAddress", "")).setup();
        VerticalViewPager pager = (VerticalViewPager) land.get().findViewById(R.id.home_pager_landscape);
        Wait.settle(1000);
        VideoView video = (VideoView) ((AirPlanPagerAdapter) pager.getAdapter()).getCurrentView().findViewById(R.id.airplan_video);
        // The screen is stopped before the video had time to start.
        land.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // While stopped, 3 s pass and the video must still not be visible.
        assertFalse(video.getVisibility() == View.VISIBLE);
        land.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Once the screen is back, the held video must become visible.
        assertEquals(View.VISIBLE, video.getVisibility());
    }

    /** The kitchen sensor set up and connected with a fresh reading, the film in place, landscape. */
    private File kitchenWithVideo() throws Exception {
        StubServer.start();
        global().edit().putBoolean("OOBE", true)
                .putStringSet("BleAddresses", new HashSet<String>(Arrays.asList(KITCHEN))).commit();
        connected(KITCHEN, "Kitchen", "SKU1");
        // Stamped with the current time, so the reading counts as fresh.
        store(KITCHEN, Utils.datetimeFormat.format(new Date()), 35);
        Utils.applicationPath = Environment.getExternalStorageDirectory();   // as AirPlanService sets it
        File movie = new File(Utils.applicationPath, "AirMentor.mp4");
        // An empty file is enough, since the tests only check the URI and drive the player's
        // listeners by hand.
        movie.createNewFile();
        RuntimeEnvironment.setQualifiers("+land");
        return movie;
    }

    private AirPlanChartFragmentLandscape chartPage(String mac, int datatype) {
        AirPlanChartFragmentLandscape page = new AirPlanChartFragmentLandscape();
        Bundle args = new Bundle();
        args.putString("macAddress", mac);
        args.putInt("datatype", datatype);
        page.setArguments(args);
        // The landscape page is given its own ImageLoader before it is attached.
        page.setImageLoader(new ImageLoader());
        return page;
    }

    private ActivityController<FragmentActivity> host(Fragment page) {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Added to the activity's content view, and pending transactions run, so the page's view
        // exists when this returns.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        host.get().getSupportFragmentManager().executePendingTransactions();
        return host;
    }

    private SharedPreferences global() {
        // MODE_MULTI_PROCESS so reads reload the file other processes may have written.
        return app.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
    }

    private void connected(String mac, String name, String sku) {
        app.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS).edit()
                .putString("name", name).putString("SKU", sku).commit();
        // Registers the device as GATT-connected with the shadow Bluetooth manager;
        // getRemoteDevice needs a well-formed address such as those above.
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                manager.getAdapter().getRemoteDevice(mac));
    }

    /** One reading as the service stores it: every value set, PM2.5 given. */
    private void store(String mac, String localTime, int pm25) {
        // Every field is set from the one PM2.5 value: 35 gives PSI 70 and PM10 40, with fixed
        // CO2, VOC, temperature, humidity and battery.
        AQXCondition c = new AQXCondition();
        c.setPublishTime(localTime);
        c.setPSI(pm25 * 2);
        c.setPM25(pm25);
        c.setPM100(pm25 + 5);
        c.setCO2(600);
        c.setVOC(100);
        c.setTemperature(25);
        c.setHumidity(50);
        c.setBatteryLevel((short) 80);
        // Written straight to the database under the given address, as a reading the screens can
        // load.
        AirPlanDatabaseHelper.persistent(c, mac, null, app);
    }

    private boolean sent(String action) {
        // Scans every broadcast the shadow application has recorded and returns true at the first
        // matching action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private Intent started(Class<?> activity) {
        Intent next;
        // Each call removes the intent from the started-activity queue, so non-matching launches
        // are discarded; a null means the queue ran out and the assertion fails with the class
        // name.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null
                || !activity.getName().equals(next.getComponent().getClassName())));
        assertTrue(activity.getSimpleName() + " not started", next != null);
        return next;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        // Depth-first walk that collects the text of every TextView, including subclasses such as
        // buttons and edit fields, and ignores other views.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
