/*
 * Robolectric tests of the device center and per-device settings against StubSensor objects:
 * scanning with the Bluetooth prompt and filtering, binding a sensor so the service connects it,
 * each setting becoming a 20-byte command, CO2 calibration, rename, disconnect and unbind, keeping
 * the bound-address set on disk, and the list refresh's lifecycle. State lives in two
 * SharedPreferences files, GLOBAL with the BleAddresses set and DEVICE_<mac> with bind, connect,
 * name, SKU and deviceStatus; tests seed them through bind() or read them back. The service is
 * started by broadcasting APP_START and building the service it starts, and time only moves when
 * idle(ms) advances the main looper.
 */
package com.sytabex.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.service.AirPlanService;
import com.sytabex.airmentor.ui.AirPlanWheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.StubSensor;
import standin.StubServer;

/** Device Center (jobs.md J12) and the device settings (J13), against the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCenterTest {
    /**
     * Address of the sensor built in setUp; other sensors in the scan test use neighbouring
     * addresses.
     */
    static final String MAC = "C0:FF:EE:00:00:21";
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private StubSensor sensor;

    @Before
    public void setUp() {
        StubServer.start();
        // Clears the helper's static database field so each test opens a new one.
        ReflectionHelpers.setStaticField(AirPlanDatabaseHelper.class, "mAirPlanDatabase", null);
        // Clears Bluetooth shadow state left by earlier tests, then turns the adapter on; the scan
        // test turns it off again to see the prompt.
        ShadowBluetoothManager.reset();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network location provider is turned on before each test as well.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The default sensor, named air mentor, at MAC.
        sensor = new StubSensor(app, MAC, "air mentor");
    }

    @Test
    public void scanAsksForBluetoothAndListsFreeSensorsByStrength() {
        shadowOf(adapter).setEnabled(false);
        DeviceCenterActivity center = Robolectric.buildActivity(DeviceCenterActivity.class,
                new Intent(app, DeviceCenterActivity.class)).setup().get();
        // With Bluetooth off the center opens the permission dialog, found as the latest dialog.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.oobe_button_ble_permission_title), text(ask.findViewById(R.id.dialog_title)));
        ask.findViewById(R.id.dialog_button_accept).performClick();
        assertTrue(adapter.isEnabled());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty()); // the scan waits for the state change
        // A sent change from TURNING_ON to ON starts the scan; the button then reads stop.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON));
        idle(0);
        TextView search = (TextView) center.findViewById(R.id.device_center_search);
        assertEquals(app.getString(R.string.device_center_button_stop), search.getText().toString());

        // Four advertisers: the default one at -80, a second named sensor at -45, one with status
        // 0x21 at -30 and one named air mentor 2 at -20.
        sensor.setRssi(-80);
        StubSensor near = new StubSensor(app, "C0:FF:EE:00:00:22", "Air Mentor Pro");
        near.setRssi(-45);
        StubSensor busy = new StubSensor(app, "C0:FF:EE:00:00:23", "air mentor");
        busy.setStatus(0x21);
        busy.setRssi(-30);
        StubSensor other = new StubSensor(app, "C0:FF:EE:00:00:24", "air mentor 2");
        other.setRssi(-20);
        for (StubSensor s : new StubSensor[]{sensor, near, busy, other}) {
            assertEquals(1, s.advertise());
        }
        idle(0);
        ListView available = (ListView) center.findViewById(R.id.device_center_available_list);
        // Only two rows: the two strongest advertisers are left out.
        assertEquals(2, available.getAdapter().getCount());
        // Rows are ordered by signal, -45 before -80.
        assertRow(available, 0, "Air Mentor Pro", app.getString(R.string.preference_device_center_description, "C0:FF:EE:00:00:22", -45));
        assertRow(available, 1, "air mentor", app.getString(R.string.preference_device_center_description, MAC, -80));
        // The status-0x21 sensor is not listed, yet its status is saved as 0x20; 16 as the default
        // makes an unsaved value fail the check.
        assertEquals(0x20, device("C0:FF:EE:00:00:23").getInt("deviceStatus", 16));
        // No name is stored for the air mentor 2 sensor.
        assertNull(device("C0:FF:EE:00:00:24").getString("name", null));

        idle(3 * 60 * 1000); // the search stops itself after 3 minutes
        assertEquals(app.getString(R.string.device_center_button_search), search.getText().toString());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Searching again clears the list and registers one new scan callback.
        search.performClick();
        assertEquals(app.getString(R.string.device_center_button_stop), search.getText().toString());
        assertEquals(0, available.getAdapter().getCount());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void addBindsTheSensorTheServiceConnectsAndItsSettingsOpen() {
        // The service runs before any binding, so it has nothing to connect yet.
        startService();
        assertFalse(sensor.isConnected());
        DeviceCenterActivity center = Robolectric.buildActivity(DeviceCenterActivity.class,
                new Intent(app, DeviceCenterActivity.class)).setup().get();
        // The connected section stays hidden while nothing is bound.
        assertEquals(View.GONE, center.findViewById(R.id.device_center_connected).getVisibility());
        sensor.advertise();
        idle(0);
        ListView available = (ListView) center.findViewById(R.id.device_center_available_list);
        // Tapping the row binds the sensor: its address becomes the whole BleAddresses set and its
        // device file gets bind and connect true.
        row(available, 0).performClick();

        assertEquals(Collections.singleton(MAC), global().getStringSet("BleAddresses", null));
        assertTrue(device(MAC).getBoolean("bind", false));
        assertTrue(device(MAC).getBoolean("connect", false));
        // The tap also opens the settings screen for that address and moves the sensor from the
        // available list to the connected section.
        Intent settings = shadowOf(center).getNextStartedActivity();
        assertEquals(AirPlanDevicePreferenceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(MAC, settings.getStringExtra("macAddress"));
        assertEquals(0, available.getAdapter().getCount());
        assertEquals(View.VISIBLE, center.findViewById(R.id.device_center_connected).getVisibility());

        // Within three seconds of main-looper time the running service has connected the sensor.
        idle(3000);
        assertTrue(sensor.isConnected());
        ListView bound = (ListView) center.findViewById(R.id.device_center_connected_list);
        // The status text is the third entry of R.array.device_status.
        assertRow(bound, 0, "air mentor", app.getResources().getStringArray(R.array.device_status)[2]);
    }

    @Test
    public void eachSettingReachesTheSensorAsItsCommand() {
        AirPlanDevicePreferenceActivity settings = connectedSettings();
        // Commands sent while connecting are cleared so only the three settings below are counted.
        sensor.commands().clear();
        choose(settings, "LightLevel", "Low");
        choose(settings, "SoundNotification", "On");
        assertEquals("Low", find(settings, "LightLevel").getSummary());

        // The sleep dialog holds one TimePicker for both ends: it is set to the start, the finish
        // tab switches it, then it is set to the end.
        click(settings, "SleepMode");
        Dialog sleep = ShadowDialog.getLatestDialog();
        ((CheckBox) sleep.findViewById(R.id.device_sleep_mode)).setChecked(true);
        ((CheckBox) sleep.findViewById(R.id.device_sleep_mode_light)).setChecked(true);
        // Minutes since local midnight.
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
        // Both ends wrap past midnight with % 1440; for example now 23:00 = 1380 gives from 60
        // (01:00) and until 135 (02:15).
        int from = (now + 120) % 1440, until = (now + 195) % 1440; // a 75-minute window starting in 2 hours
        TimePicker picker = (TimePicker) sleep.findViewById(R.id.device_sleep_time_picker);
        picker.setHour(from / 60);
        picker.setMinute(from % 60);
        sleep.findViewById(R.id.device_setting_sleep_finish_tab).performClick();
        picker.setHour(until / 60);
        picker.setMinute(until % 60);
        ((AlertDialog) sleep).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        List<byte[]> sent = sensor.commands();
        assertEquals(3, sent.size());
        // Each command carries its code in byte 0 and its value at its own index: light level Low
        // is 2 at byte 11, sound On is 1 at byte 13.
        assertCommand(sent.get(0), 0x0B, 11, 2);
        assertCommand(sent.get(1), 0x0D, 13, 1);
        byte[] window = sent.get(2);
        assertCommand(window, 0x0E, 14, 0x11); // on, outside the window, sleep light
        // Bytes 15 and 16, high byte first, hold minutes until the window starts; the int
        // arguments widen to the double overload, whose delta of 1 allows a minute to tick over
        // during the test.
        assertEquals(120, ((window[15] & 0xFF) << 8 | (window[16] & 0xFF)), 1);
        // Bytes 17 and 18 hold the window length, 195 - 120 = 75 minutes.
        assertEquals(75, (window[17] & 0xFF) << 8 | (window[18] & 0xFF));
        // The summary shows both ends as HH:mm.
        assertEquals(String.format("%02d:%02d - %02d:%02d", from / 60, from % 60, until / 60, until % 60),
                find(settings, "SleepMode").getSummary());

        TimeZone zone = TimeZone.getDefault();
        // Current UTC minute of the day.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // Offset in minutes that makes the local clock read 223 = 03:43, folded into -720..719;
        // for example UTC minute 1000 gives 663, and 1000 + 663 = 1663, which wraps to 223.
        int offset = (int) (((223 - utcMinute) % 1440 + 1440 + 720) % 1440 - 720);
        // The zone ID is only a label; the raw offset sets the clock.
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "at 03:43"));
        try { // 22:45-06:30 at 03:43: the window began 298 minutes ago
            click(settings, "SleepMode");
            sleep = ShadowDialog.getLatestDialog();
            picker = (TimePicker) sleep.findViewById(R.id.device_sleep_time_picker);
            picker.setHour(22);
            picker.setMinute(45);
            sleep.findViewById(R.id.device_setting_sleep_finish_tab).performClick();
            picker.setHour(6);
            picker.setMinute(30);
            ((AlertDialog) sleep).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
        } finally {
            // Restores the real zone even if a dialog step fails, so later tests see it.
            TimeZone.setDefault(zone);
        }
        window = sent.get(sent.size() - 1);
        assertEquals(0x0E, window[0]);
        // The same field now holds 298: 22:45 is minute 1365, and 1440 - 1365 + 223 minutes pass
        // from it to 03:43.
        assertEquals(298, ((window[15] & 0xFF) << 8 | (window[16] & 0xFF)), 1);
        // Across midnight: 1440 - 1365 + 390 (06:30) = 465 minutes.
        assertEquals(465, (window[17] & 0xFF) << 8 | (window[18] & 0xFF));
    }

    @Test
    public void co2CalibrationShowsTheSensorsAnswerAndIsHiddenForSku2() {
        AirPlanDevicePreferenceActivity settings = connectedSettings();
        // Calibration runs twice, the sensor answering success first and failure second.
        for (boolean ok : new boolean[]{true, false}) {
            sensor.setCo2CalibrationResult(ok);
            click(settings, "CO2Calibrate");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            byte[] last = sensor.commands().get(sensor.commands().size() - 1);
            // Calibration is code 0x0A with 4 at byte 10.
            assertCommand(last, 0x0A, 10, 4);
            // The title reports the sensor's answer, and the preference stays enabled for another
            // try.
            assertEquals(app.getString(ok ? R.string.preference_title_device_co2_calibration_success
                    : R.string.preference_title_device_co2_calibration_failed), find(settings, "CO2Calibrate").getTitle());
            assertTrue(find(settings, "CO2Calibrate").isEnabled());
        }

        sensor.setModel("8096_AM"); // read on the next connection; the settings opened after it hide calibration
        // After the drop the service reconnects within three seconds and stores SKU2 for this
        // model.
        sensor.disconnect();
        idle(3000);
        assertTrue(sensor.isConnected());
        assertEquals("SKU2", device(MAC).getString("SKU", null));
        // A settings screen built now has no calibration preference, so find returns null.
        assertNull(find(settings(), "CO2Calibrate"));
    }

    @Test
    public void renameShowsOnTheHomeWheel() {
        // Seeds the binding so the service started from home connects the sensor.
        bind();
        global().edit().putBoolean("OOBE", true).commit();
        // Home is built from the launcher intent, and the service it starts is taken from the
        // started queue.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        serviceFromStarter();
        assertTrue(sensor.isConnected());
        // Home is paused while the settings screen is in front.
        home.pause();

        AirPlanDevicePreferenceActivity settings = settings();
        click(settings, "Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's view is the EditText itself, prefilled with the current name.
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals("air mentor", name.getText().toString());
        name.setText("Bedroom");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The new name is stored in the device file and shown as the ConnectionStatus title.
        assertEquals("Bedroom", device(MAC).getString("name", null));
        assertEquals("Bedroom", find(settings, "ConnectionStatus").getTitle());

        settings.finish();
        home.resume(); // asks the service for a reading, which names the wheel's item
        idle(1000);
        // The wheel's items, keyed by address, are read by reflection from home's fragment.
        Map<String, AirPlanWheelView.AirPlanWheelViewChild> items =
                ReflectionHelpers.getField(ReflectionHelpers.getField(home.get(), "mHomeFragement"), "mAirPlanView");
        assertEquals("Bedroom", items.get(MAC).getName());
    }

    @Test
    public void switchDisconnectsAndReconnectsAndUnbindLetsTheSensorGo() {
        AirPlanDevicePreferenceActivity settings = connectedSettings();
        // The first click turns connect off in the device file at once; the link drops within a
        // second.
        click(settings, "ConnectionStatus");
        assertFalse(device(MAC).getBoolean("connect", true));
        idle(1000);
        assertFalse(sensor.isConnected());
        // While disconnected the summary shows the address and the device settings are disabled.
        assertEquals(MAC, find(settings, "ConnectionStatus").getSummary());
        assertFalse(find(settings, "LightLevel").isEnabled());

        // A second click reconnects within three seconds and re-enables them.
        click(settings, "ConnectionStatus");
        idle(3000);
        assertTrue(sensor.isConnected());
        assertTrue(find(settings, "LightLevel").isEnabled());

        click(settings, "UnbindDevice");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.preference_device_unbind_waring_message), shadowOf(warning).getMessage());
        // Confirming unbind finishes the screen and clears both bind and connect.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(settings.isFinishing());
        assertFalse(device(MAC).getBoolean("bind", true));
        assertFalse(device(MAC).getBoolean("connect", true));
        idle(1000);
        assertFalse(sensor.isConnected());
        idle(10 * 60 * 1000); // the service's periodic checks leave it alone
        assertFalse(sensor.isConnected());
    }

    @Test
    public void addKeepsTheSetOnDiskWithTheSensorsAlreadyBound() throws Exception {
        // Another address is already bound and saved before the new sensor is added.
        final String other = "C0:FF:EE:00:00:22";
        global().edit().putStringSet("BleAddresses", new HashSet<String>(Collections.singleton(other))).commit();
        DeviceCenterActivity center = Robolectric.buildActivity(DeviceCenterActivity.class,
                new Intent(app, DeviceCenterActivity.class)).setup().get();
        sensor.advertise();
        idle(0);
        row((ListView) center.findViewById(R.id.device_center_available_list), 0).performClick();
        final File stored = new File(app.getDataDir(), "shared_prefs/GLOBAL.xml");   // what a restart reads
        // Waits for MAC to appear in the file itself, then requires the earlier address there too,
        // so adding did not replace the set.
        Wait.until(() -> new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains(MAC), 5000);
        assertTrue(new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains(other));
    }

    @Test
    public void listRefreshRunsOnlyWhileTheCenterShows() {
        ActivityController<DeviceCenterActivity> center = Robolectric.buildActivity(DeviceCenterActivity.class,
                new Intent(app, DeviceCenterActivity.class)).setup();
        // Handler and runnable are private fields read by reflection; hasCallbacks tells whether
        // the refresh is queued.
        Handler handler = ReflectionHelpers.getField(center.get(), "mHandler");
        Runnable refresh = ReflectionHelpers.getField(center.get(), "mRefreshAdapter");
        assertTrue(handler.hasCallbacks(refresh));
        // Pausing removes the refresh, resuming posts it again, and after destroy it is not
        // queued.
        center.pause();
        assertFalse(handler.hasCallbacks(refresh));
        center.resume();
        assertTrue(handler.hasCallbacks(refresh));
        center.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(refresh));
    }

    /** The bound sensor connected by the service, and its settings as Device Center opens them. */
    private AirPlanDevicePreferenceActivity connectedSettings() {
        // The binding is seeded before the service starts, so its start connects the sensor.
        bind();
        startService();
        assertTrue(sensor.isConnected());
        return settings();
    }

    private AirPlanDevicePreferenceActivity settings() {
        // Opens the settings for MAC the way the center does, with the macAddress extra.
        return Robolectric.buildActivity(AirPlanDevicePreferenceActivity.class,
                new Intent(app, AirPlanDevicePreferenceActivity.class).putExtra("macAddress", MAC)).setup().get();
    }

    private void bind() {
        // Replaces the whole bound set with MAC alone and marks the device bound and to connect;
        // commit writes synchronously.
        global().edit().putStringSet("BleAddresses", new HashSet<String>(Collections.singleton(MAC))).commit();
        device(MAC).edit().putBoolean("bind", true).putBoolean("connect", true).commit();
    }

    private void startService() {
        // Idling delivers the APP_START broadcast before the service it starts is run by hand.
        app.sendBroadcast(new Intent("com.sytabex.airmentor.service.APP_START"));
        idle(0);
        serviceFromStarter();
    }

    private void serviceFromStarter() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AirPlanService.class.getName(), started.getComponent().getClassName());
        // Creates and starts the service, then gives it four seconds of main-looper time, enough
        // for the connections the tests check.
        Robolectric.buildService(AirPlanService.class, started).create().startCommand(0, 1);
        idle(4000);
    }

    /** Taps the preference's row in the settings list and lets the main looper run. */
    static void click(AirPlanDevicePreferenceActivity settings, String key) {
        tap(settings, key);
        idle(0);
    }

    static void tap(AirPlanDevicePreferenceActivity settings, String key) {
        // Rows come from the fragment's list with the id android.R.id.list; items that are not
        // Preferences are skipped.
        ListView list = (ListView) settings.airPlanDevicePreferenceFragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, rows.getItemId(i));
                return;
            }
        }
        // No row with this key fails the test.
        fail("no preference row " + key);
    }

    static Preference find(AirPlanDevicePreferenceActivity settings, String key) {
        // Returns null for a key the screen lacks, which the calibration test relies on.
        return settings.airPlanDevicePreferenceFragment.findPreference(key);
    }

    /** Opens a list preference and picks the entry with this label. */
    private static void choose(AirPlanDevicePreferenceActivity settings, String key, String entry) {
        click(settings, key);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            // Entries are compared by toString; the position also serves as the id.
            if (entry.equals(choices.getAdapter().getItem(i).toString())) {
                choices.performItemClick(null, i, i);
                idle(0);
                return;
            }
        }
        fail("no entry " + entry + " in " + key);
    }

    private static void assertCommand(byte[] command, int code, int at, int value) {
        // Every command is 20 bytes; byte 0 is compared signed, which matches for codes up to
        // 0x7F, while the value is read unsigned.
        assertEquals(20, command.length);
        assertEquals(code, command[0]);
        assertEquals(value, command[at] & 0xFF);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void assertRow(ListView list, int position, String title, String summary) {
        View row = row(list, position);
        // Rows use the platform title and summary ids.
        assertEquals(title, text(row.findViewById(android.R.id.title)));
        assertEquals(summary, text(row.findViewById(android.R.id.summary)));
    }

    private static String text(View view) {
        // A missing view fails here rather than in the cast.
        assertNotNull(view);
        return ((TextView) view).getText().toString();
    }

    private SharedPreferences global() {
        // GLOBAL holds the BleAddresses set; the DEVICE_<mac> file below holds one sensor's flags.
        return app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
    }

    private SharedPreferences device(String mac) {
        // One file per sensor, named from its address.
        return app.getSharedPreferences("DEVICE_" + mac, Context.MODE_PRIVATE);
    }

    static void idle(long ms) {
        // Advances the main looper clock by ms and runs what falls due; 0 runs only what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
