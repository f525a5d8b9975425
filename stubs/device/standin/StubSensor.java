package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stands in for the BLE air-quality sensor, on Robolectric's Bluetooth shadows. It advertises its
 * name and manufacturer status byte, offers the sensor's GATT services to every connectGatt on its
 * address, and answers what the app writes: live and CO2-calibration frames on Data, history
 * indications after a history request, and the firmware-upgrade control point. Readings and stored
 * records are set by the caller.
 */
public class StubSensor {
    public static final UUID SENSOR = UUID.fromString("2dd62dfe-b55c-4d82-ac85-212f500b512e");
    public static final UUID DATA = UUID.fromString("6dfe5997-fd7b-4e31-a609-c2af9cba78cf");
    public static final UUID HISTORY = UUID.fromString("8bc52146-6116-4d3f-bf67-8d1350d95464");
    public static final UUID CONFIG = UUID.fromString("335a5025-1a3a-4a6c-9565-eb924b0d982f");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA = UUID.fromString("9E5D1E47-5C13-43A0-8635-82AD38A1386F");
    public static final UUID OTA_CONTROL = UUID.fromString("E3DD50BF-F7A7-4E99-838E-570A086C666B");
    public static final UUID OTA_DATA = UUID.fromString("92E86C7A-D961-4091-B74F-2409E72EFE36");
    /** The Bluetooth SIG's company id for tests, sent little-endian in the manufacturer data. */
    public static final int COMPANY_ID = 0xFFFF;
    private static final int WEEK_MINUTES = 10080;

    private final Context application;
    private final String mac;
    private final String name;
    private final BluetoothManager manager;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic data, history, config, model, firmware, control, otaData;
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private final List<Link> links = new ArrayList<Link>();
    private final List<byte[]> commands = new ArrayList<byte[]>();
    private final List<Record> records = new ArrayList<Record>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private int status = 0x10;
    private int rssi = -60;
    private boolean co2CalibrationOk = true;
    private int historyMinutes = -1;
    private int otaLength = -1;
    private int co2 = 600, pm25 = 12, pm10 = 20, humidity = 50, voc = 100, psi = 30, battery = 100;
    private double temperature = 25.0;

