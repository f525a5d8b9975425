/*
 * Robolectric tests that drive the first-run wizard from a launcher start of HomeActivity, with
 * StubServer answering network calls and StubSensor sending Bluetooth LE advertisements. Each test
 * starts StubServer and clears the database helper's static in setUp. firstStart stores the
 * wizard's controller in the shared wizard field, which later helpers and tests pause, resume or
 * destroy. Helpers click a view and then idle the main looper so posted work runs, walk the pages
 * to the search page, answer the location prompt and pull the next started activity of a given
 * class. Demo tests check the location handed to Home, stub request counts, stored rows and drawer
 * items.
 */
package com.sytabex.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.ui.VerticalViewPager;
import com.sytabex.data.provider.AQXCondition;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.StubSensor;
import standin.StubServer;

/** First run: the setup wizard (jobs.md J2) and demo mode (J3), from HomeActivity's first start. */
@RunWith(RobolectricTestRunner.class)
public class OobeTest {
    private Application app;
    private LocationManager location;
    /**
     * Each firstStart call replaces this controller, so it always refers to the most recent
     * wizard; a test that calls firstStart twice acts on the second wizard afterwards.
     */
    private ActivityController<OOBEActivity> wizard;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The demo paths read the last known location from the network provider or request updates
        // from it, so that provider is turned on for every test.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // each test is a fresh install: the helper keeps its database in a static
        ReflectionHelpers.setStaticField(AirPlanDatabaseHelper.class, "mAirPlanDatabase", null);
    }

    @Test
    public void wizardFindsTheSensorAndOpensDeviceCenter() throws Exception {
        // Bluetooth starts off so the test can check that accepting the permission dialog switches
        // it on.
        shadowOf(adapter()).setEnabled(false);
        OOBEActivity oobe = firstStart();
        click(oobe, R.id.oobe_button_cancel);   // the intro's third button opens the product site
        // The product-site click starts a VIEW intent with no component, so it is read here before
        // the next helper skips past it.
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(app.getString(R.string.oobe_url_airmentor), site.getDataString());
        searchPage(oobe);
        assertTrue(adapter().isEnabled());   // turned on by the permission dialog

        // After the single advertisement from the expected name, the wizard saves the OOBE flag,
        // finishes and leaves no LE scan callback registered.
        assertEquals(1, new StubSensor(app, "00:11:22:33:44:55", "air mentor").advertise());
        assertTrue(prefs().getBoolean("OOBE", false));
        assertTrue(oobe.isFinishing());
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());

        // Home is started with launchBLESetting set, which leads it to start DeviceCenterActivity,
        // read just below.
        Intent toHome = next(HomeActivity.class);
        assertTrue(toHome.getBooleanExtra("launchBLESetting", false));
        // Device Center covers Home before Home draws its first frame, as on a device.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, toHome)
                .create().start().postCreate(null).resume().pause();
        Activity center = Robolectric.buildActivity(DeviceCenterActivity.class, next(DeviceCenterActivity.class)).setup().get();
        // Home stops only after Device Center is set up, keeping the order a device uses when one
        // activity covers another.
        home.stop();
        // After pending work has run for a second, neither activity may have closed itself and the
        // OOBE flag must still be set.
        Wait.settle(1000);
        assertFalse(center.isFinishing());
        assertFalse(home.get().isFinishing());
        assertTrue(prefs().getBoolean("OOBE", false));
    }

    @Test
    public void searchWithoutSensorEndsOnNotFoundPage() {
        OOBEActivity oobe = searchPage(firstStart());
        View bound = oobe.findViewById(R.id.oobe_wizard_bluetooth_bounds_1);
        // Before the first blink the bounds view has no background; half a second of looper time
        // brings the first blink.
        assertNull(bound.getBackground());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(bound.getBackground());   // the bounds blink while it searches
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());

        // At four minutes of searching the not-found page is not yet shown; one more minute brings
        // it, so the timeout lies between four and five minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertNull(oobe.findViewById(R.id.oobe_button_learn_how_to));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNotNull(oobe.findViewById(R.id.oobe_button_learn_how_to));   // activity_oobe_wizard4
        // The timeout stops the scan but does not mark the first run as done.
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertFalse(prefs().getBoolean("OOBE", false));

        click(oobe, R.id.oobe_button_next_wizard);   // try again: the search page scans anew
        assertNotNull(oobe.findViewById(R.id.oobe_wizard_bluetooth_bounds_1));
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
        // Idles past the timeout again so the not-found page, and its learn-how button, are
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        click(oobe, R.id.oobe_button_learn_how_to);   // learn how: back to the first instruction page
        assertNull(oobe.findViewById(R.id.oobe_button_learn_how_to));
        assertNotNull(oobe.findViewById(R.id.oobe_button_next_wizard));
    }

    @Test
    public void noBluetoothAdapterStopsTheServiceAndCloses() {
        // With no adapter, the wizard shows the not-supported dialog instead of its intro page.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        OOBEActivity oobe = firstStart();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.airplan_no_ble_supported),
                ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        assertNull(oobe.findViewById(R.id.oobe_button_started));

        dialog.findViewById(R.id.dialog_button_decline).performClick();
        // Other broadcasts may be sent as well, so the loop scans all of them for the terminate
        // action.
        boolean terminate = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            terminate |= "com.sytabex.planair.service.terminate".equals(sent.getAction());
        }
        assertTrue(terminate);
        assertTrue(oobe.isFinishing());
    }

    @Test
    public void demoWithNetworkFixShowsDemoSiteAndDisablesSensorItems() throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.04);
        fix.setLongitude(121.56);
        // A last known network fix at 25.04, 121.56 lets demo mode use it directly.
        shadowOf(location).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // Counts taken before the run, so later checks compare against them rather than against
        // zero.
        int ticks = StubServer.received("tick.php").size();
        int messageSyncs = StubServer.received("queryServerMessages.php").size();
        // One reading stored with site id 7 and one with a sensor address; after the demo start no
        // row keeps a site id other than -1 and one row with -1 is left.
        AirPlanDatabaseHelper.persistent(new AQXCondition(), 7L, "", null, app);   // an earlier outdoor reading
        AirPlanDatabaseHelper.persistent(new AQXCondition(), "C0:FF:EE:00:00:01", null, app);   // a sensor reading
        OOBEActivity oobe = firstStart();

        click(oobe, R.id.oobe_button_demo);   // asks for location first
        grantLocation(oobe);
        click(oobe, R.id.oobe_button_demo);
        Intent toHome = next(HomeActivity.class);
        JSONObject where = new JSONObject(toHome.getStringExtra("demoLocation"));
        assertEquals(25.04, where.getDouble("latitude"), 1e-9);
        // With a last known fix, starting the demo sends no tick request.
        assertEquals(ticks, StubServer.received("tick.php").size());
        SQLiteDatabase db = AirPlanDatabaseHelper.getAirPlanDatabase(app).getReadableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "tblAQX", "aqxSite_id<>?", new String[]{"-1"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "tblAQX", "aqxSite_id=?", new String[]{"-1"}));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        assertTrue(prefs().getBoolean("demo", false));
        VerticalViewPager pager = (VerticalViewPager) home.findViewById(R.id.home_pager);
        // The polls below wait up to 60 seconds; the pager must end up with exactly one page.
        Wait.until(() -> pager.getAdapter().getCount() == 1, 60000);   // the DemoEPA site: one page
        // frames let the wheel focus the demo site (no Bluetooth address): its status and grid show
        Wait.untilDrawn(home, () -> ((ViewGroup) home.findViewById(R.id.home_information_data)).getChildCount() > 0);
        assertEquals("Good", ((TextView) home.findViewById(R.id.home_focus_description)).getText().toString());
        // The newest outdoor-condition request must be the demo one, marked by the trailing
        // demo=y.
        String query = StubServer.received("queryOutdoorCondition.php").get(StubServer.received("queryOutdoorCondition.php").size() - 1);
        assertTrue(query, query.endsWith("&demo=y"));
        // Demo mode sends no server-message sync.
        assertEquals(messageSyncs, StubServer.received("queryServerMessages.php").size());

        ListAdapter menu = ((ListView) home.findViewById(R.id.lsv_drawer_menu)).getAdapter();
        Set<String> disabled = new HashSet<String>();
        // Each item that reports itself disabled must also be disabled in the list adapter; the
        // set of disabled commands must be exactly these four.
        for (int i = 0; i < menu.getCount(); i++) {
            HomeActivity.AirPlanMenu item = (HomeActivity.AirPlanMenu) menu.getItem(i);
            if (!item.getEnable()) {
                disabled.add(item.command);
                assertFalse(menu.isEnabled(i));
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList("BLE", "Events", "GetHistory", "Export")), disabled);
    }

    @Test
    public void demoWithFailingTickOrProviderShowsNoNetwork() throws Exception {
        // The permission is granted up front, so the demo click skips the prompt; with no last
        // known fix the wizard asks the tick instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        StubServer.failNext("tick.php");
        OOBEActivity oobe = firstStart();
        click(oobe, R.id.oobe_button_demo);
        assertNoNetworkThenClose(oobe);

        // Second case: Home opened directly with a demo location, where the outdoor-condition
        // request fails, shows the same alert and closes.
        StubServer.failNext("queryOutdoorCondition.php");
        Intent demo = new Intent(app, HomeActivity.class).putExtra("demoLocation", "{\"latitude\":25.04,\"longitude\":121.56}");
        assertNoNetworkThenClose(Robolectric.buildActivity(HomeActivity.class, demo).setup().get());
    }

    @Test
    public void demoWithoutFixAsksTheTickThenWaitsForAFixOrTheFixedPlace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        int ticks = StubServer.received("tick.php").size();
        click(firstStart(), R.id.oobe_button_demo);
        waitForNetworkUpdates();
        // One tick request was sent, and the app then listens for network fixes.
        assertEquals(ticks + 1, StubServer.received("tick.php").size());
        // Twenty seconds without a fix bring the no-location alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The negative button sends Home the place 27.0, 127.0 without waiting for a fix.
        shownAlert(R.string.dialog_no_location_information).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject where = new JSONObject(next(HomeActivity.class).getStringExtra("demoLocation"));
        assertEquals(27.0, where.getDouble("latitude"), 1e-9);
        assertEquals(127.0, where.getDouble("longitude"), 1e-9);
        assertTrue(wizard.get().isFinishing());
        wizard.pause().stop().destroy();   // as Android ends a finished activity: its location request goes
        assertTrue(shadowOf(location).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        // Second round on a new wizard: the positive button keeps waiting, and the fix simulated
        // below decides the demo location.
        click(firstStart(), R.id.oobe_button_demo);
        waitForNetworkUpdates();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        shownAlert(R.string.dialog_no_location_information).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.6);
        fix.setLongitude(120.3);
        shadowOf(location).simulateLocation(fix);   // "OK" waits on until this fix
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22.6, new JSONObject(next(HomeActivity.class).getStringExtra("demoLocation")).getDouble("latitude"), 1e-9);
    }

    @Test
    public void leavingTheSearchPageStopsScanAnimationAndTimeoutUntilItShowsAgain() {
        OOBEActivity oobe = searchPage(firstStart());
        // Private handler and blink runnable read by reflection, so the test can see whether the
        // blink is scheduled.
        Handler handler = ReflectionHelpers.getField(oobe, "mHandler");
        Runnable blink = ReflectionHelpers.getField(oobe, "mBluetoothDetectionRunnable");
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
        wizard.pause();   // home key
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertFalse(handler.hasCallbacks(blink));
        // Six minutes paused is longer than the search timeout seen in the not-found test, yet the
        // not-found page must not appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertNull(oobe.findViewById(R.id.oobe_button_learn_how_to));   // no "not found" page behind the user's back

        // Resuming starts a new scan and schedules the blink again.
        wizard.resume();
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
        assertTrue(handler.hasCallbacks(blink));
    }

    /** The launcher start: a first run goes from HomeActivity to the wizard's intro page. */
    private OOBEActivity firstStart() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HomeActivity.class);
        // Android runs no later lifecycle step for an activity that finishes in onCreate.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).create().get();
        // On a first run Home finishes at once and starts the wizard, whose intent next() takes
        // below.
        assertTrue(home.isFinishing());
        // setup() runs create, start and resume, so the intro page is showing when this returns.
        wizard = Robolectric.buildActivity(OOBEActivity.class, next(OOBEActivity.class)).setup();
        return wizard.get();
    }

    /** From the intro through the Bluetooth dialog and both instruction pages to the search page. */
    private OOBEActivity searchPage(OOBEActivity oobe) {
        click(oobe, R.id.oobe_button_started);
        Dialog permission = ShadowDialog.getLatestDialog();
        // Accepting the Bluetooth dialog turns the adapter on and must close the dialog.
        permission.findViewById(R.id.dialog_button_accept).performClick();
        assertFalse(permission.isShowing());
        click(oobe, R.id.oobe_button_next_wizard);   // instruction page 1 -> 2
        click(oobe, R.id.oobe_button_next_wizard);   // -> search page
        // Reaching the search page asks for location; the scan starts only after the prompt is
        // answered.
        grantLocation(oobe);
        return oobe;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The system's permission prompt, answered with "allow". */
    private void grantLocation(OOBEActivity oobe) {
        String[] asked = shadowOf(oobe).getLastRequestedPermission().requestedPermissions;
        // The first permission asked must be coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // The grant is recorded on the shadow app and the result callback is called directly with
        // GRANTED, so the activity goes on as it would after the user allows it.
        oobe.onRequestPermissionsResult(OOBEActivity.REQUEST_CODE_ASK_PERMISSIONS, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private void assertNoNetworkThenClose(Activity activity) throws Exception {
        // Waits up to 60 seconds for the alert, since the failing request is answered
        // asynchronously.
        Wait.until(() -> shownAlert(R.string.preference_device_updrage_no_notwork) != null, 60000);
        AlertDialog dialog = shownAlert(R.string.preference_device_updrage_no_notwork);
        // The alert cannot be cancelled, so its positive button is the way out, and pressing it
        // must finish the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** The showing alert with this message, or null. */
    private AlertDialog shownAlert(int message) {
        // Only dialogs still showing count; the message is compared as a string because getMessage
        // returns a CharSequence.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && app.getString(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The tick answered: the app now listens to the network provider. */
    private void waitForNetworkUpdates() throws Exception {
        // Polls up to 60 seconds until at least one location request on the network provider
        // exists.
        Wait.until(() -> !shadowOf(location).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty(), 60000);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs work the click posted, such as page changes, before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next(Class<?> target) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Started intents with no component or another class are consumed and skipped; for example
        // a VIEW intent for a website is passed over.
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(target.getName()))) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        // Fails with the target's name when no matching start is queued.
        assertNotNull("no start of " + target.getSimpleName(), intent);
        return intent;
    }

    private SharedPreferences prefs() {
        // The same GLOBAL preferences file the app uses for the OOBE and demo flags.
        return app.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
    }
}
