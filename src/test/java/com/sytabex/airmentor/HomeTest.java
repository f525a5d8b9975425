/*
 * Exercises HomeActivity, launched from the package's launcher intent, against StubServer. Each
 * test first seeds state: the GLOBAL "OOBE" flag and bound sensors in SharedPreferences, outdoor
 * sites and readings in the database, and location fixes through the shadow LocationManager.
 * Assertions read the dashboard wheel, the vertical pager's pages and the chart series, often
 * through private fields via ReflectionHelpers. They poll with Wait because server replies and
 * database queries finish off the main thread. Covered are the first-run wizard, wheel contents
 * and page counts, nearest-site lookup and history, chart bucketing, provider failures, the
 * message badge, exit, fragment re-attachment and auto-play.
 */
package com.sytabex.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.database.ServerMessage;
import com.sytabex.airmentor.ui.AirPlanChart;
import com.sytabex.airmentor.ui.AirPlanWheelView;
import com.sytabex.airmentor.ui.AirPlanWheelView.AirPlanWheelViewChild;
import com.sytabex.airmentor.ui.VerticalViewPager;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXSite;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String MAC1 = "C0:FF:EE:00:00:01";
    private static final String MAC2 = "C0:FF:EE:00:00:02";
    /**
     * Outdoor condition endpoint, used to count location-driven requests and to make one fail.
     */
    private static final String CONDITION = "queryOutdoorCondition.php";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubServer.start();
        // each test is a fresh install: the helper keeps its database in a static
        ReflectionHelpers.setStaticField(AirPlanDatabaseHelper.class, "mAirPlanDatabase", null);
        // Both location permissions are granted before any activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void firstRunOpensTheWizardAndSoDoesAFlagWithNothingToShow() throws Exception {
        // Only create runs. With no flag set, the activity finishes at once and starts
        // OOBEActivity.
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class, launcher()).create();
        assertTrue(first.get().isFinishing());
        assertEquals(OOBEActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // flag set, but no bound sensor and no outdoor site: back to the wizard, flag cleared
        global().edit().putBoolean("OOBE", true).commit();
        HomeActivity home = start();
        Wait.until(home::isFinishing, 10000);
        assertEquals(OOBEActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The default passed is true, so a false result means the flag was written as false, not
        // just left absent.
        assertFalse(global().getBoolean("OOBE", true));
    }

    @Test
    public void dashboardWheelHoldsOutdoorAndBothSensorsAndPagesFollowTheFocus() throws Exception {
        global().edit().putBoolean("OOBE", true).commit();
        bind(MAC1, "Living room", "SKU1");
        // Bound without a name, so the dashboard must fall back to the MAC.
        bind(MAC2, null, "SKU2");
        AQXSite site = new AQXSite();
        site.setProviderName("PlanAirEPA");
        site.setName("Banqiao");
        AirPlanDatabaseHelper.persistent(site, app);
        // The site's reading, 600 s old with PSI 46.
        AirPlanDatabaseHelper.persistent(condition(600, 15, 46), site.getId(), "", null, app);
        // MAC1 gets an older reading (PM2.5 10, two hours ago) and a newer one (PM2.5 30, PSI 90).
        // The wheel shows the newer 90, and the mean of 10 and 30 gives the average of 20 that the
        // trend compares against.
        AirPlanDatabaseHelper.persistent(condition(7200, 10, 30), MAC1, null, app);
        AirPlanDatabaseHelper.persistent(condition(60, 30, 90), MAC1, null, app);
        AirPlanDatabaseHelper.persistent(condition(120, 20, 60), MAC2, null, app);

        HomeActivity home = start();
        // Waits for three items with the outdoor site first at PSI 46.
        Wait.untilDrawn(home, () -> wheel(home).size() == 3 && wheel(home).get(0).getValue() == 46f);
        Set<String> items = new HashSet<String>();
        for (AirPlanWheelViewChild child : wheel(home)) {
            items.add(child.getName() + "/" + child.getDescription() + "/" + Math.round(child.getValue()));
        }
        // Compared as a set, so only the first item's place in the wheel is asserted.
        assertEquals(set("Banqiao/PSI/46", "Living room/IAQ/90", MAC2 + "/IAQ/60"), items);
        // the fallback name is stored under "name", where every reader looks
        assertEquals(MAC2, app.getSharedPreferences("DEVICE_" + MAC2, 0).getString("name", null));

        // Collects the drawer's group headers by their name field.
        ListView drawer = (ListView) home.findViewById(R.id.lsv_drawer_menu);
        Set<String> groups = new HashSet<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItem(i) instanceof HomeActivity.AirPlanMenuGroup) {
                groups.add(((HomeActivity.AirPlanMenu) drawer.getAdapter().getItem(i)).name);
            }
        }
        assertEquals(set("Air sensor", "Services", "About"), groups);

        // Page counts differ by focused item: 9 for the outdoor site, 5 for the SKU2 sensor, 7 for
        // the SKU1 one.
        assertEquals(9, focus(home, 0));
        assertEquals(5, focus(home, items(home).indexOf(MAC2)));
        assertEquals(7, focus(home, items(home).indexOf("Living room")));
        // 30 now against a 24-hour average of 20
        Wait.untilDrawn(home, () -> trend(home, R.string.aqx_condition_data_pm25) == R.drawable.home_trend_up);
        // The PM2.5 cell shows the newest reading, 30.
        assertEquals("30", ((TextView) cell(home, R.string.aqx_condition_data_pm25).findViewById(R.id.data_item_value)).getText().toString());
    }

    @Test
    public void locationFixStoresTheNearestSiteShowsItsPsiAndBackFillsItsHistory() throws Exception {
        global().edit().putBoolean("OOBE", true).commit();
        bind(MAC1, "Living room", "SKU1");
        HomeActivity home = start();
        int asked = StubServer.received(CONDITION).size();
        fix(25.0624, 121.5265);   // by the Zhongshan site
        Wait.untilDrawn(home, () -> wheel(home).size() == 2);
        AirPlanWheelViewChild outdoor = wheel(home).get(0);
        assertEquals("Zhongshan/PSI/38", outdoor.getName() + "/" + outdoor.getDescription() + "/" + Math.round(outdoor.getValue()));
        // The fix stored both the nearest site and its reading with PSI 38.
        try (Cursor c = db().rawQuery("SELECT s.name, a.psi FROM tblAQX a JOIN tblAQXSite s ON a.aqxSite_id = s._id", null)) {
            assertTrue(c.moveToNext());
            assertEquals("Zhongshan", c.getString(0));
            assertEquals(38, c.getInt(1));
        }
        // The count asserted below rose by one in all, from the first fix only.
        fix(25.08, 121.53);   // 2 km on: nothing new is asked
        Wait.settle(500);
        assertEquals(asked + 1, StubServer.received(CONDITION).size());

        // the outdoor PM2.5 page asks the site's last two days and keeps them
        assertEquals(9, focus(home, 0));
        // Page 1 holds the chart; clicking the day range triggers the history request checked
        // below.
        pager(home).setCurrentItem(1);
        Wait.untilDrawn(home, () -> chart(home) != null);
        chart(home).findViewById(R.id.airplan_chart_range_day).performClick();
        Wait.untilDrawn(home, () -> series(home, "Zhongshan") != null && series(home, "Zhongshan").size() > 1);
        String query = StubServer.received("queryOutdoorHistory.php").get(StubServer.received("queryOutdoorHistory.php").size() - 1);
        // Reduces the latest history query to "from to", URL-decodes it and splits on the space.
        String[] span = URLDecoder.decode(query.replaceAll(".*from=([^&]*)&to=([^&]*).*", "$1 $2"), "UTF-8").split(" ");
        assertTrue(query.startsWith("name=Zhongshan&"));
        // The span must be two days, 172800000 ms, within 2 s.
        assertEquals(2 * 86400000L, Utils.ISO8601Format.parse(span[1]).getTime() - Utils.ISO8601Format.parse(span[0]).getTime(), 2000);
        // site() supplies the stored site id that names this preferences file.
        assertTrue(app.getSharedPreferences("SITE_" + site(), 0).getString("historyStartFrom", "").length() > 0);
    }

    @Test
    public void chartPageAveragesStoredReadingsIntoRangeBuckets() throws Exception {
        global().edit().putBoolean("OOBE", true).commit();
        bind(MAC1, "Living room", "SKU1");
        // Epoch seconds. now/900*900 floors to the current 15-minute boundary, and minus 900 gives
        // the start of the previous full bucket; e.g. now 10000 gives 9900, so bucket is 9000.
        long now = System.currentTimeMillis() / 1000, bucket = now / 900 * 900 - 900;
        // These become publish times, because condition() subtracts secondsAgo = now - t from the
        // current time. The first three fall in the bucket and average (10+20+30)/3 = 20;
        // bucket-780 falls alone in the bucket before, at 40.
        long[] times = {bucket + 60, bucket + 300, bucket + 600, bucket - 780};
        float[] pm25 = {10, 20, 30, 40};
        for (int i = 0; i < times.length; i++) {
            AirPlanDatabaseHelper.persistent(condition(now - times[i], pm25[i], 0), MAC1, null, app);
        }
        HomeActivity home = start();
        // A focused SKU1 sensor has 7 pages.
        Wait.untilDrawn(home, () -> pager(home).getAdapter().getCount() == 7);
        pager(home).setCurrentItem(1);
        Wait.untilDrawn(home, () -> series(home, MAC1) != null && series(home, MAC1).size() == 2);
        assertEquals(20, series(home, MAC1).get(bucket), 0.01);
        assertEquals(40, series(home, MAC1).get(bucket - 900), 0.01);

        // Expected hourly means, computed here: t/3600*3600 floors each time to its hour.
        // Depending on now, the four readings span one or two hours, so the expected size is
        // hours.size().
        TreeMap<Long, float[]> hours = new TreeMap<Long, float[]>();
        for (int i = 0; i < times.length; i++) {
            float[] sum = hours.containsKey(times[i] / 3600 * 3600) ? hours.get(times[i] / 3600 * 3600) : new float[2];
            sum[0] += pm25[i];
            sum[1]++;
            hours.put(times[i] / 3600 * 3600, sum);
        }
        chart(home).findViewById(R.id.airplan_chart_range_day).performClick();
        Wait.untilDrawn(home, () -> series(home, MAC1) != null && series(home, MAC1).size() == hours.size());
        for (long hour : hours.keySet()) {
            assertEquals(hours.get(hour)[0] / hours.get(hour)[1], series(home, MAC1).get(hour), 0.01);
        }

        // the last hour's average with its "more" link to the recommendations
        TextView status = (TextView) chart(home).findViewById(R.id.airplan_chart_recommend);
        // Waits for the status line, then clicks its first ClickableSpan.
        Wait.untilDrawn(home, () -> status.getVisibility() == View.VISIBLE);
        Spanned text = (Spanned) status.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(status);
        Intent recommend = shadowOf(app).getNextStartedActivity();
        assertEquals(RecommendActivity.class.getName(), recommend.getComponent().getClassName());
        assertEquals("PM25", recommend.getStringExtra("recommendTopic"));
        assertEquals(25, recommend.getIntExtra("avgValue", 0));
    }

    @Test
    public void failedProviderAnswersLeaveTheDashboardWithoutOutdoorReading() throws Exception {
        global().edit().putBoolean("OOBE", true).commit();
        bind(MAC1, "Living room", "SKU1");
        HomeActivity home = start();
        int asked = StubServer.received(CONDITION).size();
        // Makes only the next condition request fail.
        StubServer.failNext(CONDITION);
        fix(25.0624, 121.5265);   // HTTP 500
        // Waits until each request has reached the server before the next fix.
        Wait.until(() -> StubServer.received(CONDITION).size() == asked + 1, 10000);
        Wait.settle(500);
        fix(26.1605, 119.9511);   // the Matsu site answers RET_ERROR
        Wait.until(() -> StubServer.received(CONDITION).size() == asked + 2, 10000);
        Wait.settle(1000);
        // A draw pass with no condition, so the wheel reflects any late update.
        Wait.untilDrawn(home, () -> true);
        assertEquals(1, wheel(home).size());
        // No site reading was stored; rows keyed -1 are left out of the count.
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM tblAQX WHERE aqxSite_id <> -1", null)) {
            assertTrue(c.moveToNext());
            assertEquals(0, c.getInt(0));
        }
        assertFalse(home.isFinishing());
        // Nothing was started, so the failures did not send the user back to the wizard.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void badgeShowsTheUnreadMessagesAndHidesWhenAllAreRead() throws Exception {
        global().edit().putBoolean("OOBE", true).commit();
        bind(MAC1, "Living room", "SKU1");
        HomeActivity home = start();
        TextView badge = (TextView) home.findViewById(R.id.message_notify_indicator);
        Wait.until(() -> badge.getVisibility() == View.VISIBLE, 10000);
        // The badge text matches the count queried through ServerMessage.
        assertEquals(String.valueOf(unread()), badge.getText().toString());
        db().execSQL("UPDATE tblMessages SET read='y'");
        // The sync broadcast makes the activity recount, now with everything read.
        home.sendBroadcast(new Intent("com.sytabex.planair.server.syncmessages"));
        Wait.until(() -> badge.getVisibility() == View.INVISIBLE, 10000);
    }

    @Test
    public void exitTellsTheServiceToTerminateAndCloses() throws Exception {
        global().edit().putBoolean("OOBE", true).commit();
        bind(MAC1, "Living room", "SKU1");
        HomeActivity home = start();
        ListView drawer = (ListView) home.findViewById(R.id.lsv_drawer_menu);
        // Finds the drawer entry whose command is "Exit" and clicks it.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Exit".equals(((HomeActivity.AirPlanMenu) drawer.getAdapter().getItem(i)).command)) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        assertTrue(home.isFinishing());
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent.add(intent.getAction());
        }
        // Exit must broadcast the service's terminate action.
        assertTrue(sent.contains("com.sytabex.planair.service.terminate"));
    }

    @Test
    public void siteOnlyChartWithNothingStoredAsksTheServerOnlyOnce() throws Exception {
        global().edit().putBoolean("OOBE", true).commit();
        bind(MAC1, "Living room", "SKU1");
        AQXSite site = new AQXSite();
        site.setProviderName("PlanAirEPA");
        site.setName("Nowhere");   // a site the provider has no history for
        AirPlanDatabaseHelper.persistent(site, app);
        AirPlanDatabaseHelper.persistent(condition(600, 15, 46), site.getId(), "", null, app);
        // Points GLOBAL at the stored site, so the dashboard shows it without a location fix.
        global().edit().putLong("aqxSite_id", site.getId()).putString("aqxSite_providerName", "PlanAirEPA")
                .putString("aqxSite_name", "Nowhere").commit();   // the site the phone last stored
        HomeActivity home = start();
        Wait.untilDrawn(home, () -> wheel(home).size() == 2 && "Nowhere".equals(wheel(home).get(0).getName()));
        // Removes the site's readings once they are shown, so the chart has nothing local and must
        // ask the server.
        db().execSQL("DELETE FROM tblAQX WHERE aqxSite_id <> -1");
        assertEquals(9, focus(home, 0));
        pager(home).setCurrentItem(1);
        Wait.untilDrawn(home, () -> chart(home) != null);
        chart(home).findViewById(R.id.airplan_chart_range_day).performClick();
        // Gives 3 s of real time for any repeated history requests to arrive.
        Wait.settle(3000);
        int asked = 0;
        for (String query : StubServer.received("queryOutdoorHistory.php")) {
            asked += query.startsWith("name=Nowhere&") ? 1 : 0;
        }
        // the page's own load and its one retry
        assertTrue("asked " + asked, asked > 0 && asked <= 2);
    }

    @Test
    public void homePageComesBackAfterItsViewWasDestroyed() throws Exception {
        global().edit().putBoolean("OOBE", true).commit();
        bind(MAC1, "Living room", "SKU1");
        HomeActivity home = start();
        Wait.untilDrawn(home, () -> wheel(home).size() == 1);
        Fragment page = pageOf(home, HomeFragment.class);
        // Detaching destroys the page's view and attaching rebuilds it. Each commit runs to
        // completion before the next starts.
        home.getSupportFragmentManager().beginTransaction().detach(page).commit();
        home.getSupportFragmentManager().executePendingTransactions();
        home.getSupportFragmentManager().beginTransaction().attach(page).commit();
        home.getSupportFragmentManager().executePendingTransactions();
        // The rebuilt view exists and is back in a parent.
        assertTrue(page.getView() != null && page.getView().getParent() != null);
    }

    @Test
    public void chartSelectsTheNewestColumnAndFocusesASeriesWithoutName() throws Exception {
        global().edit().putBoolean("OOBE", true).commit();
        bind(MAC1, "Living room", "SKU1");
        // The readings are 1800 s apart, which always puts them in different 15-minute buckets, so
        // the series has two points.
        AirPlanDatabaseHelper.persistent(condition(60, 30, 90), MAC1, null, app);
        AirPlanDatabaseHelper.persistent(condition(1800, 20, 60), MAC1, null, app);
        HomeActivity home = start();
        Wait.untilDrawn(home, () -> pager(home).getAdapter().getCount() == 7);
        pager(home).setCurrentItem(1);
        Wait.untilDrawn(home, () -> series(home, MAC1) != null && series(home, MAC1).size() == 2);
        AirPlanChart chart = (AirPlanChart) chart(home).findViewById(R.id.airplan_chart);
        // LongSparseArray keeps keys in ascending order, so keyAt(1) is the newest time.
        long newest = series(home, MAC1).keyAt(1);
        assertEquals(newest, chart.setSelectedDatetime(newest).getX());

        // a series left out of the legend still shows its value in the focus panel
        AirPlanChart.AirPlanChartSeries hidden = new AirPlanChart.AirPlanChartSeries();
        hidden.setName(null);
        hidden.add(newest, 12.0);
        chart.putSeries("hidden", hidden);
        // Selects the time again so the focus panel picks up the added series.
        chart.setSelectedDatetime(newest);
        Wait.untilDrawn(home, () -> true);
        assertEquals(12.0, chart.getCurrentFocus().getYValues().get("hidden"), 0.01);
    }

    @Test
    public void autoPlayStepsCalledTwiceRestTheWheelOnAnItem() throws Exception {
        global().edit().putBoolean("OOBE", true).commit();
        bind(MAC1, "Living room", "SKU1");
        bind(MAC2, "Kitchen", "SKU1");
        // Three sensors and no site, so the wheel has three items.
        bind("C0:FF:EE:00:00:03", "Office", "SKU1");
        HomeActivity home = start();
        Wait.untilDrawn(home, () -> wheel(home).size() == 3);
        View wheel = home.findViewById(R.id.airplan_home_wheel);
        home.sendBroadcast(new Intent("com.sytabex.planair.autoplay"));
        // Runs pending work, sleeps 40 ms of real time, then advances the looper 30 ms. The wheel
        // should then be partway between its first item at 0 and the halfway point.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        float moving = ReflectionHelpers.getField(wheel, "mCurrentPosition");
        assertTrue("at " + moving, moving > 0 && moving < 0.5);
        home.sendBroadcast(new Intent("com.sytabex.planair.autoplay"));   // again while it turns
        // 100 rounds of 30 ms, about 3 s on both clocks.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        float rest = ReflectionHelpers.getField(wheel, "mCurrentPosition");
        // An integral position means the wheel stopped on an item, not between two.
        assertEquals(Math.round(rest), rest, 0.0001);
    }

    private Intent launcher() {
        // The launch intent starts HomeActivity as from the home screen.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private HomeActivity start() {
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(HomeActivity.class, launcher()).setup().get();
    }

    private static List<AirPlanWheelViewChild> wheel(Activity home) {
        // Reads the wheel's private child list by reflection.
        return ReflectionHelpers.getField(home.findViewById(R.id.airplan_home_wheel), "mAirPlanWheelViewChilds");
    }

    private static List<String> items(Activity home) {
        // Names in wheel order, for indexOf lookups; a missing name gives -1, and
        // wheel(home).get(-1) then throws.
        List<String> names = new ArrayList<String>();
        for (AirPlanWheelViewChild child : wheel(home)) {
            names.add(child.getName());
        }
        return names;
    }

    /** Turns the wheel to the item as a swipe does; returns the pager's page count then. */
    private static int focus(HomeActivity home, int item) throws Exception {
        // A child whose getStrindID is null is matched against an empty sensor string.
        AirPlanWheelViewChild child = wheel(home).get(item);
        ((AirPlanWheelView) home.findViewById(R.id.airplan_home_wheel)).setCurrentFocus(child);
        Wait.untilDrawn(home, () -> ((HomeActivity.AirPlanPagerHomeAdapter) pager(home).getAdapter()).getSensor()
                .equals(child.getStrindID() == null ? "" : child.getStrindID()));
        return pager(home).getAdapter().getCount();
    }

    private static Fragment pageOf(HomeActivity home, Class<?> type) {
        // Returns the first fragment of the given type, or null.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    private static VerticalViewPager pager(Activity home) {
        return (VerticalViewPager) home.findViewById(R.id.home_pager);
    }

    private static View chart(HomeActivity home) {
        // Null unless the current page is a chart page, so polls can wait until that page exists.
        Fragment page = ((HomeActivity.AirPlanPagerHomeAdapter) pager(home).getAdapter()).getCurrentFragment();
        return page instanceof AirPlanChartFragment ? page.getView() : null;
    }

    private static LongSparseArray<Double> series(HomeActivity home, String name) {
        View chart = chart(home);
        // Null when there is no chart or no series of that name.
        AirPlanChart.AirPlanChartSeries s = chart == null ? null : ((AirPlanChart) chart.findViewById(R.id.airplan_chart)).getSeries(name);
        return s == null ? null : s.getData();
    }

    private static View cell(Activity home, int nameId) {
        // The data container's first child is the grid; if it is null, the loop does not run and
        // null is returned.
        ViewGroup grid = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_information_data)).getChildAt(0);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.data_item_name);
            // Matches the cell's name label against the string resource text.
            if (name != null && name.getText().toString().equals(home.getString(nameId))) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private static int trend(Activity home, int nameId) {
        View cell = cell(home, nameId);
        ImageView trend = cell == null ? null : (ImageView) cell.findViewById(R.id.data_item_trend);
        // 0 when the cell, image or drawable is missing; otherwise the resource id the drawable
        // was created from.
        return trend == null || trend.getDrawable() == null ? 0 : shadowOf(trend.getDrawable()).getCreatedFromResId();
    }

    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private SharedPreferences global() {
        return app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
    }

    /** Binds a sensor as Device Center does; the service stores its SKU from the model name. */
    private void bind(String mac, String name, String sku) {
        // Copied, because the set returned by getStringSet must not be modified in place.
        Set<String> macs = new HashSet<String>(global().getStringSet("BleAddresses", new HashSet<String>()));
        macs.add(mac);
        global().edit().putStringSet("BleAddresses", macs).commit();
        SharedPreferences.Editor device = app.getSharedPreferences("DEVICE_" + mac, Context.MODE_PRIVATE).edit();
        // A null name is never stored, so the app must use its own fallback.
        if (name != null) {
            device.putString("name", name);
        }
        device.putBoolean("bind", true).putBoolean("connect", true).putString("SKU", sku).commit();
    }

    private static AQXCondition condition(long secondsAgo, float pm25, float psi) {
        AQXCondition c = new AQXCondition();
        // Published secondsAgo before now, in ISO 8601. PM10 is twice PM2.5, and temperature and
        // humidity are fixed.
        c.setPublishTime(Utils.ISO8601Format.format(new Date(System.currentTimeMillis() - secondsAgo * 1000)));
        c.setPM25(pm25);
        c.setPM100(pm25 * 2);
        c.setTemperature(25);
        c.setHumidity(50);
        c.setPSI(psi);
        return c;
    }

    private SQLiteDatabase db() {
        // Writable, so tests can both query and execSQL.
        return AirPlanDatabaseHelper.getAirPlanDatabase(app).getWritableDatabase();
    }

    private long site() {
        try (Cursor c = db().rawQuery("SELECT _id FROM tblAQXSite", null)) {
            // First site id, or -1 when none is stored.
            return c.moveToNext() ? c.getLong(0) : -1;
        }
    }

    /** The stored unread count, as the app counts it. */
    private int unread() throws Exception {
        final JSONArray[] result = new JSONArray[1];
        // Asynchronous query. Failure leaves the result null, so the wait below never sees its
        // condition met.
        ServerMessage.getUnreadCount(app, new AirPlanDatabaseHelper.AsyncQueryCallback() {
            public void success(JSONArray rows) {
                result[0] = rows;
            }

            public void failure() {
            }
        });
        Wait.until(() -> result[0] != null, 5000);
        // The count is read from the first row's unreadCount.
        return result[0].getJSONObject(0).getInt("unreadCount");
    }

    private static Set<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }
}