    public StubSensor(Context ctx, String mac, String name) {
        this.application = ctx.getApplicationContext();
        this.mac = mac;
        this.name = name;
        manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);

        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        data = characteristic(DATA, read | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        history = characteristic(HISTORY, BluetoothGattCharacteristic.PROPERTY_INDICATE, true);
        config = characteristic(CONFIG, write, false);
        model = characteristic(MODEL, read, false);
        firmware = characteristic(FIRMWARE, read, false);
        control = characteristic(OTA_CONTROL, write | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        otaData = characteristic(OTA_DATA, write, false);
        services.add(service(SENSOR, data, history, config));
        services.add(service(INFO, model, firmware));
        services.add(service(OTA, control, otaData));
        data.setValue(frame(0));
        setModel("8096_AP");
        setFirmware("AP_1.05");

        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    public BluetoothDevice device() { return device; }
    public void setModel(String text) { model.setValue(text); }
    public void setFirmware(String text) { firmware.setValue(text); }
    /** Upper nibble 0x1 means free; anything else makes the app treat the sensor as occupied. */
    public void setStatus(int statusByte) { status = statusByte; }
    public void setRssi(int value) { rssi = value; }
    public void setCo2CalibrationResult(boolean ok) { co2CalibrationOk = ok; }
    /** Written commands, one copy per write to Config, oldest first. */
    public List<byte[]> commands() { return commands; }
    /** Firmware bytes written to the OTA Data characteristic since the last prepare (01). */
    public byte[] received() { return received.toByteArray(); }
    public boolean isConnected() { return current(null) != null; }
    public BluetoothGatt gatt() { Link l = current(null); return l == null ? null : l.gatt; }

    public void setReading(int co2, int pm25, int pm10, double temperatureC, int humidity, int voc, int psi, int battery) {
        this.co2 = co2; this.pm25 = pm25; this.pm10 = pm10; this.temperature = temperatureC;
        this.humidity = humidity; this.voc = voc; this.psi = psi; this.battery = battery;
        data.setValue(frame(0));
    }

    /** Adds a stored record taken minutesAgo (less than a week) before now to the sensor's log. */
    public void queueHistory(int minutesAgo, int co2, int pm25, int pm10, double temperatureC, int humidity, int voc, int psi) {
        ByteBuffer b = ByteBuffer.allocate(14);
        head(b, co2, pm25, pm10, temperatureC, humidity, voc, psi);
        records.add(new Record(System.currentTimeMillis() - minutesAgo * 60000L, b.array()));
    }

    /** Sends the scan result to every LeScanCallback registered with the adapter; returns how many. */
    public int advertise() {
        List<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(adapter).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback c : callbacks) advertiseTo(c);
        return callbacks.size();
    }

    public void advertiseTo(BluetoothAdapter.LeScanCallback callback) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(62); // advertisement and scan response, zero padded
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06); // flags: LE general discoverable, no BR/EDR
        b.put((byte) (1 + text.length)).put((byte) 0x09).put(text); // complete local name
        b.put((byte) 5).put((byte) 0xFF).put((byte) COMPANY_ID).put((byte) (COMPANY_ID >> 8))
                .put((byte) status).put((byte) (battery & 0x7F)); // manufacturer data
        callback.onLeScan(device, rssi, b.array());
    }

    /** Notifies the current reading (log type 0); false when no connection has Data notifications on. */
    public boolean notifyLive() { return notifyData(frame(0)); }

    /** Notifies any bytes on Data, for malformed frames. */
    public boolean notifyRaw(byte[] frame) { return notifyData(frame.clone()); }

    /** Indicates any bytes on History, for example [15]=04 (drop me) or a malformed frame. */
    public boolean indicateRaw(byte[] frame) {
        Link l = current(HISTORY);
        if (l != null) send(l, history, frame.clone());
        return l != null;
    }

    /** Drops the link (STATE_DISCONNECTED, status 0); the app's reconnect is answered at once. */
    public void disconnect() {
        for (Link l : new ArrayList<Link>(links)) {
            if (l.up) shadowOf(l.gatt).notifyDisconnection(mac);
            l.up = false;
        }
        updateManager();
    }

    private boolean notifyData(byte[] frame) {
        Link l = current(DATA);
        if (l != null) send(l, data, frame);
        data.setValue(frame(0)); // reads keep returning the live reading
        return l != null;
    }

    /** The newest live connection, subscribed to the given characteristic when one is named. */
    private Link current(UUID subscribedTo) {
        for (int i = links.size() - 1; i >= 0; i--) {
            Link l = links.get(i);
            if (l.up && !shadowOf(l.gatt).isClosed() && (subscribedTo == null || l.subscribed.contains(subscribedTo))) return l;
        }
        return null;
    }

    private void send(Link l, BluetoothGattCharacteristic ch, byte[] value) {
        ch.setValue(value);
        l.app.onCharacteristicChanged(l.gatt, ch, value);
    }

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        Link l = new Link(gatt, sg.getGattCallback());
        sg.setGattCallback(l);
        for (BluetoothGattService s : services) sg.addDiscoverableService(s);
        sg.allowCharacteristicNotification(data);
        sg.allowCharacteristicNotification(history);
        sg.allowCharacteristicNotification(control);
        links.add(l);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!sg.isClosed()) sg.notifyConnection(mac);
        });
    }

    /**
     * The app may close() a connected gatt without disconnect(); the shadow gives no callback then,
     * so the link is looked at whenever the main looper goes idle, while any link is up.
     */
    private final MessageQueue.IdleHandler closedWatch = this::watchClosed;

    private boolean watchClosed() {
        if (RuntimeEnvironment.getApplication() != application) return false; // left over from an earlier test
        boolean changed = false;
        for (Link l : links) {
            if (l.up && shadowOf(l.gatt).isClosed()) {
                l.up = false;
                changed = true;
            }
        }
        if (changed) updateManager();
        return current(null) != null;
    }

    /** The shadow's connected-device list is static and has no removal, so entries are removed by reflection. */
    private void updateManager() {
        List<?> all = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        all.removeIf(d -> device.equals(ReflectionHelpers.callInstanceMethod(d, "device")));
        if (current(null) != null) {
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        }
    }

    private void written(Link l, BluetoothGattCharacteristic ch, int status) {
        byte[] v = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
        if (ch == config && v.length > 0) {
            commands.add(v);
            if (v[0] == 0x01 && v.length >= 3) historyMinutes = ((v[1] & 0xFF) << 8) | (v[2] & 0xFF);
        } else if (ch == otaData) {
            received.write(v, 0, v.length);
        } else if (ch == control && v.length > 0) {
            // Answered before the write completes: the app queues the first chunk on the reply to 02
            // and sends it only if the completion of that write runs the queue afterwards.
            byte reply = otaReply(v);
            if (l.subscribed.contains(OTA_CONTROL)) send(l, control, new byte[]{reply});
            ch.setValue(v);
        }
        l.app.onCharacteristicWrite(l.gatt, ch, status);
        if (ch == config && v.length > 0 && v[0] == 0x0A) {
            notifyData(frame(co2CalibrationOk ? 10 : 11));
        }
    }

    private byte otaReply(byte[] v) {
        switch (v[0]) {
            case 0x01: // prepare download
                received.reset();
                otaLength = -1;
                return 0x00;
            case 0x02: // download, length LE u16
                otaLength = v.length >= 3 ? ((v[1] & 0xFF) | (v[2] & 0xFF) << 8) : -1;
                return 0x00;
            case 0x03: { // verify, CRC32 LE u32
                byte[] image = received.toByteArray();
                CRC32 crc = new CRC32();
                crc.update(image, 0, image.length);
                long want = v.length >= 5 ? ByteBuffer.wrap(v, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL : -1;
                return (byte) (image.length == otaLength && crc.getValue() == want ? 0x00 : 0x03);
            }
            case 0x07: return 0x00; // abort
            default: return 0x01; // unsupported command
        }
    }

    private void descriptorWritten(Link l, BluetoothGattDescriptor d, int status) {
        UUID owner = d.getCharacteristic().getUuid();
        byte[] v = d.getValue();
        boolean on = v != null && v.length > 0 && (v[0] & 0x03) != 0;
        if (on) l.subscribed.add(owner); else l.subscribed.remove(owner);
        l.app.onDescriptorWrite(l.gatt, d, status);
        if (owner.equals(HISTORY) && on && historyMinutes >= 0) {
            sendHistory(l, historyMinutes);
            historyMinutes = -1;
        }
    }

    /** Indicates the records younger than `minutes` minutes, oldest first; [14]=FF on the last. */
    private void sendHistory(Link l, int minutes) {
        Calendar now = Calendar.getInstance();
        int rtc = (now.get(Calendar.DAY_OF_WEEK) - 1) * 1440 + now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        List<Record> due = new ArrayList<Record>();
        for (Record r : records) {
            if ((now.getTimeInMillis() - r.time) / 60000L < minutes) due.add(r);
        }
        due.sort((a, b) -> Long.compare(a.time, b.time));
        if (due.isEmpty()) {
            // An empty log still ends the download: one end marker whose raw temperature 0 (-40 C) is not stored.
            due.add(new Record(now.getTimeInMillis(), new byte[14]));
        }
        for (int i = 0; i < due.size(); i++) {
            Record r = due.get(i);
            int age = (int) ((now.getTimeInMillis() - r.time) / 60000L);
            ByteBuffer b = ByteBuffer.allocate(20);
            b.put(r.head).put((byte) (i == due.size() - 1 ? 0xFF : 0x00)).put((byte) 0x01);
            b.putShort((short) Math.floorMod(rtc - age, WEEK_MINUTES)).putShort((short) rtc);
            send(l, history, b.array());
        }
    }

    private byte[] frame(int log) {
        ByteBuffer b = ByteBuffer.allocate(18);
        head(b, co2, pm25, pm10, temperature, humidity, voc, psi);
        b.putShort((short) 0x0555); // every sensor ready
        b.put((byte) (battery & 0x7F)).put((byte) log);
        return b.array();
    }

    private static void head(ByteBuffer b, int co2, int pm25, int pm10, double temperatureC, int humidity, int voc, int psi) {
        b.putShort((short) co2).putShort((short) pm25).putShort((short) pm10);
        b.putShort((short) Math.round(temperatureC * 100 + 4000)).put((byte) 0).put((byte) humidity);
        b.putShort((short) voc).putShort((short) psi);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) {
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return ch;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... chars) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic ch : chars) s.addCharacteristic(ch);
        return s;
    }

    private static class Record {
        final long time;
        final byte[] head;
        Record(long time, byte[] head) { this.time = time; this.head = head; }
    }

    /**
     * One connectGatt: sits between the shadow gatt and the app's callback to see each write, and
     * passes each successful state change once (the shadow repeats them when the app calls
     * disconnect() from inside the callback, or connect() while connected).
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<UUID> subscribed = new HashSet<UUID>();
        boolean up;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean nowUp = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            if (nowUp == up && status == BluetoothGatt.GATT_SUCCESS) return;
            up = nowUp;
            subscribed.clear();
            updateManager();
            if (up) {
                Looper.getMainLooper().getQueue().removeIdleHandler(closedWatch);
                Looper.getMainLooper().getQueue().addIdleHandler(closedWatch);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) { written(this, ch, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { descriptorWritten(this, d, status); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) { app.onCharacteristicRead(g, ch, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] v, int status) { app.onCharacteristicRead(g, ch, v, status); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) { app.onCharacteristicChanged(g, ch); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] v) { app.onCharacteristicChanged(g, ch, v); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorRead(g, d, status); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) { app.onDescriptorRead(g, d, status, v); }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int status) { app.onReliableWriteCompleted(g, status); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { app.onReadRemoteRssi(g, rssi, status); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) { app.onPhyUpdate(g, tx, rx, status); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) { app.onPhyRead(g, tx, rx, status); }
        @Override public void onServiceChanged(BluetoothGatt g) { app.onServiceChanged(g); }
    }
}
