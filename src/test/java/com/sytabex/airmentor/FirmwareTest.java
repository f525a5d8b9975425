/*
 * Drives a sensor firmware upgrade end to end from the device settings screen. setUp connects a
 * StubSensor through AirPlanService and opens AirPlanDevicePreferenceActivity for it. Each test
 * then loads a version and an image into StubServer, taps "UpdateNow" and judges the outcome by
 * that preference's summary text. Extra receivers on the upgrade progress action watch the dialog,
 * count chunks, and press back or abort mid-transfer. HTTP replies come in on background threads,
 * so waiting mixes real sleeps with main-looper steps. StubServer's firmware is static and is
 * cleared after every test.
 */
package com.sytabex.airmentor;

import static com.sytabex.airmentor.DeviceCenterTest.MAC;
import static com.sytabex.airmentor.DeviceCenterTest.find;
import static com.sytabex.airmentor.DeviceCenterTest.idle;
import static com.sytabex.airmentor.DeviceCenterTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.server.AirPlanServer;
import com.sytabex.airmentor.service.AirPlanDevice;
import com.sytabex.airmentor.service.AirPlanService;
import com.sytabex.airmentor.util.Utils;

import org.junit.After;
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
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cz.msebera.android.httpclient.Header;

import standin.StubSensor;
import standin.StubServer;

