package com.sytabex.airmentor.service;

import static com.sytabex.airmentor.service.AirPlanDevice.GattsUpdrageQueue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.sytabex.airmentor.HomeActivity;
import com.sytabex.airmentor.R;
import com.sytabex.airmentor.database.AirPlanDatabase;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.server.AirPlanServer;
import com.sytabex.airmentor.server.ChtModBus;
import com.sytabex.airmentor.service.AirPlanDevice.FirmwareUpgradeResult;
import com.sytabex.airmentor.service.AirPlanDevice.FirmwareUpgradeState;
import com.sytabex.airmentor.service.AirPlanDevice.GattDeviceUpgrade;
import com.sytabex.airmentor.service.AirPlanDevice.GattQueue;
import com.sytabex.airmentor.util.GeoService;
import com.sytabex.airmentor.util.ScanRecord;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXEvent;
import com.sytabex.data.provider.AQXHistory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service is both started and bound: all setup (receivers, device checks, upload loops)
 * happens in onStartCommand, while onBind only makes sure mContext and mHandler exist, so a client
 * that binds without starting the service gets a binder but no device handling.
 */
public class AirPlanService extends Service {
    private static final Logger LOG = LoggerFactory.getLogger(AirPlanService.class);
    private static final boolean AUTO_CONNECT = true;
    private static final long RE_SCAN_PERIOD_LONG = 10 * 60 * 1000;
    /**
     * 180 000 ms, three minutes: the delay of the next device check after a GATT disconnect, and
     * after a checkBLEDevices pass that had to post at least one new connect.
     */
    private static final long RE_SCAN_PERIOD = 180 * 1000;
    private static final long RE_SCAN_PERIOD_SHORT = 20 * 1000;
    /**
     * Wait of 300 ms between a successful connect callback and discoverServices, applied by
     * posting DiscoverRunnable.
     */
    private static final long DELAY_RISCOVER = 300;
    /**
     * A zero delay still goes through postDelayed, so the next GattQueue step runs on the main
     * looper after the current GATT callback has returned rather than inside it.
     */
    private static final long DELAY_GATT_COMMAND = 0;
    /**
     * Ten minutes (600 000 ms) between device checks when the last pass found nothing new to
     * connect.
     */
    private static final long REPORT_PERIOD = 10 * 60 * 1000;
    /**
     * Ten minutes between upload attempts that found too little data or failed, and between event
     * performance refreshes.
     */
    private static final long EVENT_REFRESH_PERIOD = 10 * 60 * 1000;
    /**
     * Ten seconds before retrying connect after a failure status or a failed discovery, and before
     * the device check that follows a status 133.
     */
    private static final long DELAY_GATT_RETRY = 10000;
    /**
     * When the adapter turns on, the device check is not run at once but scheduled this long
     * afterwards.
     */
    private static final long TIMEOUT_WAIT_AFTER_BLE_ON = 10 * 1000; // 10 sec.
    /**
     * Two seconds after services are discovered, ReadInitDataRunnable pushes the stored settings
     * and queues the first reads.
     */
    private static final long DELAY_INIT_DATA = 2000;
    /**
     * Notification id passed to startForeground; because the same id is reused, each call replaces
     * the one ongoing notification.
     */
    private static final int SERVICE_INSTANCE_NOTIFICATION = 99999;

    /**
     * Filled on the first user event upload from Settings.Secure.ANDROID_ID and then kept for the
     * life of the process, since the field is static; each uploaded event carries it as
     * userDevice.
     */
    private static String ANDROID_ID = null;
    /**
     * Latest live reading per device MAC address, written by RunnableWriteLog only for readings
     * that are broadcast as updates and emptied at each onStartCommand; being public and static,
     * other classes can read it without binding.
     */
    public static Map<String, AQXCondition> MAC_AQX_CONDITION = new HashMap<String, AQXCondition>();

    private Context mContext = null;
    private NotificationManager mNotificationManager;
    private Vibrator mVibrator;
    private Handler mHandler;
    private Toast mToast = null;
    private BluetoothManager mBluetoothManager;
    private Boolean autoRestartBLE = false;
    /**
     * Cleared only by the terminate action; while it is true, onDestroy sends the SERVER_DESTROY
     * broadcast.
     */
    private Boolean autoRestartService = true;
    /**
     * Loaded from the GLOBAL preferences at start and replaced by the aqxnotification action;
     * ReadInitDataRunnable sends the current value to each device that connects later, and this
     * class does not write it back to the preferences.
     */
    private Boolean realtimeNotify = false;
    private static final int CONNECT_METHOD = 0;
    /**
     * GATT client per MAC address. Entries are added when ConnectRunnable creates a client, when a
     * connect succeeds and on every notification, and removed only by clearGattClient; the
     * broadcast handlers still test the system connection state before using an entry, because a
     * stored client may be disconnected or closed.
     */
    private Map<String, BluetoothGatt> mMapBluetoothGatts = new HashMap<String, BluetoothGatt>();
    /**
     * Devices with a ConnectRunnable posted but no connection callback yet; checkBLEDevices skips
     * them so it does not issue a second connectGatt for the same address, and connection
     * callbacks, failures included, take them out again.
     */
    private Map<String, BluetoothDevice> mMapWaitingConnecting = new HashMap<String, BluetoothDevice>();
    /**
     * Battery percentage last read per MAC, parsed as an unsigned byte (0 to 255);
     * RunnableWriteLog copies it into each reading's double tag.
     */
    private Map<String, Long> mDeviceBatteryLevel = new HashMap<String, Long>();
    private Map<String, Integer> mDeviceNotification = new HashMap<String, Integer>();
    /**
     * Clients with a history download in progress. A client is added when AirPlanDevice.getHistory
     * reports the request queued, and removed when the last record arrives, when the history
     * request write fails, when the indication cannot be registered, or when ReadInitDataRunnable
     * starts a fresh session; HistoryTimeout only retries clients still in this list.
     */
    private List<BluetoothGatt> mGattWaitForLog = new ArrayList<BluetoothGatt>();
    /**
     * At most one pending GattQueue per client from commandDone: each new callback removes the
     * previous runnable before posting its own, so bursts of callbacks do not pile up queue steps.
     */
    private Map<BluetoothGatt, Runnable> mGattCommandRunnable = new HashMap<BluetoothGatt, Runnable>();
    /**
     * One HistoryTimeout per MAC, created when the history descriptor write completes and re-armed
     * on every history record, so it fires only after ten quiet seconds.
     */
    private Map<String, HistoryTimeout> mHistoryRunnable = new HashMap<String, HistoryTimeout>();

    private Map<String, DiscoverRunnable> mDiscoverRunnable = new HashMap<String, DiscoverRunnable>();
    /**
     * At most one pending reconnect-or-close GattRunnable per MAC; the connection callbacks skip
     * scheduling while an entry exists, and GattRunnable removes its own entry when it runs.
     */
    private Map<String, GattRunnable> mGattRunnable = new HashMap<String, GattRunnable>();
    /**
     * Pending ReadInitDataRunnable per MAC; a repeated discovery cancels and replaces it, so the
     * settings are pushed once, two seconds after the latest discovery.
     */
    private Map<String, ReadInitDataRunnable> mGattReadInitDataRunnable = new HashMap<String, ReadInitDataRunnable>();
    /**
     * Reset by any GATT_SUCCESS status and raised on GATT_FAILURE or status 133; it is only
     * written to the log.
     */
    private int mBluetoothCallbackFailureCount = 0;

    BluetoothAdapter.LeScanCallback leScanCallback = null;

    Runnable cancelScanRunnable = null;

    /**
     * Created on first need when HomeActivity.ENABLE_CHT_PROXY is set; connection(true) or
     * connection(false) is called on it from onStartCommand, from the proxy change action and from
     * onDestroy.
     */
    private ChtModBus chtModBus = null;

