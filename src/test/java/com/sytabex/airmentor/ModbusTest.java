/*
 * Robolectric tests for AirPlanService's Modbus link to StubModbusProxy and for
 * CHTModBusConfigurationActivity, the screen that edits its settings. setUp points the "CHTProxy"
 * preferences at the proxy's local port with register "AM-13" and turns the
 * HomeActivity.ENABLE_CHT_PROXY flag on. Tests start the service through the APP_START broadcast,
 * wait for the proxy to receive the register, then read registers, send error frames or drop the
 * link, moving the main looper's clock to time the reconnects. retryScheduled must be called
 * before moving the clock, because the retry delay only counts from when the link thread schedules
 * it.
 */
package com.sytabex.airmentor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytabex.airmentor.service.AirPlanService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import standin.StubModbusProxy;
import standin.StubSensor;
import standin.StubServer;

/** The Modbus slave towards the telecom proxy (jobs.md J33) and its configuration screen (J32). */
@RunWith(RobolectricTestRunner.class)
public class ModbusTest {
    /**
     * MAC is bound and connected; UNBOUND is listed but has bind false, so it must not count.
     */
    private static final String MAC = "C0:FF:EE:00:00:13";
    private static final String UNBOUND = "C0:FF:EE:00:00:14";
    private Application app;
    private StubModbusProxy proxy;
    private AirPlanService service;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The preferences carry whatever port proxy.port() reports instead of a fixed number.
        proxy = new StubModbusProxy(0);
        cht().edit().putString("proxyIP", "127.0.0.1").putInt("proxyPort", proxy.port())
                .putString("register", "AM-13").commit();
        HomeActivity.ENABLE_CHT_PROXY = true;
    }

    @After
    public void tearDown() throws Exception {
        HomeActivity.ENABLE_CHT_PROXY = false;
        // The flag is cleared before the change broadcast, and the looper idled to deliver it, so
        // the service closes its link before the proxy closes.
        app.sendBroadcast(new Intent("com.sytabex.planair.cht.proxy.change"));   // the service closes its link
        shadowOf(Looper.getMainLooper()).idle();
        proxy.close();
    }

    @Test
    public void proxyReadsBoundSensorCountAndLastLiveReading() throws Exception {
        app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit()
                .putStringSet("BleAddresses", new HashSet<>(Arrays.asList(MAC, UNBOUND)))
                .putFloat("latitude", 25.0478f).putFloat("longitude", 121.5319f).commit();
        device(MAC).edit().putBoolean("bind", true).putBoolean("connect", true).commit();
        device(UNBOUND).edit().putBoolean("bind", false).commit();
        StubSensor sensor = new StubSensor(app, MAC, "air mentor");
        // The Bluetooth adapter is enabled so the service can reach the sensor.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        startService();
        assertEquals("AM-13", proxy.awaitRegister(5000));

        // Nine holding registers from address 1: word 0 is the bound-sensor count, 1 even though
        // two addresses are listed, and words 5–6 and 7–8 each pair into one float for latitude
        // and longitude.
        int[] gateway = proxy.read(StubModbusProxy.READ_HOLDING, 1, 9);
        assertEquals("bound sensors", 1, gateway[0]);
        assertEquals(25.0478f, StubModbusProxy.toFloat(gateway[5], gateway[6]), 1e-4f);
        assertEquals(121.5319f, StubModbusProxy.toFloat(gateway[7], gateway[8]), 1e-4f);

        sensor.setReading(600, 37, 52, 24.5, 55, 120, 41, 90);
        live(sensor);
        // Seven input registers from 0x0113, the first sensor's block; the next address, 0x0114,
        // holds PM2.5, 37 here.
        assertArrayEquals(new int[]{41, 37, 52, 600, 120, 645, 550}, proxy.read(StubModbusProxy.READ_INPUT, 0x0113, 7));
        sensor.setReading(650, 44, 60, 24.5, 55, 120, 48, 90);
        live(sensor);
        // After a second reading the register must hold the new PM2.5, 44, not the first one.
        assertEquals("PM2.5 of the last reading", 44, proxy.read(StubModbusProxy.READ_INPUT, 0x0114, 1)[0]);
        // The block at 0x0213 lies 0x100 above the first; with one bound sensor it must read as
        // three zeros.
        assertArrayEquals("no second bound sensor", new int[3], proxy.read(StubModbusProxy.READ_INPUT, 0x0213, 3));
    }

    @Test
    public void drawerOpensConfigurationWhoseSavedRetryTimeIsWhatTheSlaveWaits() throws Exception {
        app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("OOBE", true).commit();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // The service intent was already queued by HomeActivity, so only the run step is needed.
        runStartedService();   // HomeActivity's APP_START reached the starter
        assertEquals("AM-13", proxy.awaitRegister(5000));
        // Waits for the status notification to say "Connected" so that the save below closes a
        // live link.
        Wait.until(() -> "Connected".equals(status()), 10000);   // the link is up before it is saved over

        ListView drawer = home.findViewById(R.id.lsv_drawer_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if ("CHT_Proxy".equals(((HomeActivity.AirPlanMenu) drawer.getAdapter().getItem(i)).command))
                drawer.performItemClick(null, i, i);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(CHTModBusConfigurationActivity.class.getName(), open.getComponent().getClassName());
        // Stopped like a screen covered by the one it launched.
        controller.pause().stop();   // covered by the screen it opened
        CHTModBusConfigurationActivity screen = Robolectric.buildActivity(CHTModBusConfigurationActivity.class, open).setup().get();
        assertEquals("127.0.0.1", text(screen, R.id.editProxyIP));
        assertEquals(String.valueOf(proxy.port()), text(screen, R.id.editProxyPort));
        assertEquals("AM-13", text(screen, R.id.editRegister));
        // Before any save the retry field shows the default of 30000 ms.
        assertEquals("30000", text(screen, R.id.editRetryTimeout));

        ((EditText) screen.findViewById(R.id.editRegister)).setText("AM-13B");
        ((EditText) screen.findViewById(R.id.editRetryTimeout)).setText("");
        screen.findViewById(R.id.buttonCommit).performClick();
        // An empty retry time must keep the screen open and move focus to that field.
        assertFalse("an empty retry time is not saved", screen.isFinishing());
        assertTrue(screen.findViewById(R.id.editRetryTimeout).isFocused());
        ((EditText) screen.findViewById(R.id.editRetryTimeout)).setText("4000");
        screen.findViewById(R.id.buttonCommit).performClick();
        assertTrue(screen.isFinishing());
        // Saved as a long under retryTimeout; a fresh screen must show it back.
        assertEquals(4000L, cht().getLong("retryTimeout", 0));
        assertEquals("4000", text(Robolectric.buildActivity(CHTModBusConfigurationActivity.class).setup().get(), R.id.editRetryTimeout));

        // The save closed the running link; once its thread has scheduled a retry, 5000 ms passes
        // the new 4000 ms delay.
        retryScheduled();   // of the link the save closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("the saved settings reconnect", "AM-13B", proxy.awaitRegister(5000));
        // Dropping the link must set the status to "Lost connect." and schedule a new retry.
        proxy.drop();
        Wait.until(() -> "Lost connect.".equals(status()), 10000);
        retryScheduled();
        // 3900 ms is just under the 4000 ms delay, so no register may arrive; 100 ms more reaches
        // it exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull("no retry before 4 s", proxy.awaitRegister(500));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("AM-13B", proxy.awaitRegister(5000));
    }

    @Test
    public void errorFrameCodeThreeShowsItsMessageInConfigurationScreen() throws Exception {
        startService();
        assertEquals("AM-13", proxy.awaitRegister(5000));
        proxy.sendError(3);
        // The slave is expected to store the error code from the frame under lastErrorCode.
        Wait.until(() -> cht().getLong("lastErrorCode", 0) == 3, 10000);
        retryScheduled();
        CHTModBusConfigurationActivity screen = Robolectric.buildActivity(CHTModBusConfigurationActivity.class).setup().get();
        // The screen must show the code's message with the code in brackets.
        assertEquals("Server Error: Connection ID不在白名單內. (3)", text(screen, R.id.textLastError));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));   // default retryTimeout
        assertEquals("AM-13", proxy.awaitRegister(5000));
        // Default -1 so a removed key fails the check; a new attempt must store 0.
        assertEquals("a new attempt clears the code", 0, cht().getLong("lastErrorCode", -1));
    }

    @Test
    public void saveAfterAFailedFirstAttemptKeepsOneLink() throws Exception {
        int closedPort;
        // A socket opened on a free port and closed at once leaves a port with nothing listening,
        // so the first attempt fails.
        try (ServerSocket nobody = new ServerSocket(0)) {
            closedPort = nobody.getLocalPort();
        }
        cht().edit().putInt("proxyPort", closedPort).commit();
        startService();
        retryScheduled();   // the first attempt failed: a retry is due in 30 s
        CHTModBusConfigurationActivity screen = Robolectric.buildActivity(CHTModBusConfigurationActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editProxyPort)).setText(String.valueOf(proxy.port()));
        // Saving a working port must connect at once, and 31 s, past the 30 s retry already due,
        // must not open a second link.
        screen.findViewById(R.id.buttonCommit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AM-13", proxy.awaitRegister(5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull("the due retry leaves the live link alone", proxy.awaitRegister(1000));
    }

    @Test
    public void twoRequestsInOneWriteAreBothAnswered() throws Exception {
        startService();
        assertEquals("AM-13", proxy.awaitRegister(5000));
        // The proxy's private client socket, read by reflection, lets the test send raw bytes.
        Socket link = ReflectionHelpers.getField(proxy, "client");
        // Two Modbus TCP requests of 12 bytes each: transaction id 1 or 2, protocol 0, length 6,
        // unit 1, function 3 (read holding registers), start 2 or 3, quantity 1.
        link.getOutputStream().write(new byte[]{   // holding register 2, then register 3, in one segment
                0, 1, 0, 0, 0, 6, 1, 3, 0, 2, 0, 1,
                0, 2, 0, 0, 0, 6, 1, 3, 0, 3, 0, 1});
        byte[] replies = new byte[22];
        new DataInputStream(link.getInputStream()).readFully(replies);
        // Each reply is 11 bytes: same transaction id, length 5, unit 1, function 3, byte count 2,
        // value; register 2 reads 30 and register 3 reads 1.
        assertArrayEquals(new byte[]{0, 1, 0, 0, 0, 5, 1, 3, 2, 0, 30, 0, 2, 0, 0, 0, 5, 1, 3, 2, 0, 1}, replies);
    }

    /** Starts the service as the app does: APP_START to the starter receiver, which starts it. */
    private void startService() {
        app.sendBroadcast(new Intent("com.sytabex.airmentor.service.APP_START"));
        runStartedService();
    }

    private void runStartedService() {
        // Idling delivers the broadcast to the starter, whose started service intent is then
        // checked and run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AirPlanService.class.getName(), service.getComponent().getClassName());
        // Created and started with flags 0 and start id 1; the instance is kept so retryScheduled
        // can reach its fields.
        this.service = Robolectric.buildService(AirPlanService.class, service).create().startCommand(0, 1).get();
    }

    /**
     * Waits until the slave's link thread has ended: it schedules the retry on the main looper, then clears the
     * slave's socket field. The retry delay counts from there on the looper's clock.
     */
    private void retryScheduled() throws Exception {
        Object slave = ReflectionHelpers.getField(service, "chtModBus");
        // Waits at most 10 s for the socket field to clear.
        Wait.until(() -> ReflectionHelpers.getField(slave, "socket") == null, 10000);
    }

    /** Sends the sensor's reading once the service listens (it discovers after a delay), and waits until it is stored. */
    private void live(StubSensor sensor) throws Exception {
        // TICK before the reading, so the second wait can tell when a new reading has been stored.
        long tick = device(MAC).getLong("TICK", 0);
        Wait.until(() -> {
            // Each round moves the clock 500 ms so the service's delayed discovery can run, until
            // the sensor accepts the notification.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return sensor.notifyLive();
        }, 10000);
        Wait.until(() -> device(MAC).getLong("TICK", 0) != tick, 5000);
    }

    private String status() {
        // Status text of notification 99998, or null when none is posted; a notification without
        // text gives the string "null".
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99998);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String text(android.app.Activity a, int id) {
        // The cast to TextView also covers EditText fields.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private SharedPreferences cht() {
        return app.getSharedPreferences("CHTProxy", Context.MODE_PRIVATE);
    }

    private SharedPreferences device(String mac) {
        return app.getSharedPreferences("DEVICE_" + mac, Context.MODE_PRIVATE);
    }
}