/** Firmware upgrade over BLE (jobs.md J14) from the device settings' "UpdateNow", on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Version query endpoint, used to count requests in StubServer.received, to make one fail, or
     * to intercept it.
     */
    private static final String QUERY = "queryFirmwareVersion.php";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubSensor sensor;
    private AirPlanDevicePreferenceActivity settings;

    @Before
    public void setUp() {
        StubServer.start();
        // Drops the helper's static database so each test starts from an empty store.
        ReflectionHelpers.setStaticField(AirPlanDatabaseHelper.class, "mAirPlanDatabase", null);
        ShadowBluetoothManager.reset();
        // The adapter is switched on before the service is started below.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        sensor = new StubSensor(app, MAC, "air mentor"); // firmware "AP_1.05"
        app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit()
                .putStringSet("BleAddresses", new HashSet<String>(Collections.singleton(MAC))).commit();
        // The broadcast leads to a started service. Robolectric records started services but does
        // not run them, so the recorded intent is fed to buildService and driven by hand. Without
        // the broadcast first, getNextStartedService would return null.
        app.sendBroadcast(new Intent("com.sytabex.airmentor.service.APP_START"));
        idle(0);
        Robolectric.buildService(AirPlanService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(4000);
        assertTrue(sensor.isConnected());
        settings = Robolectric.buildActivity(AirPlanDevicePreferenceActivity.class,
                new Intent(app, AirPlanDevicePreferenceActivity.class).putExtra("macAddress", MAC)).setup().get();
        // The summary starts as the sensor's version, and updateNow waits for it to change from
        // that.
        assertEquals("1.05", summary());
    }

    @After
    public void tearDown() {
        // Clears the static firmware so the next test sees none unless it sets its own.
        StubServer.setFirmware(null, null);
    }

    @Test
    public void newerVersionIsDownloadedSentInChunksAndBackWaitsForIt() throws Exception {
        // 1509 bytes is 75 full 20-byte chunks plus one of 9 bytes, which gives the 76 transfer
        // broadcasts counted below.
        byte[] image = image(1509);
        StubServer.setFirmware("1.07", image);
        // StubServer keeps requests across tests, so downloads are counted relative to this
        // baseline; exactly one more is expected.
        int downloads = StubServer.received("AM_1.07.ota.bin").size();
        final Map<Integer, String> shown = new HashMap<Integer, String>(); // state: the dialog's message
        final List<Integer> sent = new ArrayList<Integer>(); // progress of each chunk
        // Held in an array so the anonymous receiver can write it.
        final boolean[] backLeft = {true};
        app.registerReceiver(new BroadcastReceiver() { // after the fragment's own receiver
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra("UpgradeState", -99);
                ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
                // For each state, records whether the latest progress dialog was on screen and its
                // message; null means it was hidden by then.
                shown.put(state, progress.isShowing() ? String.valueOf(shadowOf(progress).getMessage()) : null);
                if (state == AirPlanDevice.FirmwareUpgradeState.TRANSFER.getValue()) {
                    sent.add(intent.getIntExtra("UpgradeProgress", -1));
                    // At the tenth chunk the transfer is under way, and pressing back must not
                    // finish the activity.
                    if (sent.size() == 10) {
                        settings.onBackPressed();
                        backLeft[0] = settings.isFinishing();
                    }
                }
            }
        }, new IntentFilter("com.sytabex.planair.device.progressfirewareupgrade"));

        updateNow();
        assertEquals(app.getString(R.string.preference_device_updrage_success), summary());
        assertArrayEquals(image, sensor.received());
        assertEquals(downloads + 1, StubServer.received("AM_1.07.ota.bin").size());
        assertEquals(app.getString(R.string.preference_device_updrage_message_checkversion), shown.get(-2));
        assertEquals(app.getString(R.string.preference_device_updrage_message_transfer), shown.get(4));
        assertNull(shown.get(7)); // dismissed when done
        assertEquals(76, sent.size()); // 20-byte chunks, the last one 9 bytes
        // The last of the 76 progress values is 100.
        assertEquals(100, (int) sent.get(75));
        assertFalse(backLeft[0]);
        // Once the transfer is over, back finishes the screen as usual.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void imageOver32767BytesIsSentWholeAndVerified() throws Exception {
        // 40000 is above 32767, the largest signed 16-bit value; the image must still arrive byte
        // for byte and pass verification.
        byte[] image = image(40000);
        StubServer.setFirmware("1.07", image);
        updateNow();
        assertEquals(app.getString(R.string.preference_device_updrage_success), summary());
        assertArrayEquals(image, sensor.received());
    }

    @Test
    public void abortDuringTheTransferIsReportedAsTheUsers() throws Exception {
        StubServer.setFirmware("1.07", image(1509));
        app.registerReceiver(new BroadcastReceiver() {
            // Counts the TRANSFER broadcasts this receiver has seen.
            int chunks;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("UpgradeState", -99) == AirPlanDevice.FirmwareUpgradeState.TRANSFER.getValue()
                        && ++chunks == 10) {
                    // On the tenth chunk, sends the abort action addressed to this sensor's MAC.
                    app.sendBroadcast(new Intent("com.sytabex.planair.device.reqfirewareupgrade.abord")
                            .putExtra("macAddress", MAC));
                }
            }
        }, new IntentFilter("com.sytabex.planair.device.progressfirewareupgrade"));
        updateNow();
        assertEquals(app.getString(R.string.preference_device_updrage_user_abord), summary());
        // Fewer than all 1509 bytes reached the sensor.
        assertTrue(sensor.received().length < 1509);
    }

    @Test
    public void sameVersionAsTheSensorsIsTheLatest() throws Exception {
        // The server offers the same version the sensor already reports.
        StubServer.setFirmware("1.05", image(800));
        int downloads = StubServer.received("AM_1.05.ota.bin").size();
        updateNow();
        assertEquals("1.05" + app.getString(R.string.preference_device_latest_version), summary());
        // No image is downloaded, nothing is sent, and the fragment is not left busy.
        assertEquals(downloads, StubServer.received("AM_1.05.ota.bin").size());
        assertEquals(0, sensor.received().length);
        assertFalse(settings.airPlanDevicePreferenceFragment.isBusy());
    }

    @Test
    public void imageOtherThanTheCheckedOneFailsVerification() throws Exception {
        StubServer.setFirmware("1.07", image(900));
        // Baseline, so the loop below can see when this tap's query arrives.
        int asked = StubServer.received(QUERY).size();
        tap(settings, "UpdateNow"); // the reply waits on the main looper until the image is changed
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s of real time for StubServer to record the query, without stepping the
        // main looper.
        while (StubServer.received(QUERY).size() == asked && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(300); // the reply with the first image's CRC32 is on its way
        // image(900) gives the same bytes as the image set above. Flipping the low bit of byte 450
        // keeps the size but makes the download differ from the image the reply was built from.
        byte[] other = image(900);
        other[450] ^= 1;
        StubServer.setFirmware("1.07", other);
        // waitFor steps the looper, so the queued reply and the download get handled until an
        // outcome replaces "1.05".
        waitFor(() -> !summary().equals("1.05"));
        assertEquals(app.getString(R.string.preference_device_updrage_verify_failed), summary());
        assertEquals(0, sensor.received().length);
    }

    @Test
    public void unreachableServerAndFailedDownloadAreReported() throws Exception {
        StubServer.failNext(QUERY);
        updateNow();
        assertEquals(app.getString(R.string.preference_device_updrage_no_notwork), summary());

        // A second round on the same screen. updateNow still works because the no-network summary
        // differs from the download-failed one.
        StubServer.setFirmware("1.07", image(700));
        StubServer.failNext("AM_1.07.ota.bin");
        updateNow();
        assertEquals(app.getString(R.string.preference_device_updrage_download_failed), summary());
        assertEquals(0, sensor.received().length);
    }

    @Test
    public void localImageIsFlashedWithoutAskingTheServer() throws Exception {
        byte[] image = image(640);
        // The image is written under Utils.applicationPath with this name; the assertions show it
        // is flashed and no version query is made.
        File local = new File(Utils.applicationPath, "PlanAir-BCM920737TAG_Q32-rom-ram-Wiced-release.ota.bin");
        local.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(local);
        out.write(image);
        out.close();
        int asked = StubServer.received(QUERY).size();
        // Deleted in finally, so later tests that expect a server query never find the file.
        try {
            updateNow();
        } finally {
            local.delete();
        }
        assertEquals(app.getString(R.string.preference_device_updrage_success), summary());
        assertArrayEquals(image, sensor.received());
        assertEquals(asked, StubServer.received(QUERY).size());
    }

    @Test
    public void answerWithoutAnImageEndsTheUpgradeAsNoNewVersion() throws Exception {
        // The real client is kept to pass other requests through, and is put back in finally.
        final AsyncHttpClient client = AirPlanServer.getServer(app);
        try {
            // Two answers: RET_OK with no firmware object, and a firmware entry whose downloadPath
            // is empty.
            for (final String answer : new String[]{"{\"ret\":\"RET_OK\"}",
                    "{\"ret\":\"RET_OK\",\"firmware\":{\"version\":\"1.07\",\"downloadPath\":\"\"}}"}) {
                // Replaces the static client. Query GETs are answered synchronously inside get, so
                // no network thread is involved and idle(0) is enough.
                ReflectionHelpers.setStaticField(AirPlanServer.class, "mAsyncHttpClient", new AsyncHttpClient() {
                    @Override
                    public RequestHandle get(String url, ResponseHandlerInterface handler) {
                        if (!url.endsWith(QUERY)) {
                            return client.get(url, handler);
                        }
                        ((AsyncHttpResponseHandler) handler).onSuccess(200, new Header[0], answer.getBytes());
                        return null;
                    }
                });
                tap(settings, "UpdateNow");
                idle(0);
                assertFalse(answer, ShadowDialog.getLatestDialog().isShowing());
                assertEquals(app.getString(R.string.preference_device_updrage_no_new_version), summary());
                // Resets the summary so the second answer is judged on its own outcome, not on
                // text left by the first.
                find(settings, "UpdateNow").setSummary("1.05");
            }
        } finally {
            ReflectionHelpers.setStaticField(AirPlanServer.class, "mAsyncHttpClient", client);
        }
    }

    @Test
    public void leavingBeforeTheVersionQueryFailsIsQuiet() throws Exception {
        // A separate activity, so it can be destroyed while the setUp screen stays open.
        ActivityController<AirPlanDevicePreferenceActivity> left = Robolectric.buildActivity(AirPlanDevicePreferenceActivity.class,
                new Intent(app, AirPlanDevicePreferenceActivity.class).putExtra("macAddress", MAC)).setup();
        StubServer.failNext(QUERY);
        int asked = StubServer.received(QUERY).size();
        tap(left.get(), "UpdateNow");
        idle(0);
        // The screen is torn down after the query is sent but before its failure is delivered.
        left.pause().stop().destroy();
        Wait.until(() -> StubServer.received(QUERY).size() > asked, 10000);
        // No assertion follows: the test passes when the late failure is handled without an
        // exception.
        Wait.settle(500);   // the failure reaches the main thread, where the screen is gone
    }

    /** Taps "UpdateNow" and waits for the summary to give the outcome. */
    private void updateNow() throws Exception {
        // If the outcome text equals the summary before the tap, waitFor times out after 10 s.
        String before = summary();
        tap(settings, "UpdateNow");
        waitFor(() -> !summary().equals(before));
    }

    private String summary() {
        // String.valueOf turns a null summary into "null", so the equals calls never throw.
        return String.valueOf(find(settings, "UpdateNow").getSummary());
    }

    /** Runs the main looper in small steps while the HTTP replies come in. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            // Advances the main looper by 10 ms and sleeps 10 ms of real time, so background HTTP
            // threads can post replies that the next step runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // One more idle(0) once the condition holds.
        idle(0);
    }

    private static byte[] image(int size) {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            // Deterministic: equal sizes give equal bytes. The i*31+7 pattern varies from byte to
            // byte, so a dropped or shifted chunk shows up in assertArrayEquals.
            image[i] = (byte) (i * 31 + 7);
        }
        return image;
    }
}