    /**
     * Publish tick of the last reading posted to the server per MAC, used to throttle real-time
     * posts in RunnableWriteLog.
     */
    private Map<String,Long> mRealTimePostTime = new HashMap<String,Long>();;
    /**
     * Set once the receivers are registered, so a repeated onStartCommand unregisters them before
     * registering again and onDestroy only unregisters when registration happened; unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean mReceiversRegistered = false;
    // Held only by this app (signature level): no other app can ask for a firmware upgrade.
    static final String DEVICE_COMMAND_PERMISSION = "com.sytabex.airmentor.permission.DEVICE_COMMAND";

    /**
     * Acts only on real transitions, where the new state differs from the previous one. Turning
     * off drops every GATT client; turning on schedules a device check ten seconds later and also
     * drops the clients, so that check starts from new connectGatt calls instead of clients
     * created before the adapter went off.
     */
    BroadcastReceiver mBluetoothAdaptorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                try {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    int previosState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

                    if (state == BluetoothAdapter.STATE_OFF && previosState != BluetoothAdapter.STATE_OFF) {
                        showLog("BluetoothAdapter---OFF");
                        clearGattClient();
                    } else if (state == BluetoothAdapter.STATE_ON && previosState != BluetoothAdapter.STATE_ON) {
                        showLog("BluetoothAdapter---ON");
                        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            showLog("BluetoothAdapter---Handle mCheckBLEDevicesRunnable");
                            // Removing first leaves at most one pending device check, whichever
                            // path scheduled it.
                            mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
                            mHandler.postDelayed(mCheckBLEDevicesRunnable, TIMEOUT_WAIT_AFTER_BLE_ON);
                        }
                        clearGattClient();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    };
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.regaqxupdate")) {
                // Requests a fresh reading from every connected device; the reply arrives in
                // onCharacteristicRead and goes through RunnableWriteLog like a notification.
                for (BluetoothGatt gatt : mMapBluetoothGatts.values()) {
                    if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                        AirPlanDevice.readFromGatt(gatt, AirPlanDevice.Sensor_Service_UUID,
                                AirPlanDevice.Sensor_Data_UUID);
                        // Each branch queues the command through AirPlanDevice and then posts a
                        // GattQueue for that client on mHandler; commandDone posts further
                        // GattQueue steps as the device answers.
                        mHandler.post(new GattQueue(gatt, mHandler));
                    }

                }
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.service.terminate")) {
                // With autoRestartService false, onDestroy skips the SERVER_DESTROY broadcast.
                autoRestartService = false;
                stopSelf();
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.aqxnotification")) {
                // A missing extra means false. The value is kept in the field so devices that
                // connect later get the same setting from ReadInitDataRunnable.
                realtimeNotify = intent.getBooleanExtra("realtimeNotify", false);

                for (BluetoothGatt gatt : mMapBluetoothGatts.values()) {
                    if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                        AirPlanDevice.realtimeNotify(gatt, realtimeNotify);
                        mHandler.post(new GattQueue(gatt, mHandler));
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.reference.light")) {
                // With a non-empty macAddress extra only that device is changed; a missing or
                // empty extra applies the change to every connected device. The level comes from
                // that device's DEVICE_<mac> preferences, key LightLevel, default
                // AirPlanDevice.LightLevel.
                String macAddress = intent.getStringExtra("macAddress");

                if (macAddress != null && macAddress.length() > 0) {
                    if (mMapBluetoothGatts.containsKey(macAddress)) {
                        BluetoothGatt gatt = mMapBluetoothGatts.get(macAddress);
                        if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                            String prefFileName = "DEVICE_" + macAddress;
                            SharedPreferences deviceSharedPreferences = getSharedPreferences(prefFileName,
                                    MODE_MULTI_PROCESS);
                            String lightLevel = deviceSharedPreferences.getString("LightLevel", AirPlanDevice.LightLevel);
                            // Byte.parseByte accepts only decimal text from -128 to 127; any other
                            // stored text throws NumberFormatException, which is not caught inside
                            // this receiver.
                            byte level = Byte.parseByte(lightLevel);
                            AirPlanDevice.changeLightLevel(gatt, level);
                            mHandler.post(new GattQueue(gatt, mHandler));
                        }
                    }
                } else {
                    for (BluetoothGatt gatt : mMapBluetoothGatts.values()) {
                        if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                            // The macAddress variable is reused so each connected device's own
                            // preferences file is read.
                            macAddress = gatt.getDevice().getAddress();

                            String prefFileName = "DEVICE_" + macAddress;
                            SharedPreferences deviceSharedPreferences = getSharedPreferences(prefFileName,
                                    MODE_MULTI_PROCESS);
                            String lightLevel = deviceSharedPreferences.getString("LightLevel", AirPlanDevice.LightLevel);
                            byte level = Byte.parseByte(lightLevel);
                            AirPlanDevice.changeLightLevel(gatt, level);
                            mHandler.post(new GattQueue(gatt, mHandler));
                        }

                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.reference.sleepMode")) {
                // changeSleepMode gets the service as its context and reads the sleep settings
                // itself, so no value is read here.
                String macAddress = intent.getStringExtra("macAddress");

                if (macAddress != null && macAddress.length() > 0) {
                    if (mMapBluetoothGatts.containsKey(macAddress)) {
                        BluetoothGatt gatt = mMapBluetoothGatts.get(macAddress);
                        if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                            AirPlanDevice.changeSleepMode(AirPlanService.this, gatt);
                            mHandler.post(new GattQueue(gatt, mHandler));
                        }
                    }
                } else {
                    for (BluetoothGatt gatt : mMapBluetoothGatts.values()) {
                        if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                            AirPlanDevice.changeSleepMode(AirPlanService.this, gatt);
                            mHandler.post(new GattQueue(gatt, mHandler));
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.reference.soundnotification")) {
                // Same routing as the light level, using key SoundNotification with default "0".
                String macAddress = intent.getStringExtra("macAddress");

                if (macAddress != null && macAddress.length() > 0) {
                    if (mMapBluetoothGatts.containsKey(macAddress)) {
                        BluetoothGatt gatt = mMapBluetoothGatts.get(macAddress);
                        if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                            String prefFileName = "DEVICE_" + macAddress;
                            SharedPreferences deviceSharedPreferences = getSharedPreferences(prefFileName,
                                    MODE_MULTI_PROCESS);
                            String soundNotification = deviceSharedPreferences.getString("SoundNotification", "0");
                            byte level = Byte.parseByte(soundNotification);
                            AirPlanDevice.changeSoundNotificationAlert(gatt, level);
                            mHandler.post(new GattQueue(gatt, mHandler));
                        }
                    }
                } else {
                    for (BluetoothGatt gatt : mMapBluetoothGatts.values()) {
                        if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                            macAddress = gatt.getDevice().getAddress();

                            String prefFileName = "DEVICE_" + macAddress;
                            SharedPreferences deviceSharedPreferences = getSharedPreferences(prefFileName,
                                    MODE_MULTI_PROCESS);
                            String soundNotification = deviceSharedPreferences.getString("SoundNotification", "0");
                            byte level = Byte.parseByte(soundNotification);
                            AirPlanDevice.changeSoundNotificationAlert(gatt, level);
                            mHandler.post(new GattQueue(gatt, mHandler));
                        }

                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.reqaqxdetect")) {
                // duration defaults to 3 when the extra is missing. Unlike the setting actions
                // there is no fallback to all devices: a missing or unknown address matches no
                // entry and nothing is sent.
                String macAddress = intent.getStringExtra("macAddress");
                byte duration = intent.getByteExtra("duration", (byte) 3);

                if (mMapBluetoothGatts.containsKey(macAddress)) {
                    BluetoothGatt gatt = mMapBluetoothGatts.get(macAddress);
                    if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                        AirPlanDevice.sensorEnable(gatt, duration);
                        mHandler.post(new GattQueue(gatt, mHandler));
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.reqco2calibration")) {
                // The result comes back later as a reading whose log value is 10 or 11, which
                // RunnableWriteLog turns into the reqco2calibration.done broadcast.
                String macAddress = intent.getStringExtra("macAddress");

                if (macAddress != null && macAddress.length() > 0) {
                    if (mMapBluetoothGatts.containsKey(macAddress)) {
                        BluetoothGatt gatt = mMapBluetoothGatts.get(macAddress);
                        if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                            AirPlanDevice.co2Calibration(gatt);
                            mHandler.post(new GattQueue(gatt, mHandler));
                        }
                    }
                } else {
                    for (BluetoothGatt gatt : mMapBluetoothGatts.values()) {
                        if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                            AirPlanDevice.co2Calibration(gatt);
                            mHandler.post(new GattQueue(gatt, mHandler));
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.reqfirewareupgrade")) {
                // AirPlanDevice.upgradeFireware prepares the upgrade for the given file; a null
                // result is reported at once on progressfirewareupgrade as DONE with
                // NO_OTA_SERVICE. Otherwise the first step runs here and later steps are driven by
                // the write, descriptor and notification callbacks of mGattCallback.
                String macAddress = intent.getStringExtra("macAddress");
                String firewarePath = intent.getStringExtra("firewarePath");
                if (mMapBluetoothGatts.containsKey(macAddress)) {
                    BluetoothGatt gatt = mMapBluetoothGatts.get(macAddress);
                    if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                        GattDeviceUpgrade gattDeviceUpgrade = AirPlanDevice.upgradeFireware(gatt, new File(firewarePath),
                                mContext);
                        if (gattDeviceUpgrade != null) {
                            gattDeviceUpgrade.processUpgrade(mHandler);
                        } else {
                            Intent i = new Intent("com.sytabex.planair.device.progressfirewareupgrade");
                            i.putExtra("macAddress", macAddress);
                            i.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
                            i.putExtra("UpgradeResult", FirmwareUpgradeResult.NO_OTA_SERVICE.getValue());
                            sendBroadcast(i);

                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.reqfirewareupgrade.abord")) {
                // cancel only signals the upgrade; the entry stays in GattsUpdrageQueue until a
                // callback's processUpgrade sees a VERIFIED, ABORD, ABORDSEND or DONE state, or
                // until the connection state changes.
                String macAddress = intent.getStringExtra("macAddress");
                if (mMapBluetoothGatts.containsKey(macAddress)) {
                    BluetoothGatt gatt = mMapBluetoothGatts.get(macAddress);
                    if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                        if (GattsUpdrageQueue.containsKey(gatt)) {
                            GattDeviceUpgrade gattDeviceUpgrade = GattsUpdrageQueue.get(gatt);
                            if (gattDeviceUpgrade != null) {
                                gattDeviceUpgrade.cancel(mHandler);
                            }
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.reqfirewareupgrade.status")) {
                // Answers only when no upgrade is registered for a connected device, reporting
                // DONE with CURRENT_VERSION; while an upgrade is registered, nothing is sent from
                // here.
                String macAddress = intent.getStringExtra("macAddress");
                if (mMapBluetoothGatts.containsKey(macAddress)) {
                    BluetoothGatt gatt = mMapBluetoothGatts.get(macAddress);
                    if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                        if (!GattsUpdrageQueue.containsKey(gatt)) {
                            Intent i = new Intent("com.sytabex.planair.device.progressfirewareupgrade");
                            i.putExtra("macAddress", macAddress);
                            i.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
                            i.putExtra("UpgradeResult", FirmwareUpgradeResult.CURRENT_VERSION.getValue());
                            sendBroadcast(i);
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.service.gethistory")) {
                // Posts mGetHistory, replacing a pending run.
                getHistory();
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.binddingchanged")) {
                // Runs the device check right away instead of waiting for the pending delay.
                mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
                mHandler.post(mCheckBLEDevicesRunnable);
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.server.check")) {
                // Replies with the server.check.aqk action; onStartCommand sends the same reply
                // once at each start.
                showLog("BroadcastReceiver:CHECK_SERVICES");

                try {
                    Intent i = new Intent("com.sytabex.planair.server.check.aqk");
                    sendBroadcast(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.cht.proxy.change")) {
                // The flag is read when the broadcast arrives; when it is off, connection(false)
                // is only called if a ChtModBus already exists.
                if(HomeActivity.ENABLE_CHT_PROXY){
                    if ( chtModBus == null )
                        chtModBus = new ChtModBus();
                    chtModBus.connection(true,mContext);
                }
                else if (chtModBus != null) {
                    chtModBus.connection(false,mContext);
                }
            }
        }

    };
    /**
     * Posted and removed by identity, so every scheduling path can first remove it and keep at
     * most one device check pending on mHandler.
     */
    private Runnable mCheckBLEDevicesRunnable = new Runnable() {

        @Override
        public void run() {
            checkBLEDevices();
        }

    };
    /**
     * For each connected client not already downloading, asks AirPlanDevice.getHistory to queue a
     * history request; when it returns true the client is tracked in mGattWaitForLog and its queue
     * is started. Clients already in the list are skipped, so this path does not start a second
     * download on one client.
     */
    private Runnable mGetHistory = new Runnable() {
        @Override
        public void run() {
            // Removing itself first drops any duplicate posted while this run was waiting.
            mHandler.removeCallbacks(mGetHistory);
            for (BluetoothGatt gatt : mMapBluetoothGatts.values()) {
                BluetoothDevice bluetoothDevice = gatt.getDevice();

                if (bluetoothDevice != null && getConnectionState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED) {
                    if (mGattWaitForLog.contains(gatt)) {
                        showLog("mGetHistory in queue:" + bluetoothDevice.getName());
                    } else {
                        if (AirPlanDevice.getHistory(gatt, mContext)) {
                            mGattWaitForLog.add(gatt);
                            mHandler.post(new GattQueue(gatt, mHandler));
                        }
                    }
                }
            }
        }
    };
    /**
     * Guard set while checkBLEDevices walks the address list and cleared at its end; a call that
     * finds it set does nothing and schedules nothing.
     */
    boolean isCheckBLEDevices = false;
    /**
     * Shared by every client created in ConnectRunnable, so each method identifies the device from
     * its gatt argument.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Runs for every connect, disconnect and failure. A successful connect stores the client
        // and schedules discovery; a disconnect or error status disconnects the client without
        // closing it and then either reconnects the same client or closes it, depending on the
        // device's connect preference. Both paths broadcast the device.connection action, cancel
        // any firmware upgrade and refresh the foreground notification.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                BluetoothDevice device = gatt.getDevice();
                if (device != null) {
                    showLog(String.format("onConnectionStateChange: %s -- status:%d,newState:%d",
                            device.getAddress(), status, newState));
                }

                String macAddress = device.getAddress();
                Intent i = new Intent("com.sytabex.planair.device.connection");
                // Any success status resets the failure count, a clean disconnect included.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mBluetoothCallbackFailureCount = 0;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    showLog(String.format("BluetoothGattCallback:STATE_CONNECTED--%s:%s",
                            gatt.getDevice().getName(), macAddress));
                    // Leaving the waiting map lets the next check treat this address normally
                    // again.
                    removeFromWaiting(gatt.getDevice());

                    showLog("mMapBluetoothGatts---put:" + macAddress);
                    // The callback's client replaces whatever was stored for this MAC.
                    mMapBluetoothGatts.put(macAddress, gatt);
                    i.putExtra("connection", true);
                    // Discovery starts 300 ms after the connect callback.
                    if (!mDiscoverRunnable.containsKey(gatt.getDevice().getAddress())) {
                        DiscoverRunnable discoverRunnable = new DiscoverRunnable(gatt);
                        mHandler.postDelayed(discoverRunnable, DELAY_RISCOVER);
                    }

                    // Called on connect and on disconnect, before any command of the new session
                    // is queued.
                    AirPlanDevice.clearCommand(gatt);
                    // Connection events are written to the database with the last stored latitude
                    // and longitude, on the handler thread.
                    mHandler.post(new PersistantConnectStatusRunnable(mContext, macAddress, "connect"));
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // This branch is also taken when a non-success status comes with any newState,
                    // so an error while connecting is handled like a disconnect.
                    removeFromWaiting(gatt.getDevice());
                    showLog(String.format("BluetoothGattCallback:STATE_DISCONNECTED--%s:%s",
                            gatt.getDevice().getName(), macAddress));

                    i.putExtra("connection", false);
                    // Only disconnect, without close, so GattRunnable(true) can later call
                    // connect() on this same client.
                    mHandler.post(new DisconnectNoCloseRunnable(gatt));
                    if (!mDiscoverRunnable.containsKey(macAddress)) {
                        mDiscoverRunnable.remove(macAddress);
                    }
                    mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
                    // A device check also runs three minutes later, replacing any pending one.
                    mHandler.postDelayed(mCheckBLEDevicesRunnable, RE_SCAN_PERIOD);

                    AirPlanDevice.clearCommand(gatt);
                    String mPrefFileName = "DEVICE_" + macAddress;
                    SharedPreferences sharedPreferences = getSharedPreferences(mPrefFileName, MODE_MULTI_PROCESS);
                    // A device with no stored preference counts as wanted, since the default is
                    // true.
                    boolean bConnect = sharedPreferences.getBoolean("connect", true);

                    if (bConnect == true) {
                        if (!mGattRunnable.containsKey(macAddress)) {
                            mGattRunnable.put(macAddress, new GattRunnable(gatt, true));
                            // Status 0x85 or GATT_FAILURE delays the reconnect by ten seconds; any
                            // other status, such as a clean disconnect with status 0, reconnects
                            // at once.
                            if (status == 0x85 || status == BluetoothGatt.GATT_FAILURE) {
                                mHandler.postDelayed(mGattRunnable.get(macAddress), DELAY_GATT_RETRY);
                            } else {
                                mHandler.post(mGattRunnable.get(macAddress));
                            }
                        }
                    } else {
                        // A device whose connect preference is false is closed and reported as
                        // disconnected by GattRunnable(false).
                        if (!mGattRunnable.containsKey(macAddress)) {
                            mGattRunnable.put(macAddress, new GattRunnable(gatt, false));
                            mHandler.post(mGattRunnable.get(macAddress));
                        }
                    }
                }
                // Recorded as a disconnect whenever newState is DISCONNECTED, whatever the status;
                // an error status with another newState writes no disconnect row.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mHandler.post(new PersistantConnectStatusRunnable(mContext, macAddress, "disconnect"));
                }

                // Success with a newState other than CONNECTED or DISCONNECTED takes neither
                // branch, so the broadcast carries no connection extra and receivers reading it
                // with getBooleanExtra get their default.
                i.putExtra("device", gatt.getDevice());
                i.putExtra("macAddress", gatt.getDevice().getAddress());
                sendBroadcast(i);
                // Any connection change, a successful connect included, cancels and removes the
                // upgrade registered for this client.
                if (GattsUpdrageQueue.containsKey(gatt)) {
                    GattDeviceUpgrade gattDeviceUpgrade = GattsUpdrageQueue.get(gatt);
                    if (gattDeviceUpgrade != null) {
                        gattDeviceUpgrade.cancel(mHandler);
                        gattDeviceUpgrade.remove(mHandler);
                    }
                }
                // GATT_FAILURE is counted and the device leaves the waiting map; the delayed
                // reconnect was already scheduled above.
                if (status == BluetoothGatt.GATT_FAILURE) {
                    removeFromWaiting(gatt.getDevice());
                    mBluetoothCallbackFailureCount++;
                    showLog(String.format("BluetoothGatt.GATT_FAILURE--%d.", mBluetoothCallbackFailureCount));
                } else if (status == 133) {
                    // 133 is the same value as 0x85 above, so the delayed reconnect is already
                    // scheduled; this branch also disconnects and closes the client and moves the
                    // next device check to ten seconds from now.
                    mBluetoothCallbackFailureCount++;
                    showLog(String.format("BluetoothGatt.133--%d.", mBluetoothCallbackFailureCount));
                    mHandler.post(new DisconnectRunnable(gatt));
                    mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
                    mHandler.postDelayed(mCheckBLEDevicesRunnable, DELAY_GATT_RETRY);

                }

                // Keeps the service in the foreground while at least one stored client is
                // connected; when none is, stopForeground removes the notification. The loop stops
                // at the first connected client.
                boolean showNotificationManager = false;
                Set<Entry<String, BluetoothGatt>> entrySet = mMapBluetoothGatts.entrySet();
                Iterator<Entry<String, BluetoothGatt>> iter = entrySet.iterator();
                while (iter.hasNext()) {
                    Entry<String, BluetoothGatt> entry = iter.next();
                    BluetoothGatt bluetoothGatt = entry.getValue();
                    if (bluetoothGatt != null && bluetoothGatt.getDevice() != null &&
                            getConnectionState(bluetoothGatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                        showNotificationManager = true;
                        break;
                    }
                }

                showNotificationManager(SERVICE_INSTANCE_NOTIFICATION, "", "", "", showNotificationManager);
            } catch (Exception ex) {
                showLog(String.format("onConnectionStateChange exception--%s.", ex.toString()));
            }
        }

        // On success it vibrates, logs the whole service tree, then requires the sensor service,
        // its data characteristic and that characteristic's descriptor; a missing piece returns
        // early, leaving the device connected but without notifications or initial settings.
        // Otherwise data notifications are enabled and the descriptor write queued, local delivery
        // for history is switched on, the init-data read is scheduled and a device check runs at
        // once. On failure the client is disconnected and, when still wanted, reconnected ten
        // seconds later.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            showLog("BluetoothGattCallback:onServicesDiscovered.");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mVibrator != null) {
                    // Vibrator pattern: wait 10 ms, vibrate 300 ms, pause 50 ms, vibrate 300 ms;
                    // the repeat index -1 plays it once.
                    long[] pattern = {10, 300, 50, 300}; // OFF/ON/OFF/ON...

                    mVibrator.vibrate(pattern, -1);
                }
                // The loops over services, characteristics and descriptors only write log lines.
                List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
                int bluetoothGattServiceCount = bluetoothGattServices.size();
                for (int i = 0; i < bluetoothGattServiceCount; i++) {
                    BluetoothGattService bluetoothGattService = bluetoothGattServices.get(i);
                    showLog(String.format("BluetoothGattService:%s(%d)", bluetoothGattService.getUuid().toString(),
                            bluetoothGattService.getType()));
                    List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = bluetoothGattService
                            .getCharacteristics();
                    int characteristicsCount = bluetoothGattCharacteristics.size();
                    for (int j = 0; j < characteristicsCount; j++) {
                        BluetoothGattCharacteristic characteristic = bluetoothGattCharacteristics.get(j);
                        int characteristicProperties = characteristic.getProperties();
                        showLog(String.format("GattCharacteristic:%s(%s)", characteristic.getUuid().toString(),
                                AirPlanService.gattProperty2String(characteristicProperties)));

                        List<BluetoothGattDescriptor> bluetoothGattDescriptors = characteristic.getDescriptors();
                        int descripCount = bluetoothGattDescriptors.size();
                        for (int k = 0; k < descripCount; k++) {
                            BluetoothGattDescriptor descriptor = bluetoothGattDescriptors.get(k);
                            int descriptorProperties = descriptor.getPermissions();
                            showLog(String.format("BluetoothGattDescriptor:%s(%s)", descriptor.getUuid().toString(),
                                    AirPlanService.gattPermission2String(descriptorProperties)));

                        }
                    }
                }
                BluetoothGattService sensorService = gatt.getService(AirPlanDevice.Sensor_Service_UUID);
                if (sensorService == null) {
                    showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find service UUID(Not plan air sensor)");
                    return;
                }
                BluetoothGattCharacteristic sensorDataGattCharacteristic = sensorService
                        .getCharacteristic(AirPlanDevice.Sensor_Data_UUID);
                if (sensorDataGattCharacteristic == null) {
                    showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find data UUID(Not plan air sensor)");
                    return;
                }
                BluetoothGattDescriptor descriptor = sensorDataGattCharacteristic
                        .getDescriptor(AirPlanDevice.Sensor_Descriptor_UUID);
                if (descriptor == null) {
                    showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find descriptor");
                    return;
                }
                // setCharacteristicNotification only turns on delivery inside the phone's
                // Bluetooth stack; the device starts sending once the descriptor value written
                // next reaches it.
                if (!gatt.setCharacteristicNotification(sensorDataGattCharacteristic, true)) {
                    showLog("BluetoothGattCallback:onServicesDiscovered, setCharacteristicNotification failed");
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                AirPlanDevice.writeDescriptor(gatt, descriptor);
                // Only local delivery is enabled for history here; its descriptor is written by
                // registerHistoryIndicator after a history request write succeeds.
                sensorDataGattCharacteristic = sensorService.getCharacteristic(AirPlanDevice.Sensor_History_UUID);
                if (sensorDataGattCharacteristic == null) {
                    showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find history UUID");
                    return;
                }
                if (!gatt.setCharacteristicNotification(sensorDataGattCharacteristic, true)) {
                    showLog("BluetoothGattCallback:onServicesDiscovered, setCharacteristicNotification failed");
                }

                // Starts the queue so the data descriptor write goes out.
                mHandler.post(new GattQueue(gatt, mHandler));

                String macAddress = gatt.getDevice().getAddress();
                // A pending init-data read from an earlier discovery is cancelled and replaced.
                if (mGattReadInitDataRunnable.containsKey(macAddress)) {
                    mHandler.removeCallbacks(mGattReadInitDataRunnable.get(macAddress));
                    mGattReadInitDataRunnable.remove(macAddress);
                }
                mGattReadInitDataRunnable.put(macAddress, new ReadInitDataRunnable(gatt));
                mHandler.postDelayed(mGattReadInitDataRunnable.get(macAddress), DELAY_INIT_DATA);

                mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
                // Immediate check so other bound devices are handled without waiting for the
                // pending delay.
                mHandler.post(mCheckBLEDevicesRunnable);

            } else {
                showLog("BluetoothGattCallback:onServicesDiscovered FAILED" + String.valueOf(status));
                if (gatt.getDevice() != null) {
                    String macAddress = gatt.getDevice().getAddress();
                    // Disconnect without close so the retry below can reuse this client through
                    // connect().
                    mHandler.post(new DisconnectNoCloseRunnable(gatt));
                    AirPlanDevice.clearCommand(gatt);
                    SharedPreferences sharedPreferences = getSharedPreferences("DEVICE_" + macAddress, MODE_MULTI_PROCESS);
                    boolean bConnect = sharedPreferences.getBoolean("connect", true);

                    if (bConnect == true) {
                        showLog("BluetoothGattCallback:onServicesDiscovered RETRY-" + macAddress);
                        if (!mGattRunnable.containsKey(macAddress)) {
                            mGattRunnable.put(macAddress, new GattRunnable(gatt, true));
                            mHandler.postDelayed(mGattRunnable.get(macAddress), DELAY_GATT_RETRY);
                        }
                    }
                }
            }
        }

        // Dispatches on the characteristic UUID compared as text, case-insensitively: data reads
        // go through RunnableWriteLog, the battery value is stored, version and model name are
        // saved through AirPlanDevice, and the device name is logged. commandDone runs for every
        // status, so a failed read still reports to AirPlanDevice and schedules the next queue
        // step.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            showLog("BluetoothGattCallback:onCharacteristicRead.");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                showLog("onCharacteristicRead:" + characteristic.getUuid().toString());
                // 0x2A00 is the standard Device Name characteristic of the Generic Access service;
                // its value is logged and also appended to the Gatt log file.
                if (characteristic.getUuid().toString().equalsIgnoreCase("00002a00-0000-1000-8000-00805f9b34fb")) {
                    showLog("GAP device Name:" + new String(characteristic.getValue(), Utils.UTF8_CHARSET));
                    writeGAPPLog("GAP device Name:" + new String(characteristic.getValue(), Utils.UTF8_CHARSET));
                } else if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Sensor_Data_UUID.toString())) {
                    mHandler.post(new RunnableWriteLog(characteristic.getValue(), gatt.getDevice()));
                } else if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Battery_Level_UUID.toString())) {
                    // Unsigned 8-bit value at offset 0, so a byte 0x64 is stored as 100.
                    int batteryChar = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    mDeviceBatteryLevel.put(gatt.getDevice().getAddress(), new Long(batteryChar));
                } else if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Sensor_Config_UUID.toString())) {

                } else if (characteristic.getUuid().toString()
                        .equalsIgnoreCase(AirPlanDevice.Device_Manufacturer_UUID.toString())) {
                    String result = characteristic.getStringValue(0);
                    showLog("manufacturer:" + result);
                } else if (characteristic.getUuid().toString()
                        .equalsIgnoreCase(AirPlanDevice.Device_FirmwareVersion_UUID.toString())) {
                    // getStringValue(0) decodes the whole value from offset 0 as text.
                    String version = characteristic.getStringValue(0);
                    showLog("version:" + version);

                    AirPlanDevice.saveDeviceVersion(mContext, gatt, version);

                } else if (characteristic.getUuid().toString()
                        .equalsIgnoreCase(AirPlanDevice.Device_ModelName_UUID.toString())) {
                    String modelName = characteristic.getStringValue(0);
                    LOG.info("model name:" + modelName);
                    AirPlanDevice.saveDeviceModelName(mContext, gatt, modelName);

                }
            } else {
                LOG.error(String.format("onCharacteristicRead read failed--%d", status));
            }

            commandDone(gatt, characteristic, status);
        }

        // Handles values the device pushes. Any notification stores the client for its MAC. Sensor
        // data goes to RunnableWriteLog, history values are dispatched on their byte 15, and
        // upgrade control point values drive the firmware upgrade.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            showLog("BluetoothGattCallback:onCharacteristicChanged.");
            showLog(String.format("GattCharacteristic:%s, %s, %s", gatt.getDevice().getAddress(), characteristic
                    .getService().getUuid().toString(), characteristic.getUuid().toString()));

            if (gatt != null && gatt.getDevice() != null) {
                String macAddress = gatt.getDevice().getAddress();
                if (macAddress != null && macAddress.length() > 0) {
                    mMapBluetoothGatts.put(macAddress, gatt);
                }
            }

            if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Sensor_Data_UUID.toString())) {
                mHandler.post(new RunnableWriteLog(characteristic.getValue(), gatt.getDevice()));
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Sensor_History_UUID.toString())) {
                byte[] value = characteristic.getValue();
                showLog("AirPlanDevice.Sensor_History_UUID:" + Utils.byte2String(value));
                // Byte 15 selects the handling below, so values of 15 bytes or fewer are ignored
                // entirely.
                if (value != null && value.length > 15) {
                    switch (value[15]) {
                        // 0x01 and any unlisted value are stored as history records and push the
                        // ten-second history timeout back; the timer is only re-armed once the
                        // history descriptor write has created it.
                        case 0x01: {
                            mHandler.post(new RunnableWriteHistory(value, gatt));
                            String macAddress = gatt.getDevice().getAddress();
                            if (mHistoryRunnable.containsKey(macAddress)) {
                                mHandler.removeCallbacks(mHistoryRunnable.get(macAddress));
                                mHandler.postDelayed(mHistoryRunnable.get(macAddress), HistoryTimeout.TIMEOUT);
                            }
                            break;
                        }
                        case 0x02:
                            // 0x02 only logs the first six bytes of the value.
                            showLog("notify macAddress:" + Utils.byte2String(value, 0, 6));
                            break;
                        case 0x03:
                            break;
                        // 0x04 turns reconnecting off for this device by writing connect=false,
                        // then closes the client and broadcasts a disconnect through
                        // GattRunnable(false). Later device checks see connect=false and
                        // disconnect the device if the system still reports it connected.
                        case 0x04: {
                            String macAddress = gatt.getDevice().getAddress();
                            if (macAddress != null) {
                                String mPrefFileName = "DEVICE_" + macAddress;
                                SharedPreferences sharedPreferences = getSharedPreferences(mPrefFileName, MODE_MULTI_PROCESS);
                                Editor sharedPreferencesEditor = sharedPreferences.edit();
                                sharedPreferencesEditor.putBoolean("connect", false);
                                sharedPreferencesEditor.apply();

                                mGattRunnable.put(macAddress, new GattRunnable(gatt, false));
                                mHandler.post(mGattRunnable.get(macAddress));
                            }
                            break;
                        }
                        default: {
                            mHandler.post(new RunnableWriteHistory(value, gatt));
                            String macAddress = gatt.getDevice().getAddress();
                            if (mHistoryRunnable.containsKey(macAddress)) {
                                mHandler.removeCallbacks(mHistoryRunnable.get(macAddress));
                                mHandler.postDelayed(mHistoryRunnable.get(macAddress), HistoryTimeout.TIMEOUT);
                            }
                            break;
                        }
                    }
                }
            } else if (characteristic.getUuid().toString()
                    .equalsIgnoreCase(AirPlanDevice.Upgrade_ControlPoint_UUID.toString())) {
                processUpgrade(gatt, characteristic);
            }
        }

        // A Sensor_Config write whose first byte is 1 is the history request: on success, if this
        // client is downloading, the history indication is registered, and the client leaves
        // mGattWaitForLog when that registration or the write itself fails. Writes to the upgrade
        // data characteristic advance the upgrade. commandDone always runs last.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            showLog("BluetoothGattCallback: onCharacteristicWrite." + characteristic.getUuid().toString() + ":"
                    + String.valueOf(status));
            if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Sensor_Config_UUID.toString())) {
                // getIntValue reads the characteristic's cached value, unsigned at offset 0.
                if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1) {
                    // history
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        boolean bAccessLog = mGattWaitForLog.contains(gatt);
                        if (bAccessLog == true) {
                            if (registerHistoryIndicator(gatt) == false) {
                                mGattWaitForLog.remove(gatt);
                            }
                        }
                    } else {
                        mGattWaitForLog.remove(gatt);
                    }
                }
            } else if (characteristic.getUuid().toString()
                    .equalsIgnoreCase(AirPlanDevice.Upgrade_Data_UUID.toString())) {
                showLog("BluetoothGattCallback: onCharacteristicWrite." + Utils.byte2String(characteristic.getValue()));
                processUpgrade(gatt);
            }

            commandDone(gatt, characteristic, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            showLog("BluetoothGattCallback: onReliableWriteCompleted.");

        }

        // commandDone runs before the history and upgrade handling. A completed write on the
        // history characteristic's descriptor creates the device's HistoryTimeout once and
        // restarts its ten-second timer; a completed write on the upgrade control point's
        // descriptor advances the upgrade.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            showLog("BluetoothGattCallback: onDescriptorWrite." + descriptor.getUuid().toString() + ","
                    + characteristic.getUuid().toString() + ":" + String.valueOf(status));

            commandDone(gatt, descriptor, status);
            if (characteristic != null
                    && characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Sensor_History_UUID.toString())) {
                String macAddress = gatt.getDevice().getAddress();
                if (!mHistoryRunnable.containsKey(macAddress)) {
                    mHistoryRunnable.put(macAddress, new HistoryTimeout(gatt));
                }
                mHandler.removeCallbacks(mHistoryRunnable.get(macAddress));
                mHandler.postDelayed(mHistoryRunnable.get(macAddress), HistoryTimeout.TIMEOUT);
            }
            if (characteristic != null
                    && characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Upgrade_ControlPoint_UUID.toString())) {
                processUpgrade(gatt);
            }
        }

        // Reports the response and status to AirPlanDevice, then swaps the client's pending
        // GattQueue for a new one, so only the latest callback's step stays scheduled. The map is
        // keyed by the client object, so a new client for the same device gets its own entry.
        private void commandDone(BluetoothGatt gatt, Object response, int status) {
            AirPlanDevice.commandDone(gatt, response, status);

            if (mGattCommandRunnable.containsKey(gatt)) {
                mHandler.removeCallbacks(mGattCommandRunnable.get(gatt));
            }

            Runnable runnable = new GattQueue(gatt, mHandler);
            mGattCommandRunnable.put(gatt, runnable);
            mHandler.postDelayed(runnable, DELAY_GATT_COMMAND);
        }

        // The control point value is handed to the upgrade as its response before the next step.
        // Once the state is VERIFIED, ABORD, ABORDSEND or DONE the upgrade is removed, whether the
        // step reported success or not.
        private void processUpgrade(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if (GattsUpdrageQueue.containsKey(gatt)) {
                byte[] response = characteristic.getValue();
                // response[0] is the first byte of the value, used only for the log line.
                showLog(String.format("processUpgrade---response (%d)", response[0]));

                GattDeviceUpgrade upgrade = GattsUpdrageQueue.get(gatt);
                upgrade.response = response;
                if (upgrade.processUpgrade(mHandler) == false) {
                    showLog(String.format("processUpgrade---processUpgrade failed (%d)", upgrade.getUpgradeState()
                            .getValue()));
                }
                if (upgrade.getUpgradeState() == FirmwareUpgradeState.VERIFIED
                        || upgrade.getUpgradeState() == FirmwareUpgradeState.ABORD
                        || upgrade.getUpgradeState() == FirmwareUpgradeState.ABORDSEND
                        || upgrade.getUpgradeState() == FirmwareUpgradeState.DONE) {
                    upgrade.remove(mHandler);
                }
            }
        }

        // Called after an upgrade data write or a control point descriptor write completes; it
        // advances the upgrade without setting a new response and removes it on the same end
        // states.
        private void processUpgrade(BluetoothGatt gatt) {

            if (GattsUpdrageQueue.containsKey(gatt)) {

                GattDeviceUpgrade upgrade = GattsUpdrageQueue.get(gatt);
                if (upgrade.processUpgrade(mHandler) == false) {
                    showLog(String.format("processUpgrade---processUpgrade failed (%d)", upgrade.getUpgradeState()
                            .getValue()));
                }
                if (upgrade.getUpgradeState() == FirmwareUpgradeState.VERIFIED
                        || upgrade.getUpgradeState() == FirmwareUpgradeState.ABORD
                        || upgrade.getUpgradeState() == FirmwareUpgradeState.ABORDSEND
                        || upgrade.getUpgradeState() == FirmwareUpgradeState.DONE) {
                    upgrade.remove(mHandler);
                }
            }
        }
    };

    /**
     * Each bind returns a new AirPlanBinder whose getService() hands the caller this instance;
     * only mContext and mHandler are created when missing, and no device handling starts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        showLog("AirPlanService: onBind" + Utils.getPIDTID());
        showToastText("Service onBind");

        IBinder result = null;
        boolean bOnBind = false;
        if (bOnBind == false) {
            bOnBind = true;
        }

        if (mContext == null) {
            mContext = getApplicationContext();
        }
        if (mHandler == null) {
            mHandler = new Handler(getMainLooper());
        }

        if (bOnBind)
            result = new AirPlanBinder();

        return (result);
    }

    /**
     * Always logs; shows a toast only when Utils.SERVICE_SILENT_MODE is false, cancelling the
     * previous toast so at most one is visible.
     */
    private void showToastText(String text) {
        Log.d(TAG, text);
        if (!Utils.SERVICE_SILENT_MODE) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Runs the whole setup again on every start. System services, handlers, debug flag and log
     * file are set first; only when a Bluetooth manager and adapter exist are the upload loops
     * started, the receivers re-registered, the devices checked and the latest readings cleared.
     * START_STICKY asks the system to recreate the service after it is killed; the intent is not
     * read, so a recreation with a null intent is handled the same way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = getApplicationContext();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        showLog("AirPlanService: onStartCommand" + Utils.getPIDTID());
        if (mHandler == null) {
            mHandler = new Handler(getMainLooper());
        }
        if (mLogHandler == null) {
            mLogHandler = new Handler(getMainLooper());
        }
        // Utils.applicationDebug becomes true only when the marker file exists in the external
        // storage root; every start resets it to false first.
        Utils.applicationPath = Environment.getExternalStorageDirectory();
        Utils.applicationDebug = false;
        File debugFile = new File(Utils.applicationPath, "AirMentor.debug");

        if (debugFile.exists()) {
            Utils.applicationDebug = true;
        }
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        // A new log file name with a yyyyMMddHHmmss timestamp is chosen on each start, so
        // writeGAPPLog appends to a fresh file.
        mLogFile = new File(Utils.applicationPath, "Gatt_" + sdfDate.format(now) + ".log");
        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        String noBLE = mContext.getResources().getString(R.string.setting_toast_no_ble);
        if (mBluetoothManager == null) {

        } else {
            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            if (bluetoothAdapter == null) {

            } else {
                boolean bEnabled = bluetoothAdapter.isEnabled();

                // A disabled adapter is only logged; checkBLEDevices then does nothing until the
                // adapter receiver schedules a check when Bluetooth turns on.
                if (bEnabled == false) {
                    showLog("bluetoothAdapter disabled");
                }

                AirPlanDatabase database = new AirPlanDatabase(mContext);

                // Removing before posting keeps a single upload loop and a single refresh loop
                // across repeated starts.
                mLogHandler.removeCallbacks(mSendLog);
                mLogHandler.removeCallbacks(mRefreshEventPerformance);
                mLogHandler.post(mSendLog);
                mLogHandler.post(mRefreshEventPerformance);

                // Unregistering drops every filter added to these receivers by an earlier start,
                // so each action is registered once again below.
                if (mReceiversRegistered) {
                    unregisterReceiver(mBluetoothAdaptorReceiver);
                    unregisterReceiver(mBroadcastReceiver);
                }
                mReceiversRegistered = true;
                IntentFilter bluetoothAdaptorFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                registerReceiver(mBluetoothAdaptorReceiver, bluetoothAdaptorFilter);

                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.service.terminate"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.device.binddingchanged"));
                // Only the firmware upgrade request is registered with a permission, so only
                // senders holding DEVICE_COMMAND_PERMISSION reach it; the other actions accept
                // broadcasts from any sender.
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.device.reqfirewareupgrade"),
                        DEVICE_COMMAND_PERMISSION, null);
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.sytabex.planair.device.reqfirewareupgrade.abord"));
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.sytabex.planair.device.reqfirewareupgrade.status"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.device.regaqxupdate"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.device.reference.power"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.device.reqaqxdetect"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.device.reference.light"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.device.reference.soundnotification"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.device.reqco2calibration"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.service.gethistory"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.device.aqxnotification"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.device.reference.sleepMode"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.server.check"));
                registerReceiver(mBroadcastReceiver, new IntentFilter("com.sytabex.planair.cht.proxy.change"));
                // Runs synchronously on this start, after the receivers exist.
                checkBLEDevices();

                SharedPreferences sharedPreferences = getSharedPreferences("GLOBAL", MODE_MULTI_PROCESS);
                // Read after the check, which only posts connects, so the value is in place before
                // any device reaches ReadInitDataRunnable.
                realtimeNotify = sharedPreferences.getBoolean("realtimeNotify", false);

                try {
                    Intent i = new Intent("com.sytabex.planair.server.check.aqk");
                    sendBroadcast(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Readings from an earlier run are dropped so MAC_AQX_CONDITION holds only data
                // received since this start.
                if(MAC_AQX_CONDITION!=null)
                    MAC_AQX_CONDITION.clear();

                if( HomeActivity.ENABLE_CHT_PROXY ){
                    if ( chtModBus == null )
                        chtModBus = new ChtModBus();
                    chtModBus.connection(true,mContext);
                }

            }
        }
        return START_STICKY;
    }

    /**
     * Only sets mContext; everything else waits for onStartCommand or onBind.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        showLog("AirPlanService: onCreate" + Utils.getPIDTID());
        mContext = getApplicationContext();
    }

    /**
     * Tears down in order: GATT clients, receivers, the two mLogHandler loops, every callback on
     * mHandler, the ChtModBus connection, and finally the SERVER_DESTROY broadcast unless the
     * terminate action ran.
     */
    @Override
    public void onDestroy() {

        showLog("AirPlanService: onDestroy" + Utils.getPIDTID());
        clearGattClient();
        if (mReceiversRegistered && mBluetoothAdaptorReceiver != null) {
            unregisterReceiver(mBluetoothAdaptorReceiver);
        }
        if (mReceiversRegistered && mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        if (mLogHandler != null) {
            mLogHandler.removeCallbacks(mSendLog);
            mLogHandler.removeCallbacks(mRefreshEventPerformance);
        }
        // removeCallbacksAndMessages(null) clears every pending runnable on mHandler, including
        // connect retries, device checks, history timeouts and ghost rounds; mLogHandler is a
        // different handler, so its runnables are removed explicitly above.
        mHandler.removeCallbacksAndMessages(null);
        if (chtModBus != null) {
            chtModBus.connection(false, mContext);
        }

        // Sent only when the service was not stopped through the terminate action.
        if (autoRestartService) {
            try {
                Intent i = new Intent();
                i.setAction("com.sytabex.airmentor.service.SERVER_DESTROY");
                sendBroadcast(i);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
            }
        }
        if (mMapBluetoothGatts != null) {
            Set<Entry<String, BluetoothGatt>> entrySet = mMapBluetoothGatts.entrySet();
            Iterator<Entry<String, BluetoothGatt>> iter = entrySet.iterator();
            while (iter.hasNext()) {
                Entry<String, BluetoothGatt> entry = iter.next();
                entry.getValue().close();
                entry.getValue().disconnect();
            }
        }

        super.onDestroy();
    }

    /**
     * Disconnects and closes every stored client, ignoring an exception from one so the rest are
     * still handled, then empties the map. The waiting map and the per-MAC runnables are left as
     * they are.
     */
    private void clearGattClient() {
        for (BluetoothGatt gatt : mMapBluetoothGatts.values()) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception ex) {
                ex.toString();
            }

        }
        mMapBluetoothGatts.clear();
    }

    /**
     * Called from onCharacteristicWrite after a history request write succeeds. Returns true only
     * when the sensor service, the history characteristic with the INDICATE property and its
     * descriptor all exist; then local delivery is enabled, the descriptor is set to
     * ENABLE_INDICATION_VALUE, the write is queued and the queue started. A false result makes the
     * caller drop the client from mGattWaitForLog.
     */
    private boolean registerHistoryIndicator(BluetoothGatt gatt) {
        boolean bResult = false;

        BluetoothGattService sensorService = gatt.getService(AirPlanDevice.Sensor_Service_UUID);
        showLog("registerHistoryIndicator:" + gatt.getDevice().getAddress());
        if (sensorService == null) {
            showLog("registerHistoryIndicator, Cannot find service UUID(Not plan air sensor)");
        } else {
            BluetoothGattCharacteristic sensorDataGattCharacteristic = sensorService
                    .getCharacteristic(AirPlanDevice.Sensor_History_UUID);
            if (sensorDataGattCharacteristic == null) {
                showLog("registerHistoryIndicator, Cannot find History characteristic UUID(Not plan air sensor)");
            } else {
                int properties = sensorDataGattCharacteristic.getProperties();

                showLog(String.format("GattCharacteristic:%s(%s)", sensorDataGattCharacteristic.getUuid().toString(),
                        AirPlanService.gattProperty2String(properties)));

                // Only the INDICATE bit is accepted; a history characteristic offering just NOTIFY
                // makes registration return false.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    BluetoothGattDescriptor descriptor = sensorDataGattCharacteristic
                            .getDescriptor(AirPlanDevice.Sensor_Descriptor_UUID);
                    if (descriptor == null) {
                        showLog("registerHistoryIndicator, Cannot find descriptor");
                    } else {
                        if (!gatt.setCharacteristicNotification(sensorDataGattCharacteristic, true)) {
                            showLog("registerHistoryIndicator, setCharacteristicNotification failed");
                        }
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        showLog("registerHistoryIndicator, writeDescriptor Config characteristic");
                        AirPlanDevice.writeDescriptor(gatt, descriptor);
                        mHandler.post(new GattQueue(gatt, mHandler));
                        bResult = true;
                    }

                } else {
                    showLog("registerHistoryIndicator, Sendor data not support nofity");

                }
            }
        }
        return bResult;
    }

    /**
     * Returns DISCONNECTED when there is no adapter; getRemoteDevice throws
     * IllegalArgumentException for text that is not a valid Bluetooth address.
     */
    private int getConnectionState(String macAddress) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        return getConnectionState(bluetoothAdapter.getRemoteDevice(macAddress));

    }

    /**
     * Asks the system for the GATT profile state of the device; a missing BluetoothManager or
     * device counts as DISCONNECTED, so callers can compare with STATE_CONNECTED without null
     * checks.
     */
    private int getConnectionState(BluetoothDevice device) {
        if (mBluetoothManager == null || device == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }

        return mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
    }

    /**
     * Walks the addresses in the GLOBAL BleAddresses set. A device with both connect and bind true
     * (the default) that is neither connected nor waiting gets its old client closed and a
     * ConnectRunnable posted; a device with either flag false is set to connect=false,
     * disconnected or closed, and dropped from the waiting map. The next check comes in ten
     * minutes when nothing new was posted and in three minutes otherwise. Example: three
     * addresses, one connected, one waiting, one idle; only the idle one is posted, so the next
     * check comes in three minutes.
     */
    private void checkBLEDevices() {
        String noBLE = mContext.getResources().getString(R.string.setting_toast_no_ble);
        showLog("connectBLEDevices");
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // With no adapter or a disabled adapter nothing is scheduled; the adapter receiver
        // schedules the next check when Bluetooth turns on.
        if (bluetoothAdapter == null) {

        } else {
            if (!bluetoothAdapter.isEnabled()) {

            } else {
                if (isCheckBLEDevices == false) {
                    isCheckBLEDevices = true;
                    SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL",
                            AirPlanService.MODE_MULTI_PROCESS);

                    // The set returned by getStringSet must not be modified, so it is only
                    // iterated here.
                    Set<String> assignGuids = globalSharedPreferences.getStringSet("BleAddresses",
                            new HashSet<String>());

                    Iterator<String> iter = assignGuids.iterator();
                    // Stays true for devices already connected, waiting or not wanted; only
                    // posting a new connect makes it false.
                    boolean bAllConnected = true;
                    List<String> disconnected = new ArrayList<String>();

                    while (iter.hasNext()) {
                        String macAddress = iter.next();

                        SharedPreferences sharedPreferences = getSharedPreferences("DEVICE_" + macAddress,
                                MODE_MULTI_PROCESS);

                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
                        if (bluetoothDevice != null) {
                            if (sharedPreferences.getBoolean("connect", true) == true
                                    && sharedPreferences.getBoolean("bind", true) == true) {
                                if (getConnectionState(bluetoothDevice) != BluetoothProfile.STATE_CONNECTED) {
                                    if (mMapWaitingConnecting.containsKey(macAddress)) {

                                    } else {
                                        if (mMapBluetoothGatts.containsKey(bluetoothDevice.getAddress())) {
                                            BluetoothGatt gatt = mMapBluetoothGatts.get(bluetoothDevice.getAddress());
                                            // The old client is closed before the new connect;
                                            // ConnectRunnable closes the stored client again
                                            // before calling connectGatt.
                                            if (gatt != null) {
                                                gatt.disconnect();
                                                gatt.close();
                                            }
                                        }

                                        mHandler.post(new ConnectRunnable(bluetoothDevice));
                                        mMapWaitingConnecting.put(bluetoothDevice.getAddress(), bluetoothDevice);
                                        bAllConnected = false;

                                    }
                                }
                            } else {
                                // A device with bind false also gets connect=false written, so
                                // after this pass connect is false whichever flag caused the
                                // branch.
                                if (sharedPreferences.getBoolean("connect", true) == true) {
                                    Editor sharedPreferencesEditor = sharedPreferences.edit();
                                    sharedPreferencesEditor.putBoolean("connect", false);
                                    sharedPreferencesEditor.apply();
                                }
                                // A connected device is disconnected and closed through
                                // DisconnectRunnable; an unconnected one only has its stored
                                // client closed. The client stays in mMapBluetoothGatts in both
                                // cases.
                                if (getConnectionState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED) {
                                    if (mMapBluetoothGatts.containsKey(macAddress)) {
                                        mHandler.post(new DisconnectRunnable(mMapBluetoothGatts.get(macAddress)));
                                    }
                                } else {

                                    if (mMapBluetoothGatts.containsKey(macAddress)) {
                                        BluetoothGatt gatt = mMapBluetoothGatts.get(macAddress);
                                        gatt.close();
                                    }
                                }

                                if (mMapWaitingConnecting.containsKey(macAddress)) {
                                    mMapWaitingConnecting.remove(macAddress);
                                }
                            }
                        }
                    }

                    // The guard is cleared before rescheduling, and the pending check is removed
                    // first so at most one stays queued.
                    isCheckBLEDevices = false;
                    mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
                    if (bAllConnected) {
                        mHandler.postDelayed(mCheckBLEDevicesRunnable, REPORT_PERIOD);
                    } else {
                        mHandler.postDelayed(mCheckBLEDevicesRunnable, RE_SCAN_PERIOD); // 3MIN
                    }
                    // Each check also moves the next ghost round to five seconds from now,
                    // replacing a pending one.
                    mHandler.removeCallbacks(runnableGattGhost);
                    mHandler.postDelayed(runnableGattGhost, GHOST_TRY_DELAY);
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        showLog("AirPlanService: onUnbind" + Utils.getPIDTID());

        return super.onUnbind(intent);
    }

    private void showDeviceNotification(String mac, String msg, String info, String ticker, boolean enable) {
        if (mNotificationManager != null && !enable) {
            mDeviceNotification.containsKey(mac);
        }
    }

    /**
     * With enable true, builds an ongoing notification that opens HomeActivity and calls
     * startForeground with the given id, replacing the earlier one with that id; with false,
     * stopForeground(true) also removes the notification. The only caller passes empty text.
     */
    private void showNotificationManager(int id, String msg, String info, String ticker, boolean enable) {
        if (enable) {
            Notification.Builder builder = new Notification.Builder(mContext);
            Intent notificationIntent = new Intent(this, HomeActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
            builder.setSmallIcon(R.drawable.app_notification_icon)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(msg)
                    .setContentInfo(info)
                    .setTicker(ticker)
                    .setContentIntent(contentIntent)
                    .setOngoing(true)
                    .setAutoCancel(false);
            Notification notification = builder.build();
            startForeground(id, notification);
        } else {
            stopForeground(true);
        }
    }

    /**
     * Does nothing when the address is not waiting.
     */
    private void removeFromWaiting(BluetoothDevice device) {
        if (mMapWaitingConnecting.containsKey(device.getAddress())) {
            mMapWaitingConnecting.remove(device.getAddress());
        }
    }

    /**
     * Stops this service and sends the APP_START action with the extra delaySecondes=30; nothing
     * in this class starts the service again.
     */
    void restartService() {
        stopSelf();
        try {
            Intent i = new Intent();
            i.setAction("com.sytabex.airmentor.service.APP_START");
            i.putExtra("delaySecondes", 30);
            sendBroadcast(i);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the BluetoothManager on each call instead of using mBluetoothManager, so it works
     * before onStartCommand sets that field.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter result = null;

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        result = bluetoothManager.getAdapter();
        return result;
    }

    /**
     * Binder returned by onBind; getService gives bound callers direct access to this instance.
     */
    public class AirPlanBinder extends Binder {
        public AirPlanService getService() {
            return AirPlanService.this;
        }
    }

    /**
     * Disconnects and closes the client, then broadcasts connection=false for its device; any
     * exception is swallowed. A closed client cannot be reconnected, so the next device check
     * creates a new one for this address.
     */
    class DisconnectRunnable implements Runnable {
        BluetoothGatt mBluetoothGatt = null;

        public DisconnectRunnable(BluetoothGatt bluetoothGatt) {
            mBluetoothGatt = bluetoothGatt;
        }

        @Override
        public void run() {
            try {
                BluetoothDevice device = mBluetoothGatt.getDevice();
                if (device != null) {
                    showLog("DisconnectRunnable---disconnect:" + device.getName() + ":" + device.getAddress());
                }

                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                }
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }

                if (mBluetoothGatt != null) {
                    Intent i = new Intent("com.sytabex.planair.device.connection");
                    i.putExtra("connection", false);
                    i.putExtra("macAddress", mBluetoothGatt.getDevice().getAddress());
                    i.putExtra("device", mBluetoothGatt.getDevice());
                    sendBroadcast(i);
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Disconnects without close so the client stays usable for a later connect() through
     * GattRunnable.
     */
    class DisconnectNoCloseRunnable implements Runnable {
        BluetoothGatt mBluetoothGatt = null;

        public DisconnectNoCloseRunnable(BluetoothGatt bluetoothGatt) {
            mBluetoothGatt = bluetoothGatt;
        }

        @Override
        public void run() {
            BluetoothDevice device = mBluetoothGatt.getDevice();
            if (device != null) {
                showLog("DisconnectNoCloseRunnable---disconnect:" + device.getName() + ":" + device.getAddress());
            }
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Closes any client stored for this address, calls connectGatt with autoConnect true so the
     * system connects whenever the device becomes available, and stores the new client at once,
     * before any callback, so later lookups by MAC find it.
     */
    class ConnectRunnable implements Runnable {
        BluetoothDevice mBluetoothDevice = null;

        public ConnectRunnable(BluetoothDevice bluetoothDevice) {
            mBluetoothDevice = bluetoothDevice;
        }

        @Override
        public void run() {
            showLog("ConnectRunnable---connectGatt:" + mBluetoothDevice.getName() + ":" + mBluetoothDevice.getAddress());

            if (mMapBluetoothGatts.containsKey(mBluetoothDevice.getAddress())) {
                BluetoothGatt gatt = mMapBluetoothGatts.get(mBluetoothDevice.getAddress());
                gatt.close();
            }
            BluetoothGatt gatt = mBluetoothDevice.connectGatt(mContext, true, mGattCallback);

            if (gatt != null) {
                mMapBluetoothGatts.put(mBluetoothDevice.getAddress(), gatt);
            }
        }

    }

    /**
     * Posted 300 ms after a connect. It starts discovery only if the device is still connected;
     * when discoverServices returns false the client is disconnected and closed through
     * DisconnectRunnable.
     */
    class DiscoverRunnable implements Runnable {
        BluetoothGatt mBluetoothGatt = null;

        public DiscoverRunnable(BluetoothGatt bluetoothGatt) {
            mBluetoothGatt = bluetoothGatt;
        }

        @Override
        public void run() {
            showLog("DiscoverRunnable---discoverServices:" + mBluetoothGatt.getDevice().getName());
            if (!mDiscoverRunnable.containsKey(mBluetoothGatt.getDevice().getAddress())) {
                mDiscoverRunnable.remove(mBluetoothGatt.getDevice().getAddress());
            }
            // Uses the system connection state, so a client that dropped during the 300 ms wait is
            // skipped.
            if (getConnectionState(mBluetoothGatt.getDevice()) == BluetoothGatt.STATE_CONNECTED) {
                if (mBluetoothGatt.discoverServices() == false) {
                    showLog("No connection for discoverServices");
                    mHandler.post(new DisconnectRunnable(mBluetoothGatt));
                }
            }
        }
    }

    /**
     * One-shot runnable kept in mGattRunnable. It removes its own entry first so a new one can be
     * scheduled, then either calls connect() on the same client or closes it and broadcasts
     * connection=false.
     */
    class GattRunnable implements Runnable {
        BluetoothGatt mBluetoothGatt = null;
        Boolean mConnect = null;

        public GattRunnable(BluetoothGatt bluetoothGatt, boolean bConnect) {
            mBluetoothGatt = bluetoothGatt;
            mConnect = bConnect;
        }

        @Override
        public void run() {
            BluetoothDevice device = mBluetoothGatt.getDevice();

            if (device != null) {
                // The entry can only be removed when the device is known, since the map is keyed
                // by its address.
                mGattRunnable.remove(mBluetoothGatt.getDevice().getAddress());
            }
            if (mConnect) {
                if (device != null) {
                    showLog("GattRunnable connect---" + device.getName() + "," + device.getAddress());
                }
                mBluetoothGatt.connect();
            } else {
                if (device != null) {
                    showLog("GattRunnable disconnect---" + device.getName() + "," + device.getAddress());
                }
                mBluetoothGatt.close();

                Intent i = new Intent("com.sytabex.planair.device.connection");
                i.putExtra("connection", false);
                i.putExtra("macAddress", mBluetoothGatt.getDevice().getAddress());
                i.putExtra("device", mBluetoothGatt.getDevice());
                sendBroadcast(i);
            }
        }

    }

    public void setNotification(BluetoothDevice device, AQXCondition aqxCondition) {
    }

    /**
     * Appends the name of every permission and property constant whose bits are set in the value,
     * each followed by a comma; 0 yields an empty string. The result is used only in log lines.
     */
    private static String gattProperty2String(int property) {
        String result = "";
        if ((property & BluetoothGattCharacteristic.PERMISSION_READ) != 0) {
            result = result + "PERMISSION_READ,";
        }
        if ((property & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) != 0) {
            result = result + "PERMISSION_READ_ENCRYPTED,";
        }
        if ((property & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) != 0) {
            result = result + "PERMISSION_READ_ENCRYPTED_MITM,";
        }
        if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE) != 0) {
            result = result + "PERMISSION_WRITE,";
        }
        if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) != 0) {
            result = result + "PERMISSION_WRITE_ENCRYPTED,";
        }
        if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) != 0) {
            result = result + "PERMISSION_WRITE_ENCRYPTED_MITM,";
        }
        if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) != 0) {
            result = result + "PERMISSION_WRITE_SIGNED,";
        }
        if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) != 0) {
            result = result + "PERMISSION_WRITE_SIGNED_MITM,";
        }

        if ((property & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            result = result + "PROPERTY_BROADCAST,";
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
            result = result + "PROPERTY_EXTENDED_PROPS,";
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            result = result + "PROPERTY_INDICATE,";
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            result = result + "PROPERTY_NOTIFY,";
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            result = result + "PROPERTY_READ,";
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            result = result + "PROPERTY_SIGNED_WRITE,";
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            result = result + "PROPERTY_WRITE,";
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            result = result + "PROPERTY_WRITE_NO_RESPONSE,";
        }

        return result;
    }

    /**
     * Appends the names of the permission bits that are set, each followed by a comma; for 0x11
     * (PERMISSION_READ 0x01 plus PERMISSION_WRITE 0x10) the result is
     * "PERMISSION_READ,PERMISSION_WRITE,".
     */
    private static String gattPermission2String(int permissions) {
        String result = "";

        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ) != 0) {
            result = result + "PERMISSION_READ,";
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) != 0) {
            result = result + "PERMISSION_READ_ENCRYPTED,";
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) != 0) {
            result = result + "PERMISSION_READ_ENCRYPTED_MITM,";
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE) != 0) {
            result = result + "PERMISSION_WRITE,";
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) != 0) {
            result = result + "PERMISSION_WRITE_ENCRYPTED,";
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) != 0) {
            result = result + "PERMISSION_WRITE_ENCRYPTED_MITM,";
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) != 0) {
            result = result + "PERMISSION_WRITE_SIGNED,";
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) != 0) {
            result = result + "PERMISSION_WRITE_SIGNED_MITM,";
        }

        return result;
    }

    private static final String TAG = "AirPlanService";

    /**
     * Ghost timing: a round starts five seconds after each device check, the next round follows
     * five minutes after one ends, a scan lasts at most ten seconds and a ghost connection at most
     * ten seconds.
     */
    private final int GHOST_TRY_DELAY = 5000;
    private final int GHOST_DELAY = 300000;

    private final int GHOST_STOP_SCAN_DELAY = 10000;
    private final int GHOST_CONNECTION_DELAY = 10000;
    List<String> ghostQueue = new ArrayList<String>();
    /**
     * Holds the one short-lived ghost client; each step that ends or starts a round disconnects,
     * closes and clears it first.
     */
    private BluetoothGatt ghostGatt = null;

    // Periodically scans for bound devices that are not connected and briefly connects to them
    Runnable runnableGattGhost = new Runnable() {
        // True while ghostScanCallback is registered, so a new round stops the old scan before
        // starting another.
        boolean isScan = false;
        // Runs ten seconds after a ghost connect when no state callback came first: closes the
        // ghost client and schedules the next round in five minutes.
        private Runnable disconnectGatt = new Runnable() {
            @Override
            public void run() {
                showLog(String.format("(GHOST)disconnectGatt"));
                if (ghostGatt != null) {
                    showLog(String.format("(GHOST)disconnectGatt:%s", ghostGatt.getDevice().getAddress()));
                    ghostGatt.disconnect();
                    ghostGatt.close();
                    ghostGatt = null;
                }
                mHandler.removeCallbacks(runnableGattGhost);
                mHandler.postDelayed(runnableGattGhost, GHOST_DELAY);
            }

        };

        // Closes a leftover ghost client, then collects the bound addresses whose connect and bind
        // flags are both true and that are not connected. Here both flags default to false, unlike
        // checkBLEDevices, so only devices with both stored as true are queued. If any are found,
        // an LE scan starts and stopScan ends it after ten seconds.
        @Override
        public void run() {

            mHandler.removeCallbacks(runnableGattGhost);
            if (ghostGatt != null) {
                showLog(String.format("(GHOST)disconnectGatt:%s", ghostGatt.getDevice().getAddress()));
                ghostGatt.disconnect();
                ghostGatt.close();
                ghostGatt = null;
            }
            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            if (bluetoothAdapter.isEnabled()) {
                List<String> arrayQueue = new ArrayList<String>();
                SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL",
                        MODE_MULTI_PROCESS);
                Set<String> assignedMacAddress = globalSharedPreferences.getStringSet("BleAddresses",
                        new HashSet<String>());
                Iterator<String> iter = assignedMacAddress.iterator();

                while (iter.hasNext()) {
                    String macAddress = iter.next();

                    SharedPreferences sharedPreferences = getSharedPreferences("DEVICE_" + macAddress, MODE_MULTI_PROCESS);

                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);

                    if (bluetoothDevice != null) {
                        if (sharedPreferences.getBoolean("connect", false) == true &&
                                sharedPreferences.getBoolean("bind", false) == true) {
                            if (getConnectionState(bluetoothDevice) != BluetoothProfile.STATE_CONNECTED) {
                                arrayQueue.add(macAddress);
                            }
                        }
                    }

                }
                // When no address is queued, nothing is scheduled here; the next round comes from
                // the next device check.
                if (arrayQueue.size() > 0) {
                    if (isScan) {
                        bluetoothAdapter.stopLeScan(ghostScanCallback);
                        isScan = false;
                    }
                    if (bluetoothAdapter.isEnabled()) {
                        // When startLeScan returns false, this run schedules neither stopScan nor
                        // a next round.
                        if (bluetoothAdapter.startLeScan(ghostScanCallback)) {
                            showLog("(GHOST)startLeScan");
                            isScan = true;
                            mHandler.removeCallbacks(stopScan);
                            mHandler.postDelayed(stopScan, GHOST_STOP_SCAN_DELAY);
                        } else {
                            showLog("(GHOST)startLeScan--FAILED");
                        }
                    } else {
                        showLog("(GHOST)bluetoothAdapter--disable");
                    }
                }
            } else {
                showLog("Bluetooth disabled");
            }
        }

        // The scan window ended without a match: stops the scan, ignoring exceptions, closes any
        // ghost client and schedules the next round in five minutes.
        private Runnable stopScan = new Runnable() {
            @Override
            public void run() {
                showLog(String.format("(GHOST)stopScan"));
                BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

                try {
                    bluetoothAdapter.stopLeScan(ghostScanCallback);
                } catch (Exception ex) {

                }
                isScan = false;
                if (ghostGatt != null) {
                    showLog(String.format("(GHOST)disconnectGatt:%s", ghostGatt.getDevice().getAddress()));
                    ghostGatt.disconnect();
                    ghostGatt.close();
                    ghostGatt = null;
                }
                mHandler.removeCallbacks(runnableGattGhost);
                mHandler.postDelayed(runnableGattGhost, GHOST_DELAY);
            }
        };
        // Called for every advertising device, not only queued ones, and the address is checked
        // against its own preferences rather than the queue built in run(). Each manufacturer data
        // entry of two or more bytes must have 0x1 in the upper four bits of its first byte: 0x1A
        // passes since 0x1A & 0xF0 is 0x10, while 0x2A ends the callback. A device with no such
        // entry passes this test.
        private BluetoothAdapter.LeScanCallback ghostScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                SharedPreferences sharedPreferences = getSharedPreferences("DEVICE_" + device.getAddress(), MODE_MULTI_PROCESS);
                if (sharedPreferences != null) {
                    ScanRecord tmp = ScanRecord.parseFromBytes(scanRecord);
                    SparseArray<byte[]> mspArr = tmp.getManufacturerSpecificData();
                    int mspLength = mspArr.size();
                    for (int i = 0; i < mspLength; i++) {
                        int msKey = mspArr.keyAt(i);
                        byte[] msByteArr = mspArr.get(msKey);

                        if (msByteArr != null && msByteArr.length > 1) {
                            byte firstbyte = msByteArr[0];
                            if ((firstbyte & 0xf0) != 0x10) {
                                return;
                            }
                        }
                    }

                    if (sharedPreferences.getBoolean("connect", false) == true &&
                            sharedPreferences.getBoolean("bind", false) == true) {
                        showLog(String.format("(GHOST)onLeScan:%s", device.getAddress()));
                        mHandler.removeCallbacks(stopScan);
                        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                        bluetoothAdapter.stopLeScan(ghostScanCallback);
                        isScan = false;
                        // autoConnect false makes a direct connection attempt; disconnectGatt ends
                        // it after ten seconds if no state callback arrives.
                        ghostGatt = device.connectGatt(mContext, false, ghostCallback);
                        mHandler.postDelayed(disconnectGatt, GHOST_CONNECTION_DELAY);
                    }
                }
            }
        };
        // On any state change, connected, disconnected or error, closes the ghost client and the
        // callback's own client, cancels the ten-second guard and schedules the next round in five
        // minutes; nothing is read from the device.
        BluetoothGattCallback ghostCallback = new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                BluetoothDevice device = gatt.getDevice();
                if (device != null) {
                    showLog(String.format("(GHOST)onConnectionStateChange: %s -- status:%d,newState:%d",
                            device.getAddress(), status, newState));
                }
                if (ghostGatt != null) {
                    showLog(String.format("(GHOST)disconnectGatt:%s", ghostGatt.getDevice().getAddress()));
                    ghostGatt.disconnect();
                    ghostGatt.close();
                    ghostGatt = null;
                }
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }

                mHandler.removeCallbacks(disconnectGatt);
                mHandler.removeCallbacks(runnableGattGhost);
                mHandler.postDelayed(runnableGattGhost, GHOST_DELAY);
            }
        };
    };

    /**
     * Armed by the history descriptor write and re-armed by each history record. When it fires and
     * the client is still downloading, the history request is queued again and the queue started;
     * otherwise it only logs. It never re-arms itself.
     */
    class HistoryTimeout implements Runnable {
        public final static long TIMEOUT = 10000; // 10 sec.
        BluetoothGatt bluetoothGatt;

        HistoryTimeout(BluetoothGatt bluetoothGatt) {
            this.bluetoothGatt = bluetoothGatt;
        }

        @Override
        public void run() {
            LOG.info("HistoryTimeout:" + this.bluetoothGatt.getDevice().getAddress());

            if (mGattWaitForLog.contains(this.bluetoothGatt)) {
                AirPlanDevice.getHistory(bluetoothGatt, mContext);
                mHandler.post(new GattQueue(bluetoothGatt, mHandler));
            } else {
                LOG.info("Already remove from queue:" + this.bluetoothGatt.getDevice().getAddress());
            }
        }

    }

    /**
     * Writes a connect or disconnect event for the MAC with the last latitude and longitude in the
     * GLOBAL preferences, or 0,0 when none are stored.
     */
    class PersistantConnectStatusRunnable implements Runnable {
        String macAddress;
        String connectStatus;
        Context context;

        PersistantConnectStatusRunnable(Context context, String macAddress, String connectStatus) {
            this.macAddress = macAddress;
            this.connectStatus = connectStatus;
            this.context = context;
        }

        @Override
        public void run() {
            SharedPreferences globalSharedPreferences = context.getSharedPreferences("GLOBAL",
                    Context.MODE_MULTI_PROCESS);
            GeoService.GeoPoint lastGeoPoint = new GeoService.GeoPoint(globalSharedPreferences.getFloat(
                    "latitude", 0.0f), globalSharedPreferences.getFloat("longitude", 0.0f));
            AirPlanDatabaseHelper.persistentConnectStatus(macAddress, lastGeoPoint, connectStatus, context);
        }
    }

    private static String LOG_TAG = "SendLog2Server";
    /**
     * Second handler on the main looper used by the upload and event refresh loops; onDestroy
     * removes its two runnables by name, because removeCallbacksAndMessages there only targets
     * mHandler.
     */
    private Handler mLogHandler;

    Map<Integer, String> aqiRecommend = null;
    Map<Float, Integer> aqiStandard = null;

    Map<String, AQXCondition> aqiCondition = new HashMap<String, AQXCondition>();

    /**
     * Sends each message both to the slf4j logger at debug level and to logcat under TAG.
     */
    private void showLog(String log) {
        LOG.debug(log);
        Log.d(TAG, log);
    }


    boolean restartBluetooth = false;

    /**
     * disable() only starts turning the adapter off; restartBluetooth records that the request was
     * accepted, and the OFF state arrives later through mBluetoothAdaptorReceiver, which drops all
     * clients.
     */
    protected void restartBluetooth() {
        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        if (bluetoothAdapter.isEnabled()) {
            if (bluetoothAdapter.disable()) {
                restartBluetooth = true;
            } else {

            }
        }
    }

    /**
     * Runs two seconds after discovery. If the device is still connected, it abandons earlier
     * download tracking, queues the stored light level, sound alert, sleep mode and real-time
     * flag, reads of firmware version, model name and sensor data, and a history request, then
     * posts one GattQueue for the whole batch; answers come back through mGattCallback.
     */
    class ReadInitDataRunnable implements Runnable {
        BluetoothGatt mBluetoothGatt = null;

        public ReadInitDataRunnable(BluetoothGatt bluetoothGatt) {
            mBluetoothGatt = bluetoothGatt;
        }

        @Override
        public void run() {
            String macAddress = mBluetoothGatt.getDevice().getAddress();
            // The pending entry is removed whether or not the device is still connected.
            if (mGattReadInitDataRunnable.containsKey(macAddress)) {
                mGattReadInitDataRunnable.remove(macAddress);
            }

            showLog("ReadInitDataRunnable:" + mBluetoothGatt.getDevice().getName());
            if (getConnectionState(mBluetoothGatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
                // Removed so a download from the previous session is not taken for this one; the
                // request below adds the client back if it is queued.
                if (mGattWaitForLog.contains(mBluetoothGatt)) {
                    mGattWaitForLog.remove(mBluetoothGatt);
                }

                SharedPreferences sharedPreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + macAddress,
                        MODE_MULTI_PROCESS);
                String lightLevel = sharedPreferences.getString("LightLevel", AirPlanDevice.LightLevel);
                byte level = Byte.parseByte(lightLevel);
                AirPlanDevice.changeLightLevel(mBluetoothGatt, level);
                String soundNotification = sharedPreferences.getString("SoundNotification", "0");
                level = Byte.parseByte(soundNotification);
                AirPlanDevice.changeSoundNotificationAlert(mBluetoothGatt, level);

                AirPlanDevice.changeSleepMode(AirPlanService.this, mBluetoothGatt);
                AirPlanDevice.realtimeNotify(mBluetoothGatt, realtimeNotify);
                AirPlanDevice.readFirmwareVersion(mBluetoothGatt);
                AirPlanDevice.readModelName(mBluetoothGatt);
                AirPlanDevice.readFromGatt(mBluetoothGatt, AirPlanDevice.Sensor_Service_UUID,
                        AirPlanDevice.Sensor_Data_UUID);

                String address = mBluetoothGatt.getDevice().getAddress();
                // Cancels a timeout left from the previous session; the history descriptor write
                // re-arms it.
                if (mHistoryRunnable.containsKey(address)) {
                    mHandler.removeCallbacks(mHistoryRunnable.get(address));
                }
                if (AirPlanDevice.getHistory(mBluetoothGatt, mContext)) {
                    mGattWaitForLog.add(mBluetoothGatt);
                }

                mHandler.post(new GattQueue(mBluetoothGatt, mHandler));
            }
        }
    }

    /**
     * Parses one sensor data value into an AQXCondition and routes it by its log field: 1 is a
     * stored record written to the database, 10 or 11 a CO2 calibration result, -1 a debug record,
     * and any other value a live reading that is calibrated, broadcast as aqxupdate, kept in
     * MAC_AQX_CONDITION and optionally written to preferences or posted to the server. A value
     * that does not parse is dropped without a log line.
     */
    class RunnableWriteLog implements Runnable {
        byte[] mValue = null;
        BluetoothDevice mBluetoothDevice = null;

        public RunnableWriteLog(byte[] value, BluetoothDevice bluetoothDevice) {
            mValue = value;
            mBluetoothDevice = bluetoothDevice;
        }

        @Override
        public void run() {
            if (mValue != null) {
                AQXCondition aqxCondition = AQXCondition.parseFromDevice(mValue);
                if (aqxCondition != null) {
                    SharedPreferences sharedPreferences = getSharedPreferences("DEVICE_" + mBluetoothDevice.getAddress(),
                            MODE_MULTI_PROCESS);
                    // Only devices whose SKU preference is SKU2 get the VOC value scaled by
                    // AirPlanDevice.GAS_SCALE and capped at AirPlanDevice.GAS_MAX_VALUE; the
                    // default SKU1 leaves it unchanged.
                    String sku = sharedPreferences.getString("SKU", "SKU1");
                    if (sku.equalsIgnoreCase("SKU2")) {
                        aqxCondition.setVOC(aqxCondition.getVOC() * AirPlanDevice.GAS_SCALE);
                        if (aqxCondition.getVOC() > AirPlanDevice.GAS_MAX_VALUE) {
                            aqxCondition.setVOC(AirPlanDevice.GAS_MAX_VALUE);
                        }
                    }
                    SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL",
                            Context.MODE_MULTI_PROCESS);
                    String macAddress = "";

                    if (mBluetoothDevice != null) {
                        macAddress = mBluetoothDevice.getAddress();
                    }

                    // The double tag carries the last battery level, or -1 when none has been read
                    // for this device.
                    aqxCondition.setDoubleTag(-1);
                    if (mDeviceBatteryLevel.containsKey(mBluetoothDevice.getAddress())) {
                        aqxCondition.setDoubleTag(mDeviceBatteryLevel.get(mBluetoothDevice.getAddress()));
                    }

                    GeoService.GeoPoint lastGeoPoint = new GeoService.GeoPoint(globalSharedPreferences.getFloat(
                            "latitude", 0.0f), globalSharedPreferences.getFloat("longitude", 0.0f));
                    boolean updateAQX = true;
                    // A temperature of -40 or lower marks both temperature and humidity sensors as
                    // failed; such stored records are then not persisted, while a live reading is
                    // still broadcast with the failure states.
                    if (aqxCondition.getTemperature() <= -40) {
                        aqxCondition.setSensorTemperature(AQXCondition.SensorState.PLANAIR_SENSOR_FAIL.getValue());
                        aqxCondition.setSensorHumidity(AQXCondition.SensorState.PLANAIR_SENSOR_FAIL.getValue());
                    }
                    if (aqxCondition.getLog() == 0x01) {
                        // Stored sensor record: persist it and remember the latest history time
                        if (aqxCondition.getTemperature() > -40) {

                            Utils.calibrateSensorValue(aqxCondition);
                            AirPlanDatabaseHelper.persistent(aqxCondition, macAddress, lastGeoPoint, mContext);

                            globalSharedPreferences = getSharedPreferences("HISTORY", Context.MODE_MULTI_PROCESS);
                            showLog("Write sensor data for history:" + mBluetoothDevice.getAddress() + ","
                                    + aqxCondition.getPublishTime());
                            // HISTORY preferences keep the newest publish tick per MAC and only
                            // move forward: with 5000 stored, a record at 4000 leaves 5000 and a
                            // record at 6000 stores 6000.
                            long latestPublishTime = globalSharedPreferences.getLong(macAddress, 0);
                            if (aqxCondition.getPublishTimeTick() > latestPublishTime) {
                                SharedPreferences.Editor editor = globalSharedPreferences.edit();
                                editor.putLong(macAddress, aqxCondition.getPublishTimeTick());
                                editor.apply();
                            }

                            AirPlanService.this.setNotification(mBluetoothDevice, aqxCondition);
                        }
                        // Stored records are never broadcast as live updates, even when skipped
                        // for a failed sensor.
                        updateAQX = false;
                    } else if (aqxCondition.getLog() == 10 || aqxCondition.getLog() == 11) {
                        // Log value 10 reports success (result true), 11 failure (result false).
                        Intent i = new Intent("com.sytabex.planair.device.reqco2calibration.done");
                        if (aqxCondition.getLog() == 10) {
                            showLog("com.sytabex.planair.device.reqco2calibration.done:SUCCESS");
                            i.putExtra("result", true);
                        } else {
                            showLog("com.sytabex.planair.device.reqco2calibration.done:FAILED");
                            i.putExtra("result", false);
                        }
                        AirPlanService.this.sendBroadcast(i);
                        updateAQX = false;
                    } else if (aqxCondition.getLog() == -1) {
                        // The debug time is built big-endian from bytes 12, 13, 18 and 19 of the
                        // raw value; bytes 00, 01, 02, 03 give 0x00010203 = 66051. Index 19 is
                        // read, so the value must be at least 20 bytes long.
                        long debugTime = 0;
                        debugTime |= (mValue[12] & 0xff) << 24;
                        debugTime |= (mValue[13] & 0xff) << 16;
                        debugTime |= (mValue[18] & 0xff) << 8;
                        debugTime |= mValue[19] & 0xff;
                        showLog("Write debugLog:" + mBluetoothDevice.getAddress() + "," + aqxCondition.getPublishTime());
                        Utils.calibrateSensorValue(aqxCondition);
                        AirPlanDatabaseHelper.persistentDebugLog(aqxCondition, macAddress, lastGeoPoint, debugTime, mContext);
                        updateAQX = false;
                    }

                    if (mDeviceBatteryLevel.containsKey(macAddress)) {
                        aqxCondition.setDoubleTag(mDeviceBatteryLevel.get(macAddress));
                    }

                    if (updateAQX == true) {

                        if (aqxCondition.getLog() != 0x01) {
                            Utils.calibrateSensorValue(aqxCondition);
                        }

                        Intent i = new Intent("com.sytabex.planair.device.aqxupdate");
                        i.putExtra("aqxCondition", aqxCondition);
                        if (mBluetoothDevice != null) {
                            i.putExtra("deviceName", mBluetoothDevice.getName());
                            i.putExtra("deviceAddress", mBluetoothDevice.getAddress());
                        }
                        AirPlanService.this.sendBroadcast(i);
                        AirPlanService.this.setNotification(mBluetoothDevice, aqxCondition);

                        if(MAC_AQX_CONDITION!=null)
                            MAC_AQX_CONDITION.put(mBluetoothDevice.getAddress(), aqxCondition);

                        if (HomeActivity.ENABLE_CHT_PROXY) {
                            // Stores the latest values with the current wall-clock tick in the
                            // device's DEVICE_<mac> preferences, reusing the file already opened
                            // for the SKU; TVOC holds the VOC value after SKU2 scaling.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            Calendar cal = Calendar.getInstance();
                            editor.putLong("TICK", cal.getTime().getTime());
                            editor.putFloat("IAQ", aqxCondition.getPSI());
                            editor.putFloat("PM25", aqxCondition.getPM25());
                            editor.putFloat("PM10", aqxCondition.getPM100());
                            editor.putFloat("CO2", aqxCondition.getCO2());
                            editor.putFloat("TVOC", aqxCondition.getVOC());
                            editor.putFloat("TEM", aqxCondition.getTemperature());
                            editor.putFloat("HUM", aqxCondition.getHumidity());
                            editor.apply();
                        }

                        // Posts when this run has no earlier post for the device, when the publish
                        // tick is more than HomeActivity.REALTIME_POST_DURATION after the last
                        // post, or when it is earlier than the last post. With a duration of 60
                        // 000 and a last post at 1 000 000, a reading at 1 050 000 is skipped and
                        // one at 1 070 000 is sent.
                        if (HomeActivity.ENABLE_REALTIME_POST) {
                            boolean bSend = false;
                            if (mRealTimePostTime.containsKey(macAddress)) {
                                long lastPostTick = mRealTimePostTime.get(macAddress);
                                if (aqxCondition.getPublishTimeTick() - lastPostTick > HomeActivity.REALTIME_POST_DURATION)
                                    bSend = true;
                                if (lastPostTick > aqxCondition.getPublishTimeTick())
                                    bSend = true;
                            } else {
                                bSend = true;
                            }

                            if (bSend) {
                                AirPlanServer.sendSensorData(mContext, mBluetoothDevice.getAddress(),
                                        aqxCondition, lastGeoPoint);
                                // The reading's publish tick, not the wall clock, is remembered
                                // for the next comparison.
                                mRealTimePostTime.put(macAddress, aqxCondition.getPublishTimeTick());
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Parses one history record, applies the same SKU2 VOC scaling, and persists it both as a
     * history row and as an AQXCondition when its temperature is above -40. The HISTORY tick
     * advances even for skipped records, and a record whose getHasLog() is -1 ends the download. A
     * parse failure is written to the Gatt log file.
     */
    class RunnableWriteHistory implements Runnable {
        byte[] mValue = null;
        BluetoothDevice mBluetoothDevice = null;
        BluetoothGatt mGatt = null;

        public RunnableWriteHistory(byte[] value, BluetoothGatt gatt) {
            mValue = value;
            mGatt = gatt;
            // The device is taken from the client when the runnable is built, before it is posted.
            mBluetoothDevice = gatt.getDevice();
        }

        @Override
        public void run() {
            if (mValue != null) {
                AQXHistory aqxHistory = AQXHistory.parseFromDevice(mValue);
                if (aqxHistory == null) {
                    writeGAPPLog("AQXHistory.parseFromDevice failed");
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences("DEVICE_" + mBluetoothDevice.getAddress(),
                            MODE_MULTI_PROCESS);
                    String sku = sharedPreferences.getString("SKU", "SKU1");
                    if (sku.equalsIgnoreCase("SKU2")) {
                        aqxHistory.setVOC(aqxHistory.getVOC() * AirPlanDevice.GAS_SCALE);
                        if (aqxHistory.getVOC() > AirPlanDevice.GAS_MAX_VALUE) {
                            aqxHistory.setVOC(AirPlanDevice.GAS_MAX_VALUE);
                        }
                    }
                    SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL",
                            Context.MODE_MULTI_PROCESS);
                    String macAddress = "";

                    if (mBluetoothDevice != null) {
                        macAddress = mBluetoothDevice.getAddress();
                    }

                    GeoService.GeoPoint lastGeoPoint = new GeoService.GeoPoint(globalSharedPreferences.getFloat(
                            "latitude", 0.0f), globalSharedPreferences.getFloat("longitude", 0.0f));
                    if (aqxHistory.getTemperature() > -40) {
                        Utils.calibrateSensorValue(aqxHistory);
                        AQXCondition aqxCondition = new AQXCondition(aqxHistory);
                        showLog("Write history:" + mBluetoothDevice.getAddress() + ","
                                + aqxCondition.getPublishTime());
                        AirPlanDatabaseHelper.persistent(aqxHistory, macAddress, lastGeoPoint, mContext);
                        AirPlanDatabaseHelper.persistent(aqxCondition, macAddress, lastGeoPoint, mContext);
                    }

                    globalSharedPreferences = getSharedPreferences("HISTORY", Context.MODE_MULTI_PROCESS);
                    long latestPublishTime = globalSharedPreferences.getLong(macAddress, 0);
                    if (aqxHistory.getPublishTimeTick() > latestPublishTime) {
                        SharedPreferences.Editor editor = globalSharedPreferences.edit();
                        editor.putLong(macAddress, aqxHistory.getPublishTimeTick());
                        editor.apply();
                    }

                    // Last history record received
                    if (aqxHistory.getHasLog() == -1) {
                        LOG.info("History Done:" + macAddress);
                        // After removal HistoryTimeout no longer re-requests history for this
                        // client, and its pending timer is cancelled as well.
                        mGattWaitForLog.remove(mGatt);
                        if (mHistoryRunnable.containsKey(macAddress)) {
                            mHandler.removeCallbacks(mHistoryRunnable.get(macAddress));
                        }
                        Intent i = new Intent("com.sytabex.planair.device.regaqxhistory.complete");
                        i.putExtra("macAddress", mBluetoothDevice.getAddress());
                        AirPlanService.this.sendBroadcast(i);
                    }
                }
            }
        }
    }

    /**
     * Highest _id in the sensor batch being uploaded; it is written as latestLogId only after the
     * server answers OK, so a failed post resends the same rows.
     */
    private long lSendLogLatestLogId = -1;


    /**
     * Runs three uploads, each a database query of up to 300 rows followed by one form post with
     * field json: sensor rows, connection events and user events. The sensor upload sets the next
     * run: fewer than 30 rows waits ten minutes, an OK answer runs again at once, any failure
     * waits ten minutes. The connection upload also sets ten minutes when it finds fewer than 30
     * rows; the user event upload never schedules. For example, 45 waiting sensor rows go in one
     * post and the immediate rerun then finds none; 25 rows wait until at least 30 exist.
     */
    Runnable mSendLog = new Runnable() {

        @Override
        public void run() {
            Log.i(LOG_TAG, "mSendLog start");
            LOG.info("mSendLog start");

            SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL",
                    Context.MODE_MULTI_PROCESS);
            String latestPublishTime = globalSharedPreferences.getString("latestPublishTime", "");
            // latestLogId defaults to "-1", so the first run starts from the smallest _id.
            String latestLogId = globalSharedPreferences.getString("latestLogId", "-1");

            List<String> listParams = new ArrayList<String>();
            listParams.add("-1");
            listParams.add(latestLogId);
            // Selects rows with aqxSite_id -1, _id above the last uploaded one and a non-empty
            // macAddress, oldest first, at most 300 ("0,300" is offset 0, count 300).
            AirPlanDatabaseHelper.asyncQuery(mContext, "tblAQX", null, "aqxSite_id=? AND _id>? AND macAddress != ''",
                    listParams.toArray(new String[listParams.size()]), null, null, "_id ASC", "0,300",
                    new AirPlanDatabaseHelper.AsyncQueryCallback() {

                        @Override
                        public void success(JSONArray jsonArray) {
                            JSONArray jsonArrayLog = new JSONArray();
                            int size = jsonArray.length();

                            if (size < 30) {
                                setSendLogTimer("<30", EVENT_REFRESH_PERIOD);
                            } else {
                                // Rows that AirPlanServer.toRecordJSON turns into null are left
                                // out of the post, but their _id still raises lSendLogLatestLogId,
                                // so after an OK answer they are not queried again.
                                lSendLogLatestLogId = -1;
                                for (int i = 0; i < size; i++) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        int _id = jsonObject.getInt("_id");
                                        if (_id > lSendLogLatestLogId) {
                                            lSendLogLatestLogId = _id;
                                        }
                                        JSONObject object = AirPlanServer.toRecordJSON(jsonObject);

                                        if (object != null) {
                                            jsonArrayLog.put(object);

                                        }
                                    } catch (JSONException e) {

                                    }
                                }

                                AsyncHttpClient asyncHttpClient = AirPlanServer.getServer(mContext);

                                // Without an HTTP client the batch is not sent and the next try
                                // comes in ten minutes.
                                if (asyncHttpClient == null) {
                                    setSendLogTimer("asyncHttpClient null", EVENT_REFRESH_PERIOD);
                                } else {
                                    RequestParams params = new RequestParams();
                                    params.add("json", jsonArrayLog.toString());
                                    // The session id only tags the log lines for this request.
                                    final String strSerial = AirPlanServer.nextSessionId();
                                    Log.i(LOG_TAG, String.format("Push data to server:%s, %d, %d", latestPublishTime,
                                            lSendLogLatestLogId, jsonArrayLog.length()));
                                    LOG.info(String.format("Push data to server:%s, %d, %d", latestPublishTime,
                                            lSendLogLatestLogId, jsonArrayLog.length()));
                                    asyncHttpClient.post("https://www.sensorcloud.example/services/pushAQXConditions.php", params,
                                            new AsyncHttpResponseHandler() {

                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers,
                                                                      byte[] responseBody) {
                                                    showLog("onSuccess:" + strSerial);

                                                    JSONObject rootJSONObject;

                                                    try {
                                                        rootJSONObject = new JSONObject(
                                                                new String(responseBody, AirPlanServer.UTF8_CHARSET));
                                                        String ret = rootJSONObject.getString("ret");

                                                        if (ret.equalsIgnoreCase(AirPlanServer.AirPlanServerRet.OK)) {

                                                            // The server's latestPublishTime is kept only when
                                                            // non-empty; this class uses it only in later log
                                                            // lines.
                                                            String latestPublishTime = rootJSONObject
                                                                    .getString("latestPublishTime");
                                                            if (latestPublishTime.length() > 0) {
                                                                SharedPreferences globalSharedPreferences = getSharedPreferences(
                                                                        "GLOBAL", Context.MODE_MULTI_PROCESS);
                                                                SharedPreferences.Editor editor = globalSharedPreferences
                                                                        .edit();
                                                                editor.putString("latestPublishTime",
                                                                        latestPublishTime);
                                                                editor.apply();
                                                            }

                                                            SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL",
                                                                    Context.MODE_MULTI_PROCESS);
                                                            SharedPreferences.Editor editor = globalSharedPreferences
                                                                    .edit();
                                                            editor.putString("latestLogId",
                                                                    String.valueOf(lSendLogLatestLogId));
                                                            editor.apply();

                                                            // Delay 0 runs the next batch right away.
                                                            setSendLogTimer("Commit", 0);
                                                        } else {
                                                            showLog("ret:" + ret);
                                                            setSendLogTimer("Parse failed", EVENT_REFRESH_PERIOD);
                                                        }
                                                    } catch (JSONException e) {
                                                        Log.e(LOG_TAG, "parse json failt:" + e.toString());
                                                        LOG.error("parse json failt:" + e.toString());
                                                        LOG.error(new String(responseBody, AirPlanServer.UTF8_CHARSET));

                                                        setSendLogTimer("jsonException", EVENT_REFRESH_PERIOD);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers,
                                                                      byte[] responseBody, Throwable error) {
                                                    Log.i(LOG_TAG, String.format("onFailure %s:statusCode:%d,%s",
                                                            strSerial, statusCode, error.toString()));
                                                    LOG.error(String.format("onFailure %s:statusCode:%d,%s", strSerial,
                                                            statusCode, error.toString()));

                                                    setSendLogTimer("onFailure", EVENT_REFRESH_PERIOD);
                                                }

                                            });
                                }
                            }
                        }

                        @Override
                        public void failure() {
                            Log.i(TAG, String.format("failure database query failed"));
                            LOG.error(String.format("failure database query failed"));
                            setSendLogTimer("failure", EVENT_REFRESH_PERIOD);

                        }

                    });
            // Upload connect status
            {
                // The stored ISO 8601 time becomes whole seconds since the epoch: a time parsing
                // to 1 500 000 000 000 ms gives the parameter "1500000000"; an empty or unparsable
                // value gives "0".
                String latestConnectStatusPublishTime = globalSharedPreferences.getString(
                        "latestConnectStatusPublishTime", "");

                List<String> listParams1 = new ArrayList<String>();
                if (latestConnectStatusPublishTime != "") {
                    try {
                        Date date = Utils.ISO8601Format.parse(latestConnectStatusPublishTime);
                        listParams1.add(String.valueOf(date.getTime() / 1000));
                    } catch (ParseException e) {
                        listParams1.add("0");
                    }
                } else {
                    listParams1.add("0");
                }

                AirPlanDatabaseHelper.asyncQuery(mContext, "tblConnnectStatus", null,
                        "createDatetime>? AND macAddress != ''", listParams1.toArray(new String[listParams1.size()]),
                        null, null, "createDatetime ASC", "0,300", new AirPlanDatabaseHelper.AsyncQueryCallback() {

                            @Override
                            public void success(JSONArray jsonArray) {
                                JSONArray jsonArrayLog = new JSONArray();
                                int size = jsonArray.length();

                                // Fewer than 30 rows also calls setSendLogTimer, which removes the
                                // pending mSendLog first, so whichever of the two query callbacks
                                // calls it last sets the next run.
                                if (size < 30) {
                                    setSendLogTimer("<30", EVENT_REFRESH_PERIOD);
                                } else {
                                    for (int i = 0; i < size; i++) {
                                        try {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            JSONObject object = AirPlanServer.toConnectStatusJSON(jsonObject);
                                            if (object != null) {
                                                jsonArrayLog.put(object);
                                            }
                                        } catch (JSONException e) {

                                        }
                                    }

                                    AsyncHttpClient asyncHttpClient = AirPlanServer.getServer(mContext);

                                    if (asyncHttpClient != null) {
                                        RequestParams params = new RequestParams();
                                        params.add("json", jsonArrayLog.toString());
                                        final String strSerial = AirPlanServer.nextSessionId();
                                        Log.i(LOG_TAG, String.format("Push connect status to server:%s, %d",
                                                latestConnectStatusPublishTime, jsonArrayLog.length()));
                                        LOG.info(String.format("Push status to server:%s, %d", latestConnectStatusPublishTime,
                                                jsonArrayLog.length()));
                                        asyncHttpClient.post("https://www.sensorcloud.example/services/pushConnectStatus.php", params,
                                                new AsyncHttpResponseHandler() {

                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers,
                                                                          byte[] responseBody) {
                                                        showLog("onSuccess:" + strSerial);
                                                        JSONObject rootJSONObject;

                                                        try {
                                                            rootJSONObject = new JSONObject(
                                                                    new String(responseBody, AirPlanServer.UTF8_CHARSET));
                                                            String ret = rootJSONObject.getString("ret");

                                                            // On OK the server's latestCreateTime becomes the
                                                            // new starting point; no next run is scheduled from
                                                            // this branch.
                                                            if (ret.equalsIgnoreCase(AirPlanServer.AirPlanServerRet.OK)) {
                                                                String latestCreateTime = rootJSONObject
                                                                        .getString("latestCreateTime");
                                                                if (latestCreateTime.length() > 0) {
                                                                    SharedPreferences globalSharedPreferences = getSharedPreferences(
                                                                            "GLOBAL",
                                                                            Context.MODE_MULTI_PROCESS);
                                                                    SharedPreferences.Editor editor = globalSharedPreferences
                                                                            .edit();
                                                                    editor.putString(
                                                                            "latestConnectStatusPublishTime",
                                                                            latestCreateTime);
                                                                    editor.apply();
                                                                }
                                                            } else {
                                                                showLog("ret:" + ret);
                                                            }
                                                        } catch (JSONException e) {
                                                            Log.e(LOG_TAG, "parse json failt:" + e.toString());
                                                            LOG.error("parse json failt:" + e.toString());
                                                            LOG.error(new String(responseBody, AirPlanServer.UTF8_CHARSET));
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers,
                                                                          byte[] responseBody, Throwable error) {
                                                        Log.i(LOG_TAG, String.format("onFailure %s:statusCode:%d,%s",
                                                                strSerial, statusCode, error.toString()));
                                                        LOG.error(String.format("onFailure %s:statusCode:%d,%s", strSerial,
                                                                statusCode, error.toString()));

                                                    }
                                                });
                                    }
                                }
                            }

                            @Override
                            public void failure() {
                                Log.i(TAG, String.format("failure database query failed"));
                                LOG.error(String.format("failure database query failed"));

                            }
                        });
            }

            // Upload user events
            {
                // Read once per process and then reused.
                if (ANDROID_ID == null) {
                    ANDROID_ID = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }

                String latestEventUpdatedTime = globalSharedPreferences.getString(
                        "latestEventUpdatedTime", "");

                List<String> listParams1 = new ArrayList<String>();
                // Unlike the other two uploads, any non-zero number of events is posted; the
                // selection uses the same seconds conversion as the connection events.
                if (latestEventUpdatedTime != "") {
                    try {
                        Date date = Utils.ISO8601Format.parse(latestEventUpdatedTime);
                        listParams1.add(String.valueOf(date.getTime() / 1000));
                    } catch (ParseException e) {
                        listParams1.add("0");
                    }
                } else {
                    listParams1.add("0");
                }

                AirPlanDatabaseHelper.asyncQuery(mContext, "tblEvent", null,
                        "updateDatetime>? AND macAddress != ''", listParams1.toArray(new String[listParams1.size()]),
                        null, null, "updateDatetime ASC", "0,300", new AirPlanDatabaseHelper.AsyncQueryCallback() {

                            @Override
                            public void success(JSONArray jsonArray) {
                                JSONArray jsonArrayLog = new JSONArray();
                                int size = jsonArray.length();

                                if (size == 0) {

                                } else {
                                    for (int i = 0; i < size; i++) {
                                        try {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            JSONObject object = AirPlanServer.toUserEventJSON(jsonObject);
                                            if (object != null) {
                                                // Every event is tagged with this phone's ANDROID_ID
                                                // as userDevice.
                                                object.put("userDevice", ANDROID_ID);
                                                jsonArrayLog.put(object);
                                            }
                                        } catch (JSONException e) {

                                        }
                                    }

                                    AsyncHttpClient asyncHttpClient = AirPlanServer.getServer(mContext);

                                    if (asyncHttpClient != null) {
                                        RequestParams params = new RequestParams();
                                        params.add("json", jsonArrayLog.toString());
                                        final String strSerial = AirPlanServer.nextSessionId();
                                        Log.i(LOG_TAG, String.format("Push user event to server:%s, %d",
                                                latestEventUpdatedTime, jsonArrayLog.length()));
                                        LOG.info(String.format("Push user event to server:%s, %d",
                                                latestEventUpdatedTime, jsonArrayLog.length()));
                                        asyncHttpClient.post("https://www.sensorcloud.example/services/pushUserEvent.php", params,
                                                new AsyncHttpResponseHandler() {

                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers,
                                                                          byte[] responseBody) {
                                                        showLog("onSuccess:" + strSerial);
                                                        JSONObject rootJSONObject;

                                                        try {
                                                            rootJSONObject = new JSONObject(
                                                                    new String(responseBody, AirPlanServer.UTF8_CHARSET));
                                                            String ret = rootJSONObject.getString("ret");

                                                            // On OK latestUpdateDatetime becomes the next
                                                            // starting point; a failure is only logged, so the
                                                            // same events are selected again on a later run.
                                                            if (ret.equalsIgnoreCase(AirPlanServer.AirPlanServerRet.OK)) {
                                                                String latestUpdateDatetime = rootJSONObject
                                                                        .getString("latestUpdateDatetime");
                                                                if (latestUpdateDatetime.length() > 0) {
                                                                    SharedPreferences globalSharedPreferences = getSharedPreferences(
                                                                            "GLOBAL",
                                                                            Context.MODE_MULTI_PROCESS);
                                                                    SharedPreferences.Editor editor = globalSharedPreferences
                                                                            .edit();
                                                                    editor.putString(
                                                                            "latestEventUpdatedTime",
                                                                            latestUpdateDatetime);
                                                                    editor.apply();
                                                                }
                                                            } else {
                                                                showLog("ret:" + ret);
                                                            }
                                                        } catch (JSONException e) {
                                                            Log.e(LOG_TAG, "parse json failt:" + e.toString());
                                                            LOG.error("parse json failt:" + e.toString());
                                                            LOG.error(new String(responseBody, AirPlanServer.UTF8_CHARSET));
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers,
                                                                          byte[] responseBody, Throwable error) {
                                                        Log.i(LOG_TAG, String.format("onFailure %s:statusCode:%d,%s",
                                                                strSerial, statusCode, error.toString()));
                                                        LOG.error(String.format("onFailure %s:statusCode:%d,%s", strSerial,
                                                                statusCode, error.toString()));

                                                    }
                                                });
                                    }
                                }
                            }

                            @Override
                            public void failure() {
                                Log.i(TAG, String.format("failure database query failed"));
                                LOG.error(String.format("failure database query failed"));
                            }
                        });
            }
        }
    };

    private File mLogFile;

    /**
     * Appends one line "time --- text" ending in CRLF to the current Gatt log file; mLogFile must
     * already be set by onStartCommand, and any error is printed and otherwise ignored.
     */
    private void writeGAPPLog(String log) {
        FileWriter writer = null;

        try {
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date now = new Date();
            writer = new FileWriter(mLogFile, true);
            writer.write(String.format("%s --- %s \r\n", sdfDate.format(now), log));
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ee) {

                }
            }

        }

    }

    /**
     * Public entry point, also used by the gethistory action; removing first keeps a single
     * pending mGetHistory.
     */
    public void getHistory() {
        mHandler.removeCallbacks(mGetHistory);
        mHandler.post(mGetHistory);
    }

    /**
     * Replaces any pending mSendLog with one run after delay milliseconds, or posted at once for
     * 0; text only labels the log line.
     */
    private void setSendLogTimer(String text, long delay) {
        Log.i(LOG_TAG, String.format("setSendLogTimer:%s---%d", text, delay));
        LOG.info(String.format("setSendLogTimer:%s---%d", text, delay));
        mLogHandler.removeCallbacks(mSendLog);
        if (delay == 0) {
            mLogHandler.post(mSendLog);
        } else {
            mLogHandler.postDelayed(mSendLog, delay);
        }
    }

    /**
     * Queries the _id, type, macAddress and issueDatetime of events whose updateDatetime minus
     * issueDatetime is below AQXEvent.EventPerformancePeriod, and calls
     * refreshPerformance(mContext, 1) on each event with a non-negative id. Both query callbacks
     * and a false return from asyncQuery schedule the next run ten minutes later.
     */
    private Runnable mRefreshEventPerformance = new Runnable() {

        @Override
        public void run() {
            List<String> columns = new ArrayList<String>();
            columns.add("_id");
            columns.add("type");
            columns.add("macAddress");
            columns.add("issueDatetime");

            List<String> listParams = new ArrayList<String>();

            String selection = " (updateDatetime - issueDatetime) < ?";
            listParams.add(String.valueOf(AQXEvent.EventPerformancePeriod));

            boolean bResult = AirPlanDatabaseHelper.asyncQuery(mContext, "tblEvent",
                    columns.toArray(new String[columns.size()]), selection,
                    listParams.toArray(new String[listParams.size()]), null, null, null, null,
                    new AirPlanDatabaseHelper.AsyncQueryCallback() {

                        @Override
                        public void success(JSONArray jsonArray) {
                            int size = jsonArray.length();
                            for (int i = 0; i < size; i++) {
                                AQXEvent event = new AQXEvent();
                                try {
                                    AirPlanDatabaseHelper.toObject(jsonArray.getJSONObject(i), event);
                                    if (event.getId() >= 0) {
                                        event.refreshPerformance(mContext, 1);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            mLogHandler.postDelayed(mRefreshEventPerformance, EVENT_REFRESH_PERIOD);
                        }

                        @Override
                        public void failure() {
                            LOG.error("query failed");
                            mLogHandler.postDelayed(mRefreshEventPerformance, EVENT_REFRESH_PERIOD);

                        }
                    });
            if (bResult == false) {
                LOG.error("query failed");
                mLogHandler.postDelayed(mRefreshEventPerformance, EVENT_REFRESH_PERIOD);
            }
        }
    };
}
