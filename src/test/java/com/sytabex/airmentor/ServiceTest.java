package com.sytabex.airmentor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sytabex.airmentor.database.AirPlanDatabase;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.service.AirPlanService;
import com.sytabex.airmentor.ui.AirPlanWheelView;
import com.sytabex.data.provider.AQXCondition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StubSensor;
import standin.StubServer;

/** The background service from its start (APP_START) against the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The bound sensor's address; it also keys the DEVICE_ preferences file, the service's
     * MAC_AQX_CONDITION map and the home wheel's item map.
     */
    private static final String MAC = "C0:FF:EE:00:00:06";
    private static final String APP_START = "com.sytabex.airmentor.service.APP_START";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver registered in setUp gets, in arrival order; JUnit builds a new
     * instance per test, and tests clear it themselves when only later broadcasts should count.
     */
    private final List<Intent> heard = new ArrayList<Intent>();
    private StubSensor sensor;
    /**
     * Set by serviceFromStarter, so it holds the most recently started service; tests that start
     * again or destroy use it.
     */
    private ServiceController<AirPlanService> service;

    @Before
    public void setUp() {
        StubServer.start();
        // The helper keeps its database in a static field that outlives a single test; nulling it
        // makes the helper open this test's own app data.
        ReflectionHelpers.setStaticField(AirPlanDatabaseHelper.class, "mAirPlanDatabase", null);
        ShadowBluetoothManager.reset();
        // The adapter is switched on before the sensor and service exist, so the service finds
        // Bluetooth enabled.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        sensor = new StubSensor(app, MAC, "air mentor");
        bind(MAC, true);
        // SERVER_DESTROY sits under the service package and the rest under com.sytabex.planair;
        // heard(actionEnd) matches by suffix, so either form can be looked up by its last part.
        IntentFilter filter = new IntentFilter("com.sytabex.airmentor.service.SERVER_DESTROY");
        for (String action : new String[]{"device.connection", "device.aqxupdate", "device.regaqxhistory.complete",
                "device.modelchanged", "device.versionchanged", "server.check.aqk"}) {
            filter.addAction("com.sytabex.planair." + action);
        }
        // Registered on the application context, so broadcasts delivered while idling land in
        // heard whichever component sends them.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @Test
    public void homeStartsTheServiceWhichAnswersTheWatchdogAndExitStopsItForGood() {
        // Without the OOBE flag HomeActivity would go to the setup wizard instead.
        global().edit().putBoolean("OOBE", true).commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launcher()).setup();
        // The service's first answer to the home screen's check comes in while it starts.
        AirPlanService running = serviceFromStarter();
        assertEquals(1, heard("server.check.aqk").size());
        home.pause().resume(); // server.check, and APP_START with restartService unless answered in 10 s
        // Eleven seconds passes the 10 s answer window; a second answer and no queued start show
        // an answered check does not restart the service.
        idle(11000);
        assertEquals(2, heard("server.check.aqk").size());
        assertNull(shadowOf(app).getNextStartedService());

        drawer(home.get(), "Exit");
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertTrue(home.get().isFinishing());
        // After Exit the destroy must not send SERVER_DESTROY, unlike the bound-only service in
        // serviceOnlyBoundIsDestroyedCleanly.
        service.destroy();
        idle(0);
        assertTrue(heard("SERVER_DESTROY").isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        // Connection broadcasts so far, compared after the long idle to prove nothing reconnected.
        int links = heard("device.connection").size();
        idle(11 * 60000); // past the service's 10-minute device check: the stopped service stays quiet
        assertFalse(sensor.isConnected());
        assertEquals(links, heard("device.connection").size());
    }

    @Test
    public void autoPlayStartOpensTheWizardFromTheReceiver() {
        global().edit().putBoolean("AutoPlay", true).commit();
        app.sendBroadcast(new Intent(APP_START));
        idle(0);
        assertNotNull(shadowOf(app).getNextStartedService());
        Intent wizard = shadowOf(app).getNextStartedActivity();
        assertEquals(OOBEActivity.class.getName(), wizard.getComponent().getClassName());
    }

    @Test
    public void stopRequestWhileNoServiceRunsStartsNone() {
        // stopService with no running service must not queue a start.
        app.sendBroadcast(new Intent(APP_START).putExtra("stopService", true));
        idle(0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void delayedStartLeavesTheReceiverAtOnceAndStartsWhenDue() {
        // The key is spelled delaySecondes; 15 s of looper time must pass before the service start
        // is queued, so the receiver returns at once.
        app.sendBroadcast(new Intent(APP_START).putExtra("delaySecondes", 15));
        idle(0);
        assertNull(shadowOf(app).getNextStartedService());
        idle(15000);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceOnlyBoundIsDestroyedCleanly() {
        // A service that was only bound, never started, still sends SERVER_DESTROY exactly once on
        // destroy.
        Robolectric.buildService(AirPlanService.class).create().bind().destroy();
        idle(0);
        assertEquals(1, heard("SERVER_DESTROY").size());
    }

    @Test
    public void secondStartKeepsOneReceiverAndDestroyStopsEveryLoop() {
        startFromAppStart();
        // A second start command with startId 2 on the same instance; one aqk per server.check
        // below proves the check receiver was not registered twice.
        service.startCommand(0, 2);
        idle(0);
        heard.clear();
        app.sendBroadcast(new Intent("com.sytabex.planair.server.check"));
        idle(0);
        assertEquals(1, heard("server.check.aqk").size());

        service.destroy();
        // Ten minutes plus one: a device check still running after destroy would reconnect the
        // sensor here.
        idle(11 * 60000); // past the 10-minute device check the first start posted
        assertFalse(sensor.isConnected());
    }

    @Test
    public void boundSensorConnectsAndItsLiveReadingReachesTheHomeWheel() {
        HomeActivity home = home();
        assertTrue(sensor.isConnected());
        assertEquals(Arrays.asList(0x0B, 0x0D, 0x0E, 0x0C, 0x01), codes()); // light, sound, sleep, realtime, history
        // Exactly one connect row for this address in the connection-status table.
        assertEquals(1, count("tblConnnectStatus", "macAddress=? AND connectStatus=?", MAC, "connect"));
        Intent connected = heard("device.connection").get(0);
        assertTrue(connected.getBooleanExtra("connection", false));
        assertEquals(MAC, connected.getStringExtra("macAddress"));
        // The connected service runs in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // The wheel value follows the seventh argument (77), CO2 and temperature the first and
        // fourth.
        sensor.setReading(820, 35, 50, 24.0, 55, 200, 77, 90);
        assertTrue(sensor.notifyLive());
        idle(0);
        AQXCondition live = AirPlanService.MAC_AQX_CONDITION.get(MAC);
        assertEquals(820, live.getCO2(), 0);
        assertEquals(24.0, live.getTemperature(), 0.01);
        Intent update = last(heard("device.aqxupdate"));
        assertEquals(MAC, update.getStringExtra("deviceAddress"));
        assertEquals(77, wheelItem(home).getValue(), 0);

        // a frame shorter than 18 bytes is dropped
        assertTrue(sensor.notifyRaw(new byte[17]));
        idle(0);
        // The same object is still stored, so the short frame neither replaced the condition nor
        // dropped the connection.
        assertSame(live, AirPlanService.MAC_AQX_CONDITION.get(MAC));
        assertEquals(77, wheelItem(home).getValue(), 0);
        assertTrue(sensor.isConnected());
    }

    @Test
    public void historyLandsInTheHistoryTableAndTheDrawerAsksAgain() {
        // Three records 95, 65 and 35 minutes old with CO2 700, 720 and 740, queued before home()
        // connects the sensor.
        int[] minutesAgo = {95, 65, 35};
        for (int i = 0; i < minutesAgo.length; i++) {
            sensor.queueHistory(minutesAgo[i], 700 + 20 * i, 30, 45, 22.5, 48, 150, 40);
        }
        HomeActivity home = home();
        AirPlanDatabase db = new AirPlanDatabase(app);
        Cursor c = db.getReadableDatabase().query("tblAQXHistory",
                new String[]{"co2", "meatureDatetime"}, "macAddress=?", new String[]{MAC}, null, null, "meatureDatetime");
        assertEquals(3, c.getCount());
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; c.moveToNext(); i++) {
            assertEquals(700 + 20 * i, c.getFloat(0), 0);
            // meatureDatetime is in seconds; the first row must be within 90 s of now minus 5700.
            assertEquals(now - minutesAgo[i] * 60, c.getLong(1), 90);
        }
        c.close();
        db.close();
        assertEquals(MAC, last(heard("device.regaqxhistory.complete")).getStringExtra("macAddress"));

        // Cleared so the first command after the drawer tap is the new history request.
        sensor.commands().clear();
        drawer(home, "GetHistory");
        idle(1000);
        byte[] again = sensor.commands().get(0);
        assertEquals(0x01, again[0]);
        // Bytes 1 and 2 form a big-endian minute count; the newest record is 35 minutes old, so
        // 0x00 0x23, allowing one minute of drift.
        assertEquals(35, ((again[1] & 0xFF) << 8) | (again[2] & 0xFF), 1); // minutes since the newest record
    }

    @Test
    public void modelAmMakesTheSensorSku2() {
        // A model ending in _AM with firmware AM_1.07 must yield SKU2 and the version 1.07 with
        // its prefix removed.
        sensor.setModel("8096_AM");
        sensor.setFirmware("AM_1.07");
        startFromAppStart();
        SharedPreferences device = device(MAC);
        assertEquals("SKU2", device.getString("SKU", null));
        assertEquals("8096_AM", device.getString("ModelName", null));
        assertNull(device.getString("PM_TYPE", null));
        assertEquals("1.07", device.getString("version", null));
        assertEquals(1, heard("device.modelchanged").size());
        assertEquals("1.07", last(heard("device.versionchanged")).getStringExtra("version"));

        sensor.setReading(600, 10, 20, 25.0, 50, 1000, 30, 100);
        sensor.notifyLive();
        idle(0);
        // For this sensor a sixth argument of 1000 comes back as VOC 3600, within 0.5.
        assertEquals(3600, AirPlanService.MAC_AQX_CONDITION.get(MAC).getVOC(), 0.5);
    }

    @Test
    public void unboundSensorStaysOffAndSwitchingOffNamesTheSensor() {
        String otherMac = "C0:FF:EE:00:00:07";
        StubSensor other = new StubSensor(app, otherMac, "air mentor pro");
        // Listed but not bound; the service must leave it off and write connect=false, since the
        // read below defaults to true.
        bind(otherMac, false);
        startFromAppStart();
        assertTrue(sensor.isConnected());
        assertFalse(other.isConnected());
        assertFalse(device(otherMac).getBoolean("connect", true));

        // the device settings' switch: connect=false and binddingchanged
        heard.clear();
        device(MAC).edit().putBoolean("connect", false).commit();
        app.sendBroadcast(new Intent("com.sytabex.planair.device.binddingchanged"));
        // One second lets the service react to binddingchanged and disconnect.
        idle(1000);
        assertFalse(sensor.isConnected());
        // At least one broadcast, and every one reports this sensor as disconnected.
        assertFalse(heard("device.connection").isEmpty());
        for (Intent off : heard("device.connection")) {
            assertFalse(off.getBooleanExtra("connection", true));
            assertEquals(MAC, off.getStringExtra("macAddress"));
        }
    }

    @Test
    public void tapOnTheFocusedSensorAsksItForADetect() {
        HomeActivity home = home();
        AirPlanWheelView wheel = (AirPlanWheelView) home.findViewById(R.id.airplan_home_wheel);
        // home() drew the window once, which makes the wheel lay out and focus this sensor's item.
        assertSame(wheelItem(home), wheel.getCurrentFocus());
        sensor.commands().clear();
        // The test takes the third child rectangle as the focused item's bounds.
        RectF focus = ((RectF[]) ReflectionHelpers.getField(wheel, "mChildsLayout"))[2];
        int[] at = new int[2];
        wheel.getLocationInWindow(at);
        // Window coordinates: the item's horizontal centre, 10 px above its bottom edge.
        float x = at[0] + focus.centerX(), y = at[1] + focus.bottom - 10;
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 1100 ms lets any delayed send after the tap reach the sensor.
        idle(1100);
        assertArrayEquals(new byte[]{4, 0, 0, 0, 3, 0, 0, 0}, sensor.commands().get(0));
    }

    /** Home with the first run done: its APP_START starts the service, which connects the bound sensor. */
    private HomeActivity home() {
        global().edit().putBoolean("OOBE", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher()).setup().get();
        serviceFromStarter();
        View decor = home.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(frame)); // Robolectric draws no frames; the wheel lays out and focuses on draw
        idle(0);
        return home;
    }

    /**
     * Starts the service through the receiver alone, without any activity.
     */
    private void startFromAppStart() {
        app.sendBroadcast(new Intent(APP_START));
        idle(0);
        serviceFromStarter();
    }

    /** Runs the service AirPlanServiceStarter started, through connection, setup and the history download. */
    private AirPlanService serviceFromStarter() {
        // getNextStartedService removes the Intent from the queue, so each call sees only starts
        // made since the last one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AirPlanService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(AirPlanService.class, started).create().startCommand(0, 1);
        // Four seconds of looper time covers connection, setup and the history download.
        idle(4000);
        return service.get();
    }

    private void drawer(HomeActivity home, String command) {
        ListView menu = (ListView) home.findViewById(R.id.lsv_drawer_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Rows are matched by their command field, not their shown text; a missing command
            // fails the test.
            if (command.equals(((HomeActivity.AirPlanMenu) menu.getAdapter().getItem(i)).command)) {
                menu.performItemClick(null, i, i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no drawer item " + command);
    }

    private AirPlanWheelView.AirPlanWheelViewChild wheelItem(HomeActivity home) {
        Map<String, AirPlanWheelView.AirPlanWheelViewChild> items =
                ReflectionHelpers.getField(ReflectionHelpers.getField(home, "mHomeFragement"), "mAirPlanView");
        return items.get(MAC);
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<Integer>();
        for (byte[] command : sensor.commands()) {
            // First byte of each command the sensor received, in order.
            codes.add((int) command[0]);
        }
        return codes;
    }

    private List<Intent> heard(String actionEnd) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : heard) {
            if (i.getAction().endsWith(actionEnd)) {
                found.add(i);
            }
        }
        return found;
    }

    private static Intent last(List<Intent> intents) {
        assertFalse(intents.isEmpty());
        return intents.get(intents.size() - 1);
    }

    private int count(String table, String where, String... args) {
        AirPlanDatabase db = new AirPlanDatabase(app);
        Cursor c = db.getReadableDatabase().query(table, null, where, args, null, null, null);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private SharedPreferences global() {
        return app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
    }

    private SharedPreferences device(String mac) {
        return app.getSharedPreferences("DEVICE_" + mac, Context.MODE_PRIVATE);
    }

    /** Lists the sensor as Device Center does, bound or not. */
    private void bind(String mac, boolean bound) {
        // The preference set is copied before adding, as a set returned by getStringSet must not
        // be modified.
        Set<String> macs = new HashSet<String>(global().getStringSet("BleAddresses", new HashSet<String>()));
        macs.add(mac);
        global().edit().putStringSet("BleAddresses", macs).commit();
        // connect is set true for bound and unbound sensors alike, so only bind differs.
        device(mac).edit().putBoolean("bind", bound).putBoolean("connect", true).commit();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs every task that falls due, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
