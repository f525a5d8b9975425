/*
 * Drives an air-sensor peripheral over Bluetooth LE. Static helpers build fixed-layout command
 * packets and read requests, and per-device SharedPreferences named "DEVICE_" plus the MAC address
 * hold the version, SKU, model and sleep settings. The read and write helpers never touch the
 * radio themselves: each appends a GattCommand to the list kept for that BluetoothGatt in
 * GattsCommandQueue, and a GattQueue runnable posted on a Handler issues at most one command per
 * run. commandDone clears the in-flight command when its completion is reported, and a 30-second
 * guard releases a command that never completes and reposts the queue. Firmware upgrades run as a
 * separate state machine, GattDeviceUpgrade, registered per connection in GattsUpdrageQueue and
 * advanced by repeated processUpgrade calls, each step adding its writes to the same command
 * queue.
 */
package com.sytabex.airmentor.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.sytabex.airmentor.HomeActivity;
import com.sytabex.airmentor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; every helper is static, and the shared state lives in the two static
 * maps below, so each BluetoothGatt's entries must stay consistent across the enqueue helpers,
 * commandDone, clearCommand and the upgrade object.
 */
public class AirPlanDevice {


	public static final float GAS_SCALE = 3.6f;
	public static final float GAS_MAX_VALUE = 5000.0f;

	private final static String TAG = "AirPlanDevice";
	public static final String NAME_DEVICE_PREFIX = "air mentor";
	public static final String NAME_DEVICE = "AirMentor";
	public static final String MODEL_NAME_STD = "8096_AM";
	public static final String MODEL_NAME_STD_07 = "8096_AM 07";
	public static final String MODEL_NAME_PRO_07 = "8096_AP 07";
	public static final String MODEL_NAME_PRO = "8096_AP";


	public static final String LightLevel = "8";
	/**
	 * Default sleep window, 20:00 to 08:00, used by changeSleepMode when the device preferences
	 * hold no sleepFromHour/sleepFromMinute or sleepFinishHour/sleepFinishMinute values.
	 */
	public static final int SleepFromHour = 20;
	public static final int SleepFromMinute = 0;
	public static final int SleepFinishHour = 8;
	public static final int SleepFinishMinute = 0;

	public final static String[] SUPPORTED_DEVICE = new String[]{
			NAME_DEVICE_PREFIX,
			"air mentor pro"
	};
	private final static Logger LOG = LoggerFactory.getLogger(AirPlanDevice.class);

	public final static UUID Device_Service_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
	public final static UUID Device_Manufacturer_UUID = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb"); // Read
	public final static UUID Device_ModelName_UUID = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb"); // Read
	public final static UUID Device_FirmwareVersion_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"); // Read


	public final static UUID Battery_Service_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	public final static UUID Battery_Level_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"); // Read

	/**
	 * Custom sensor service; every configuration command in this class, including the history
	 * request, is written to Sensor_Config_UUID under it.
	 */
	public final static UUID Sensor_Service_UUID = UUID.fromString("2dd62dfe-b55c-4d82-ac85-212f500b512e");

	public final static UUID Sensor_Data_UUID = UUID.fromString("6dfe5997-fd7b-4e31-a609-c2af9cba78cf"); // Read, Notificaion
	public final static UUID Sensor_History_UUID = UUID.fromString("8bc52146-6116-4d3f-bf67-8d1350d95464"); // Read, Notificaion
	public final static UUID Sensor_Config_UUID = UUID.fromString("335a5025-1a3a-4a6c-9565-eb924b0d982f"); // Read, Notificaion
	/**
	 * Descriptor looked up on the upgrade control point and set to ENABLE_NOTIFICATION_VALUE
	 * before any upgrade command is sent, so that status replies can arrive.
	 */
	public final static UUID Sensor_Descriptor_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Upgrade service: commands and their status replies go through the control point, and image
	 * chunks go through the data characteristic.
	 */
	public final static UUID Upgrade_Service_UUID = UUID.fromString("9E5D1E47-5C13-43A0-8635-82AD38A1386F");
	public final static UUID Upgrade_ControlPoint_UUID = UUID.fromString("E3DD50BF-F7A7-4E99-838E-570A086C666B");
	public final static UUID Upgrade_Data_UUID = UUID.fromString("92E86C7A-D961-4091-B74F-2409E72EFE36");


	/**
	 * Result codes sent as the UpgradeResult extra of the upgrade-progress broadcast.
	 * processUpgrade and upgradeTimeout choose among SUCCESS, VERIFY_FAILED, INTERNAL_ERROR,
	 * NO_DC, LOST_CONNECTION and USER_ABORD.
	 */
	public enum FirmwareUpgradeResult {
		SUCCESS(0),
		NETWORK_NOT_AVAILABLE(1), //no network
		NO_NEW_VERSION(2), //no new version
		DOWNLOAD_FAILED(3), //download file failed or file failed
		USER_ABORD(4), //user cancelled
		VERIFY_FAILED(5), //verify failed
		LOST_CONNECTION(6), //lost connection
		CURRENT_VERSION(7),
		NO_OTA_SERVICE(8),
		LATSTET_VERSION(9),
		INTERNAL_ERROR(10),
		NO_DC(11),
		;

		private final int value;

		FirmwareUpgradeResult(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Upgrade steps, whose getValue() is sent as the UpgradeState extra. processUpgrade walks
	 * PREPARE, READY_DESCRIPTOR, READY, TRANSFER, VERIFY and VERIFIED and ends in DONE, with ABORD
	 * and ABORDSEND as the cancel path.
	 */
	public enum FirmwareUpgradeState {
		CHECKVERSION(-2), //check version
		DOWNLOD_FIRMWARE(-1), //download firmware

		PREPARE(0),
		READY_DESCRIPTOR(1),
		READY(2),
		DOWNLOAD(3),
		TRANSFER(4),
		VERIFY(5),
		VERIFIED(6),
		DONE(7),
		ABORD(8),
		ABORDSEND(9);

		private final int value;

		FirmwareUpgradeState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Why an upgrade was cancelled. It defaults to USER; only TIMEOUT or LOST_CONNECTION turn the
	 * final ABORDSEND result into LOST_CONNECTION instead of USER_ABORD.
	 */
	public enum FirmwareAbordCause {

		USER(0),
		TIMEOUT(1),
		LOST_CONNECTION(2);

		private final int value;

		FirmwareAbordCause(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}

	//@formatter:off
	public static final byte WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD = 0x01;
	public static final byte WS_UPGRADE_COMMAND_DOWNLOAD = 0x02;
	public static final byte WS_UPGRADE_COMMAND_VERIFY = 0x03;
	public static final byte WS_UPGRADE_COMMAND_FINISH = 0x04;
	public static final byte WS_UPGRADE_COMMAND_GET_STATUS = 0x05;
	public static final byte WS_UPGRADE_COMMAND_CLEAR_STATUS = 0x06;
	public static final byte WS_UPGRADE_COMMAND_ABORT = 0x07;
	/**
	 * Status codes compared against the first byte of response in processUpgrade. OK and MORE_DATA
	 * let the state machine continue, and any other value ends the upgrade at once.
	 */
	public static final byte WS_UPGRADE_STATUS_OK = 0x00;
	public static final byte WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND = 0x01;
	public static final byte WS_UPGRADE_STATUS_ILLEGAL_STATE = 0x02;
	public static final byte WS_UPGRADE_STATUS_VERIFICATION_FAILED = 0x03;
	public static final byte WS_UPGRADE_STATUS_INVALID_IMAGE = 0x05;
	public static final byte WS_UPGRADE_STATUS_INVALID_IMAGE_SIZE = 0x06;
	public static final byte WS_UPGRADE_STATUS_MORE_DATA = 0x07;
	public static final byte WS_UPGRADE_STATUS_INVALID_VERSION = 0x08;



	/**
	 * Kind of queued operation. It also tells GattQueue and commandDone whether
	 * GattCommand.characteristic holds a characteristic (READ, WRITE) or a descriptor
	 * (WRITE_DESCRIPTOR), and so which cast to apply.
	 */
	public enum GattCommandState{
		READ,
		WRITE,
		WRITE_DESCRIPTOR,
	}

	/**
	 * Pending GATT operations per connection, created on first use by each enqueue helper. The
	 * list is first-in first-out, and its currentCommand marks the one in flight.
	 */
	public static Map<BluetoothGatt, GattCommands> GattsCommandQueue = new HashMap<BluetoothGatt, GattCommands>();
	/**
	 * At most one registered upgrade per connection: upgradeFireware refuses a second one for the
	 * same gatt until GattDeviceUpgrade.remove drops the entry.
	 */
	public static Map<BluetoothGatt, GattDeviceUpgrade> GattsUpdrageQueue = new HashMap<BluetoothGatt, GattDeviceUpgrade>();


	/**
	 * Seeds the stored version from the advertised name only when no version is saved yet, so this
	 * never overwrites a value later written by saveDeviceVersion. The version is the text after
	 * the last underscore, trimmed: a name of "Sensor_ 1.3" yields "1.3", and a name with no
	 * underscore is stored whole. A null or empty name leaves the preferences untouched.
	 */
	public static void saveDeviceInfoByDevice(Context context,BluetoothGatt gatt){
		String macAddress = gatt.getDevice().getAddress();
		SharedPreferences sp = context.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
		String strVersion = sp.getString("version", null);
		if (strVersion==null){
			// take the version from the last "_" part of the device name
			String strDeviceName = gatt.getDevice().getName();
			if (strDeviceName != null && strDeviceName.length()!=0){
				String[] temp = strDeviceName.split("_");
				  if (temp != null && temp.length > 0) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("version", temp[temp.length - 1].trim());
					editor.apply();
				  }
			}
		}
	}

	/**
	 * Stores the text after the last underscore of the version read from the device, trimmed. It
	 * writes and broadcasts it with the MAC address only when it differs, ignoring case, from the
	 * stored value, so reading "AM_1.2" twice writes and broadcasts once.
	 */
	public static void saveDeviceVersion(Context context,BluetoothGatt gatt, String version) {
		String[] temp = version.split("_");
		if (temp != null && temp.length > 0) {

			String macAddress = gatt.getDevice().getAddress();
			SharedPreferences sp = context.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
			String strVersion = temp[temp.length - 1].trim();
			if (!sp.getString("version", "").equalsIgnoreCase(strVersion)) {

				//update value
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("version", strVersion);
				editor.apply();

				//broadcast change
				final Intent intentDeviceInfo = new Intent("com.sytabex.planair.device.versionchanged");
				intentDeviceInfo.putExtra("macAddress", macAddress);
				intentDeviceInfo.putExtra("version", strVersion);
				context.sendBroadcast(intentDeviceInfo);
			}
		}
	}


	/**
	 * Maps the model name to an SKU: either standard model string gives SKU2, any other name gives
	 * SKU1, and a model-changed broadcast goes out only when the stored SKU flips. The two
	 * branches use opposite defaults, so a device with no stored SKU is always written and
	 * broadcast on the first call: a standard model reads the default SKU1 and switches to SKU2,
	 * and any other model reads SKU2 and switches to SKU1.
	 */
	public static void saveDeviceModelName(Context context,BluetoothGatt gatt, String modelName) {

		String macAddress = gatt.getDevice().getAddress();

		SharedPreferences sp = context.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);

		String strModelName = modelName.trim();

		if (strModelName != null && (strModelName.equalsIgnoreCase(MODEL_NAME_STD) || strModelName.equalsIgnoreCase(MODEL_NAME_STD_07))) {
			String strSKU = sp.getString("SKU", "SKU1");
			//change sku
			if (strSKU.equalsIgnoreCase("SKU1")) {
				//set SKU2
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("SKU", "SKU2");
				editor.apply();
				Intent intent = new Intent();
				intent.setAction("com.sytabex.planair.device.modelchanged");
				context.sendBroadcast(intent);
			}
		} else {
			String strSKU = sp.getString("SKU", "SKU2");
			//change sku
			if (strSKU.equalsIgnoreCase("SKU2")) {
				//set SKU1
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("SKU", "SKU1");
				editor.apply();
				Intent intent = new Intent();
				intent.setAction("com.sytabex.planair.device.modelchanged");
				context.sendBroadcast(intent);
			}
		}

		// ModelName and PM_TYPE are rewritten only when the model changes. PM_TYPE is cleared and
		// then set to "07" for the two 07 models; the editor applies removals before puts, so the
		// remove never cancels a put made in the same edit.
		if (strModelName!=null &&!sp.getString("ModelName","").equalsIgnoreCase(strModelName)){
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ModelName", strModelName);

			editor.remove("PM_TYPE");

			if (strModelName.equalsIgnoreCase(MODEL_NAME_STD_07)){
				editor.putString("PM_TYPE", "07");
			}
			if (strModelName.equalsIgnoreCase(MODEL_NAME_PRO_07)){
				editor.putString("PM_TYPE", "07");
			}

			editor.apply();
		}
	}


	/**
	 * Queues a read of any characteristic. gatt must be non-null because its device name is logged
	 * before any check, and no action label is attached, so the completion log shows none.
	 */
	public static void readFromGatt(BluetoothGatt gatt, UUID uuidService, UUID uuiChar) {
		showLog("readFromGatt:" + gatt.getDevice().getName() + "," + uuidService + "," + uuiChar);

		BluetoothGattService mainService = gatt.getService(uuidService);
		if (mainService == null) {
			showLog("service not found!");
			return;
		}
		BluetoothGattCharacteristic mainCharacteristic = mainService.getCharacteristic(uuiChar);
		if (mainCharacteristic == null) {
			showLog("characteristic not found!");
			return;
		}

		// The per-gatt list is created lazily. Every enqueue helper repeats this get-or-create
		// step, and a new helper must do the same or GattsCommandQueue.get returns null.
		if (!AirPlanDevice.GattsCommandQueue.containsKey(gatt)) {
			AirPlanDevice.GattsCommandQueue.put(gatt, new AirPlanDevice.GattCommands());
		}
		GattCommands list = AirPlanDevice.GattsCommandQueue.get(gatt);
		AirPlanDevice.GattCommand command = new AirPlanDevice.GattCommand(AirPlanDevice.GattCommandState.READ, mainCharacteristic);
		list.add(command);

	}

	//@formatter:off
	public static void setDeviceTime(BluetoothGatt gatt) {

		// Builds a 10-byte packet with every byte used: opcode 0x05, four reserved zeros, then one
		// byte each for the year minus 2000, month, day, hour and minute from the local clock.
		// Calendar.MONTH counts from zero, hence the +1.
		Calendar now = Calendar.getInstance();

		showLog("setDeviceTime: " + now.toString());

		ByteBuffer command = ByteBuffer.allocate(10);
		command.order(java.nio.ByteOrder.BIG_ENDIAN);

		command.put((byte) 0x05); //command
		command.put((byte) 0x00); //reserve
		command.put((byte) 0x00); //reserve
		command.put((byte) 0x00); //reserve
		command.put((byte) 0x00); //reserve
		command.put((byte) (now.get(Calendar.YEAR) - 2000));
		command.put((byte) (now.get(Calendar.MONTH) + 1));
		command.put((byte) (now.get(Calendar.DAY_OF_MONTH)));
		command.put((byte) (now.get(Calendar.HOUR_OF_DAY)));
		command.put((byte) (now.get(Calendar.MINUTE)));

		writeDeviceCommand(gatt,command,"setDeviceTime");

	}

	//@formatter:off
	public static void changePowerMode(BluetoothGatt gatt,byte mode) {

		// Builds an 8-byte packet: opcode 0x03, two zero bytes, the mode at index 3 and zeros
		// after it. The trailing zeros are sent too, because writeDeviceCommand sends the whole
		// backing array.
		showLog("changePowerMode: " + String.valueOf(mode));

		ByteBuffer command = ByteBuffer.allocate(8);
		command.order(java.nio.ByteOrder.BIG_ENDIAN);

		command.put((byte) 0x03); //command
		command.put((byte)0x00);
		command.put((byte)0x00);

		command.put(mode);


		writeDeviceCommand(gatt,command,"changePowerMode");

	}

	/**
	 * When either HomeActivity flag is on, the enable argument is ignored and notification is
	 * always switched on. The 20-byte packet holds opcode 0x0C at index 0, zeros at 1 to 11, the
	 * on/off flag at index 12 and zeros to the end.
	 */
	public static void realtimeNotify(BluetoothGatt gatt,boolean enable) {

		showLog("realtimeNotify:" + String.valueOf(enable));

		if (HomeActivity.ENABLE_REALTIME_POST) {
			showLog("SUPPORT ENABLE_REALTIME_POST");
			enable = true;
		}
		if (HomeActivity.ENABLE_CHT_PROXY) {
			showLog("SUPPORT ENABLE_CHT_PROXY");
			enable = true;
		}

		ByteBuffer command = ByteBuffer.allocate(20);
		command.order(java.nio.ByteOrder.BIG_ENDIAN);

		command.put((byte) 0x0C); //command

		byte length = 12;
		for (int i = 1; i < length; i++) {
			command.put(((byte) 0x00));
		}

		if (enable) {
			command.put(((byte) 0x01));
		} else {
			command.put(((byte) 0x00));
		}

		writeDeviceCommand(gatt,command,"realtimeNotify");

	}

	/**
	 * Converts the stored sleep window into minutes since midnight and derives the two 16-bit
	 * values the device takes: startFrom and duration. With the defaults 20:00 to 08:00,
	 * fromMinute is 1200 and finishMinute is 480, so duration is -720 and wraps to 720.
	 */
	public static void changeSleepMode(Context contex,BluetoothGatt gatt) {

		showLog("changeSleepMode");

		String macAddress = gatt.getDevice().getAddress();

		showLog("changeSleepMode:" + macAddress);

		SharedPreferences sp = contex.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);

		Calendar now = Calendar.getInstance();

		boolean sleepMode = sp.getBoolean("sleepMode", false);
		boolean sleepLigth = sp.getBoolean("sleepLight", false);
		long fromMinute = sp.getInt("sleepFromHour", SleepFromHour) * 60 + sp.getInt("sleepFromMinute", SleepFromMinute);
		long finishMinute = sp.getInt("sleepFinishHour", SleepFinishHour) * 60 + sp.getInt("sleepFinishMinute", SleepFinishMinute);
		long nowMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		long duration = finishMinute - fromMinute;
		if (duration < 0) {
			duration = 24 * 60 + duration;
		}

		// posponeSleep is true when now lies inside the window, including a window that wraps past
		// midnight. A window whose start equals its finish never sets it.
		boolean posponeSleep = false;
		if (fromMinute < finishMinute) {
			if (nowMinute >= fromMinute && nowMinute < finishMinute) {
				posponeSleep = true;
			}
		}

		if (fromMinute > finishMinute) {
			if (nowMinute >= fromMinute || nowMinute < finishMinute) {
				posponeSleep = true;
			}
		}

		//calculate startFrom
		long startFrom = fromMinute - nowMinute;
		// Inside the window, startFrom is the minutes already elapsed since the start; outside, it
		// is the minutes until the next start. With the default window at 22:30 (1350), now is
		// inside, so startFrom is (1350 - 1200 + 1440) % 1440 = 150; at 15:00 (900), now is
		// outside and startFrom is 1200 - 900 = 300.
		if (posponeSleep) {
			startFrom = (nowMinute - fromMinute + 24 * 60) % (24 * 60);

		} else {
			// A start earlier in the day than now means the next day's start, so a day is added.
			// For a 06:00 to 07:00 window at 09:00, startFrom is 360 - 540 = -180, which becomes
			// 1260.
			if (startFrom < 0) {
				startFrom = 24 * 60 + startFrom;
			}
		}

		//change sleep mode
		changeSleepMode(gatt,sleepMode, posponeSleep, sleepLigth, startFrom, duration);

	}

	/**
	 * Builds the 20-byte sleep packet: opcode 0x0E, zeros at indexes 1 to 13, the mode byte at 14,
	 * then startFrom and duration as big-endian shorts at 15-16 and 17-18, with byte 19 left zero.
	 */
	public static void changeSleepMode(BluetoothGatt gatt,boolean enableSleep, boolean posponeSleep, boolean sleepLight, long startFrom, long duration) {

		showLog("changeSleepMode");

		ByteBuffer command = ByteBuffer.allocate(20);
		command.order(java.nio.ByteOrder.BIG_ENDIAN);

		command.put((byte) 0x0E); //command

		byte length = 14;
		for (int i = 1; i < length; i++) {
			command.put(((byte) 0x00));
		}

		// Mode byte: 0 for off, 1 for on, 2 for on and already inside the window, with bit 0x10
		// added for sleepLight. Enabled, postponed and light together give 18; light is added even
		// when sleep is off, giving 16.
		byte sleepMode = 0;
		if (enableSleep) {
			sleepMode = 1;
			if (posponeSleep) {
				sleepMode = 2;
			}
		}

		if (sleepLight) {
			sleepMode |= 16;
		}

		command.put((sleepMode));


		// From the Context overload these are minutes within one day, at most 1440, so the short
		// cast keeps them exactly.
		short startFrom16 = (short) startFrom;
		short duration16 = (short) duration;
		command.putShort(startFrom16);
		command.putShort(duration16);

		writeDeviceCommand(gatt,command,"changeSleepMode");
	}

	/**
	 * Places the level at index 11, after opcode 0x0B and ten zeros; the rest of the 20 bytes stay
	 * zero.
	 */
	public static void changeLightLevel(BluetoothGatt gatt,byte level) {

		showLog("changeLightLevel");

		ByteBuffer command = ByteBuffer.allocate(20);
		command.order(java.nio.ByteOrder.BIG_ENDIAN);

		command.put((byte) 0x0B); //command

		byte length = 11;
		for (int i = 1; i < length; i++) {
			command.put(((byte) 0x00));
		}

		command.put(level);

		writeDeviceCommand(gatt,command,"changeLightLevel");
	}

	/**
	 * Places the level at index 13, after opcode 0x0D and twelve zeros; the remaining bytes of the
	 * 20 stay zero.
	 */
	public static void changeSoundNotificationAlert(BluetoothGatt gatt,byte level) {

		showLog("changeNotificationAlert");

		ByteBuffer command = ByteBuffer.allocate(20);
		command.order(java.nio.ByteOrder.BIG_ENDIAN);

		command.put((byte) 0x0D); //command

		byte length = 13;
		for (int i = 1; i < length; i++) {
			command.put(((byte) 0x00));
		}

		command.put(level);

		writeDeviceCommand(gatt,command,"changeNotificationAlert");
	}


	/**
	 * Queues a read of the firmware version characteristic, labelled for the completion log. A
	 * null gatt, missing service or missing characteristic only logs and returns, so the caller
	 * gets no signal that nothing was queued.
	 */
	public static void readFirmwareVersion(BluetoothGatt gatt) {

		showLog("readFirmwareVersion");

		if (gatt == null) {
			showLog("readFirmwareVersion: No bluetoothGatt");
			return;
		}
		BluetoothGattService mainService = gatt.getService(AirPlanDevice.Device_Service_UUID);
		if (mainService == null) {
			showLog("readFirmwareVersion: No service");
			return;
		}
		BluetoothGattCharacteristic mainCharacteristic = mainService.getCharacteristic(AirPlanDevice.Device_FirmwareVersion_UUID);
		if (mainCharacteristic == null) {
			showLog("readFirmwareVersion: No characteristic");
			return;
		}

		if (!AirPlanDevice.GattsCommandQueue.containsKey(gatt)) {
			AirPlanDevice.GattsCommandQueue.put(gatt, new AirPlanDevice.GattCommands());
		}
		GattCommands list = AirPlanDevice.GattsCommandQueue.get(gatt);
		AirPlanDevice.GattCommand command = new AirPlanDevice.GattCommand(AirPlanDevice.GattCommandState.READ, mainCharacteristic, "readFirmwareVersion");
		list.add(command);
	}

	/**
	 * Same lookup-and-enqueue path as readFirmwareVersion, for the manufacturer characteristic.
	 */
	public static void readManufacturer(BluetoothGatt gatt) {

		showLog("readManufacturer");

		if (gatt == null) {
			showLog("readManufacturer: No bluetoothGatt");
			return;
		}
		BluetoothGattService mainService = gatt.getService(AirPlanDevice.Device_Service_UUID);
		if (mainService == null) {
			showLog("readManufacturer: No service");
			return;
		}
		BluetoothGattCharacteristic mainCharacteristic = mainService.getCharacteristic(AirPlanDevice.Device_Manufacturer_UUID);
		if (mainCharacteristic == null) {
			showLog("readManufacturer: No characteristic");
			return;
		}

		if (!AirPlanDevice.GattsCommandQueue.containsKey(gatt)) {
			AirPlanDevice.GattsCommandQueue.put(gatt, new AirPlanDevice.GattCommands());
		}
		GattCommands list = AirPlanDevice.GattsCommandQueue.get(gatt);
		AirPlanDevice.GattCommand command = new AirPlanDevice.GattCommand(AirPlanDevice.GattCommandState.READ, mainCharacteristic, "readManufacturer");
		list.add(command);
	}

	/**
	 * Same lookup-and-enqueue path as readFirmwareVersion, for the model name characteristic whose
	 * value saveDeviceModelName stores.
	 */
	public static void readModelName(BluetoothGatt gatt) {
		showLog("readModelName");

		if (gatt == null) {
			showLog("readModelName: No bluetoothGatt");
			return;
		}
		BluetoothGattService mainService = gatt.getService(AirPlanDevice.Device_Service_UUID);
		if (mainService == null) {
			showLog("readModelName: No service");
			return;
		}
		BluetoothGattCharacteristic mainCharacteristic = mainService.getCharacteristic(AirPlanDevice.Device_ModelName_UUID);
		if (mainCharacteristic == null) {
			showLog("readModelName: No characteristic");
			return;
		}

		if (!AirPlanDevice.GattsCommandQueue.containsKey(gatt)) {
			AirPlanDevice.GattsCommandQueue.put(gatt, new AirPlanDevice.GattCommands());
		}
		GattCommands list = AirPlanDevice.GattsCommandQueue.get(gatt);
		AirPlanDevice.GattCommand command = new AirPlanDevice.GattCommand(AirPlanDevice.GattCommandState.READ, mainCharacteristic, "readModelName");
		list.add(command);
	}

	/**
	 * Opens the image and registers a GattDeviceUpgrade for this gatt. It returns null when the
	 * file is missing, an upgrade for the same gatt is already registered, the upgrade service or
	 * either of its characteristics is absent, or the file cannot be opened. Nothing is sent yet;
	 * the upgrade moves only when processUpgrade is called with a Handler.
	 */
	public static GattDeviceUpgrade upgradeFireware(BluetoothGatt gatt, File fileFireware, Context context) {

		if (fileFireware == null) {
			showLog("upgradeFireware: no fileFireware");
			return null;
		}

		showLog("upgradeFireware: " + fileFireware.getAbsolutePath());

		if (!fileFireware.exists()) {
			showLog("file not existed");
			return null;
		}

		if (AirPlanDevice.GattsUpdrageQueue.containsKey(gatt)) {
			showLog("Already in queue");
			return null;
		}

		try {
			// The length travels as a 16-bit value, and the transfer compares against it read
			// unsigned, so a 40000-byte image stored as -25536 still ends at 40000.
			int fileLength = (int) fileFireware.length();
			GattDeviceUpgrade upgrade = new GattDeviceUpgrade(gatt, new FileInputStream(fileFireware), (short) fileLength, context);
			// On failure the stream opened above is closed here, since the upgrade is never
			// registered and nothing else holds it.
			if (!upgrade.init()) {
				try {
					upgrade.firewareFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			AirPlanDevice.GattsUpdrageQueue.put(gatt, upgrade);
			return upgrade;
		} catch (FileNotFoundException e) {
			showLog("upgradeFireware FileNotFoundException:" + e.toString());
			return null;
		}
	}


	/**
	 * Builds an 8-byte packet: opcode 0x04, three reserved zeros, the enable byte at index 4 and
	 * zeros after it.
	 */
	public static void sensorEnable(BluetoothGatt gatt,byte ENABLE) {

		showLog("sensorEnable: " + String.valueOf(ENABLE));

		ByteBuffer command = ByteBuffer.allocate(8);
		command.order(java.nio.ByteOrder.BIG_ENDIAN);

		command.put((byte) 0x04); //command
		command.put((byte) 0x00); //Reserved
		command.put((byte) 0x00); //Reserved
		command.put((byte) 0x00); //Reserved
		command.put(ENABLE);


		writeDeviceCommand(gatt,command,"sensorEnable");

	}

	/**
	 * Builds a 20-byte packet: opcode 0x0A, zeros at 1 to 9 and the fixed 0x04 at index 10, with
	 * the rest left zero.
	 */
	public static void co2Calibration(BluetoothGatt gatt) {
		showLog("co2Calibration");

		ByteBuffer command = ByteBuffer.allocate(20);
		command.order(java.nio.ByteOrder.BIG_ENDIAN);

		command.put((byte) 0x0A); //command

		byte length = 10;
		for (int i = 1; i < length; i++) {
			command.put((byte) 0x00);
		}

		command.put((byte) 0x04);

		writeDeviceCommand(gatt,command,"co2Calibration");

	}


	/**
	 * Queues the command as a WRITE to the sensor config characteristic. command.array() is the
	 * whole backing array, so every allocated byte is sent, trailing zeros included, whatever the
	 * buffer position; changeSleepMode therefore always sends 20 bytes. The action label appears
	 * in the GattQueue and commandDone logs.
	 */
	public static void writeDeviceCommand(BluetoothGatt gatt,ByteBuffer command,String action) {
		showLog("writeDeviceCommand: " + command.toString());

		if (command == null) {
			showLog("writeDeviceCommand:No byteBuffer");
			return;
		}

		if (gatt == null) {
			showLog("writeDeviceCommand:No bluetoothGatt");
			return;
		}

		BluetoothGattService mainService = gatt.getService(AirPlanDevice.Sensor_Service_UUID);
		if (mainService == null) {
			showLog("writeDeviceCommand:No service");
			return;
		}

		BluetoothGattCharacteristic mainCharacteristic = mainService.getCharacteristic(AirPlanDevice.Sensor_Config_UUID);
		if (mainCharacteristic == null) {
			showLog("writeDeviceCommand:No characteristic");
			return;
		}

		if (!AirPlanDevice.GattsCommandQueue.containsKey(gatt)) {
			AirPlanDevice.GattsCommandQueue.put(gatt, new AirPlanDevice.GattCommands());
		}
		GattCommands list = AirPlanDevice.GattsCommandQueue.get(gatt);
		AirPlanDevice.GattCommand gattCommand = new AirPlanDevice.GattCommand(AirPlanDevice.GattCommandState.WRITE, mainCharacteristic, command.array(),action);
		list.add(gattCommand);
	}

	/**
	 * Same as the overload above, but without an action label.
	 */
	public static void writeDeviceCommand(BluetoothGatt gatt,ByteBuffer command) {
		showLog("writeDeviceCommand: " + command.toString());

		if (command == null) {
			showLog("writeDeviceCommand:No byteBuffer");
			return;
		}

		if (gatt == null) {
			showLog("writeDeviceCommand:No bluetoothGatt");
			return;
		}

		BluetoothGattService mainService = gatt.getService(AirPlanDevice.Sensor_Service_UUID);
		if (mainService == null) {
			showLog("writeDeviceCommand:No service");
			return;
		}

		BluetoothGattCharacteristic mainCharacteristic = mainService.getCharacteristic(AirPlanDevice.Sensor_Config_UUID);
		if (mainCharacteristic == null) {
			showLog("writeDeviceCommand:No characteristic");
			return;
		}

		if (!AirPlanDevice.GattsCommandQueue.containsKey(gatt)) {
			AirPlanDevice.GattsCommandQueue.put(gatt, new AirPlanDevice.GattCommands());
		}
		GattCommands list = AirPlanDevice.GattsCommandQueue.get(gatt);
		AirPlanDevice.GattCommand gattCommand = new AirPlanDevice.GattCommand(AirPlanDevice.GattCommandState.WRITE, mainCharacteristic, command.array());
		list.add(gattCommand);
	}

	/**
	 * Queues a raw write with no service lookup. gatt must be non-null, and the characteristic
	 * must belong to it.
	 */
	public static void writeCharacteristic(BluetoothGatt gatt,BluetoothGattCharacteristic itemCharacteristic, byte[] buffer) {

		showLog("writeCharacteristic: " + gatt.getDevice().getAddress());

		if (!AirPlanDevice.GattsCommandQueue.containsKey(gatt)) {
			AirPlanDevice.GattsCommandQueue.put(gatt, new AirPlanDevice.GattCommands());
		}
		GattCommands list = AirPlanDevice.GattsCommandQueue.get(gatt);
		AirPlanDevice.GattCommand gattCommand = new AirPlanDevice.GattCommand(AirPlanDevice.GattCommandState.WRITE, itemCharacteristic, buffer);
		list.add(gattCommand);

	}

	/**
	 * Queues a descriptor write. The value must already be set on the descriptor, as
	 * processUpgrade does with ENABLE_NOTIFICATION_VALUE, because GattQueue only calls
	 * writeDescriptor.
	 */
	public static void writeDescriptor(BluetoothGatt gatt,BluetoothGattDescriptor mainDescripor) {

		showLog("writeDescriptor: " + gatt.getDevice().getAddress());

		if (!AirPlanDevice.GattsCommandQueue.containsKey(gatt)) {
			AirPlanDevice.GattsCommandQueue.put(gatt, new  AirPlanDevice.GattCommands());
		}
		GattCommands list = AirPlanDevice.GattsCommandQueue.get(gatt);
		AirPlanDevice.GattCommand gattCommand = new AirPlanDevice.GattCommand(AirPlanDevice.GattCommandState.WRITE_DESCRIPTOR, mainDescripor);

		list.add(gattCommand);
	}


	/**
	 * Takes the characteristic or descriptor a GATT operation finished on. It clears
	 * currentCommand only when that object's UUID matches the in-flight one, ignoring case, and
	 * cancels the command's guard. It does not post the next GattQueue, so the caller must do that
	 * for the queue to keep moving; on a mismatch the in-flight command waits for its guard. Any
	 * exception is logged and dropped.
	 */
	public static void commandDone(BluetoothGatt gatt,Object object,int status){
		// clear the current command when the finished characteristic/descriptor matches it
		try {
			if (AirPlanDevice.GattsCommandQueue.containsKey(gatt)) {
				GattCommands commands = AirPlanDevice.GattsCommandQueue.get(gatt);

				if (commands.currentCommand!=null){

					String currentUuid = "";
					String finishedUuid = "";

					if (commands.currentCommand.command == GattCommandState.WRITE || commands.currentCommand.command == GattCommandState.READ){
						BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)commands.currentCommand.characteristic;
						currentUuid = characteristic.getUuid().toString();
					}else if (commands.currentCommand.command == GattCommandState.WRITE_DESCRIPTOR){
						BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)commands.currentCommand.characteristic;
						currentUuid = descriptor.getUuid().toString();
					}

					if (object instanceof BluetoothGattCharacteristic){
						BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)object;
						finishedUuid = characteristic.getUuid().toString();
					}else if (object instanceof BluetoothGattDescriptor) {
						BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)object;
						finishedUuid = descriptor.getUuid().toString();
					}

					if (currentUuid.equalsIgnoreCase(finishedUuid)){
						// A guard exists only when GattQueue had a handler. Without one there is
						// nothing to cancel, but the command is still cleared.
						if (commands.currentCommand!=null && commands.currentCommand.runnable!=null && commands.currentCommand.handler!=null){
							commands.currentCommand.handler.removeCallbacks(commands.currentCommand.runnable);
							showLog("GattQueue commandDone:"+commands.currentCommand.action+","+String.valueOf(status));
						}
						commands.currentCommand = null;
					}else{
						showLog("Command not find:"+finishedUuid);
					}
				}
			}
		}catch (Exception ex){
			showLog("commandDone Exception:"+ex.toString());
		}
	}

	/**
	 * Drops the pending list and the in-flight marker. A guard already posted stays scheduled but
	 * does nothing when it fires, because it acts only while currentCommand is still its own
	 * command.
	 */
	public static void clearCommand(BluetoothGatt gatt){
		if ( AirPlanDevice.GattsCommandQueue!=null&& AirPlanDevice.GattsCommandQueue.containsKey(gatt)){
			GattCommands commands = AirPlanDevice.GattsCommandQueue.get(gatt);
			commands.currentCommand = null;
			commands.clear();
		}
	}

	/**
	 * Each message goes both to the slf4j logger at debug level and to logcat.
	 */
	static void showLog(String msg) {
		LOG.debug(msg);
		Log.d(TAG, msg);
	}

	/**
	 * Minimum gap in minutes between history requests for one device.
	 */
	private static long HISTORY_PERIOD = 10L; // minutes
	/**
	 * Time GattQueue waits for a completion before the guard releases the in-flight command and
	 * reposts the queue.
	 */
	private static long FORGIVE_DELAY_TIME = 1000*30; // mini seconds
	/**
	 * Idle time after which upgradeTimeout fires. It is re-armed after every processUpgrade step
	 * that falls through and after every transferred chunk.
	 */
	static long UPGARDE_TIMEOUT = 1000 * 60; // 1 minute
	private static long MAX_RETRY_COUNT = 3;


	/**
	 * Requests the device's history for the minutes since the last request recorded for this MAC
	 * in the HISTORY preferences, and returns whether a request was queued. It skips when fewer
	 * than HISTORY_PERIOD minutes have passed or when the sensor service or config characteristic
	 * is absent. With no stored time, the default 0 gives a very large span, which is capped
	 * below.
	 */
	public static boolean getHistory(BluetoothGatt gatt,Context context) {

		BluetoothDevice bluetoothDevice = gatt.getDevice();
		showLog("GetHistory:" + bluetoothDevice.getName() + "--" + bluetoothDevice.getAddress());

		context.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
		SharedPreferences historySp = context.getSharedPreferences("HISTORY", Context.MODE_MULTI_PROCESS);


		long historyTime = historySp.getLong(bluetoothDevice.getAddress(), 0);
		Calendar now = Calendar.getInstance();
		// The long division already truncates to whole minutes: 7,530,000 ms gives 125.
		long duration = Math.round((now.getTimeInMillis() - historyTime) / 60000L);

		if (duration < HISTORY_PERIOD) {
			showLog("GetHistory--Skip:" + String.valueOf(duration));
			return false;
		}

		showLog("GetHistory:" + bluetoothDevice.getName() + "--" + bluetoothDevice.getAddress());

		BluetoothGattService mainService = gatt.getService(AirPlanDevice.Sensor_Service_UUID);
		if (mainService == null) {
			AirPlanDevice.showLog("GetHistory, Cannot find service UUID(Not plan air sensor)");
			return false;
		}

		BluetoothGattCharacteristic mainCharacteristic = mainService.getCharacteristic(AirPlanDevice.Sensor_Config_UUID);
		if (mainCharacteristic == null) {
			AirPlanDevice.showLog("GetHistory, Cannot find Config characteristic UUID(Not plan air sensor)");
			return false;
		}

		//Key, Minutes (unsigned 2 byte)
		ByteBuffer command = ByteBuffer.allocate(8);
		command.order(java.nio.ByteOrder.BIG_ENDIAN);
		command.put((byte) 0x01);
		// The packet is opcode 0x01 followed by the minute count as a big-endian short, with the
		// rest zero. Counts above 32767 are capped so the signed cast cannot wrap; 125 minutes is
		// sent as 0x00 0x7D.
		if (duration > Short.MAX_VALUE) {
			duration = Short.MAX_VALUE;
		}
		short duration16 = (short) duration;
		command.putShort(duration16);

		showLog("GetHistory, writeCharacteristic Config characteristic");
		// Uses writeCharacteristic because the characteristic is already resolved; the whole
		// 8-byte array is sent.
		writeCharacteristic(gatt,mainCharacteristic, command.array());


		return true;
	}



	/**
	 * Calls removeBond on the device through reflection. Any failure, including the method not
	 * being found, is printed and ignored, so the caller learns nothing of the outcome.
	 */
	public static void unpairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass()
					.getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Counts the addresses in the GLOBAL BleAddresses set whose device preferences have both
	 * connect and bind true (each defaulting to true when unset) and whose GATT connection state
	 * is connected. Returns 0 when there is no Bluetooth manager or adapter.
	 */
	public static int getConnectionCount(Context context){
		int counts = 0;

		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null)
			return counts;

		BluetoothAdapter adapter = bluetoothManager.getAdapter();
		if (adapter == null)
			return counts;

		SharedPreferences globalSP = context.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
		Set<String> assignedMacAddress = globalSP.getStringSet("BleAddresses", new HashSet<String>());
		for (String address : assignedMacAddress) {

			String preferencesName = "DEVICE_" + address;
			SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);

			BluetoothDevice device = adapter.getRemoteDevice(address);
			if (device == null)
				continue;

			if (preferences.getBoolean("connect", true)) {
				//"connect" mode
				if (preferences.getBoolean("bind", true)) {
					//already bond
					if (bluetoothManager.getConnectionState(device, BluetoothGatt.GATT) == BluetoothProfile.STATE_CONNECTED) {
						counts +=1;
					}
				}
			}

		}

		return counts;


	}

	/**
	 * Holds one firmware upgrade over one connection. Each processUpgrade call performs the step
	 * for the current state, queues its GATT writes, advances the state and broadcasts progress;
	 * the next step runs only on the next call. When response is set, its status byte is checked
	 * before the step. The image stream belongs to this object and is closed on each path that
	 * ends in DONE.
	 */
	public static class GattDeviceUpgrade {

		static final long TANSFTER_TIMEOUT = 50L;

		/**
		 * Current step, read and changed by processUpgrade, the transfer runnable and
		 * upgradeTimeout.
		 */
		FirmwareUpgradeState firmwareUpgradeState;
		BluetoothGattService upgradeService;
		BluetoothGattCharacteristic upgradeControlPoint;
		BluetoothGattCharacteristic upgradeData;
		FileInputStream firewareFile;
		BluetoothGatt bluetoothGatt;
		Short firewareFileLength;
		/**
		 * Bytes read and queued so far; the transfer ends when this equals the unsigned file
		 * length.
		 */
		int firewareFileProcess;
		byte[] firewareBuffer = new byte[20]; //当MTU为23时只能传20个byte
		byte[] firewareBufferReversed = new byte[20]; //当MTU为23时只能传20个byte

		/**
		 * Running CRC-32 over the image bytes as they are read, sent in the VERIFY step.
		 */
		CRC32 crc32;
		Context context;
		FirmwareAbordCause firmwareAbordCause = FirmwareAbordCause.USER;
		/**
		 * Latest status reply from the control point; only its first byte is inspected.
		 */
		byte[] response = null;
		int retryCount;
		Handler mHandler;

		/**
		 * Starts at PREPARE with zero progress and a fresh CRC. init must succeed before
		 * processUpgrade is used, since processUpgrade dereferences the characteristics init sets.
		 */
		GattDeviceUpgrade(BluetoothGatt gatt, FileInputStream file, Short fileLength, Context context) {
			firewareFile = file;
			bluetoothGatt = gatt;
			firewareFileLength = fileLength;
			this.context = context;
			firewareFileProcess = 0;
			retryCount = 0;
			firmwareUpgradeState = FirmwareUpgradeState.PREPARE;
			crc32 = new CRC32();
		}

		/**
		 * Resolves the upgrade service and its control point and data characteristics. It returns
		 * false when any is absent, and upgradeFireware then discards the upgrade.
		 */
		public boolean init() {
			if (bluetoothGatt == null) {
				AirPlanDevice.showLog("upgradeFireware bluetoothGatt");
				return false;
			}
			upgradeService = bluetoothGatt.getService(AirPlanDevice.Upgrade_Service_UUID);
			if (upgradeService == null) {
				AirPlanDevice.showLog("upgradeFireware:No service");
				return false;
			}
			upgradeControlPoint = upgradeService.getCharacteristic(AirPlanDevice.Upgrade_ControlPoint_UUID);
			if (upgradeControlPoint == null) {
				AirPlanDevice.showLog("upgradeFireware:No upgradeControlPoint");
				return false;
			}
			upgradeData = upgradeService.getCharacteristic(AirPlanDevice.Upgrade_Data_UUID);
			if (upgradeData == null) {
				AirPlanDevice.showLog("upgradeFireware:No upgradeData");
				return false;
			}
			return true;
		}

		/**
		 * Runs one step of the upgrade and returns true on every path. It cancels any pending
		 * upgradeTimeout, checks the last status reply, then acts on firmwareUpgradeState. Steps
		 * that queue writes fall through to post a GattQueue, broadcast progress and re-arm the
		 * timeout. The terminal steps return after their own broadcast, and TRANSFER returns after
		 * posting the transfer runnable.
		 */
		public boolean processUpgrade(Handler handler) {

			mHandler = handler;
			mHandler.removeCallbacks(upgradeTimeout);

			//device queue
			if (!AirPlanDevice.GattsCommandQueue.containsKey(bluetoothGatt)) {
				AirPlanDevice.GattsCommandQueue.put(bluetoothGatt, new AirPlanDevice.GattCommands());
			}

			Intent intentProgress = new Intent("com.sytabex.planair.device.progressfirewareupgrade");
			intentProgress.putExtra("macAddress", bluetoothGatt.getDevice().getAddress());
			intentProgress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
			intentProgress.putExtra("UpgradeProgress", 0);

			//test feedback
			if (response != null && response.length > 0) {

				AirPlanDevice.showLog(String.format("processUpgrade %d-%d", firmwareUpgradeState.getValue(), response[0]));

				// Any status other than OK or MORE_DATA ends the upgrade at once: the file is
				// closed and DONE is broadcast with progress 100. UNSUPPORTED_COMMAND maps to
				// NO_DC; verification failed, invalid image and invalid size map to VERIFY_FAILED;
				// anything else, such as ILLEGAL_STATE, stays INTERNAL_ERROR.
				if (response[0] == WS_UPGRADE_STATUS_OK || response[0] == WS_UPGRADE_STATUS_MORE_DATA) {
				} else {
					if (firewareFile != null) {
						try {
							firewareFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					firmwareUpgradeState = FirmwareUpgradeState.DONE;
					intentProgress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
					intentProgress.putExtra("UpgradeResult", FirmwareUpgradeResult.INTERNAL_ERROR.getValue());

					if (response[0] == WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND) {
						intentProgress.putExtra("UpgradeResult", FirmwareUpgradeResult.NO_DC.getValue());
					} else if (response[0] == WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND) {
						intentProgress.putExtra("UpgradeResult", FirmwareUpgradeResult.NO_DC.getValue());
					} else if (response[0] == WS_UPGRADE_STATUS_VERIFICATION_FAILED || response[0] == WS_UPGRADE_STATUS_INVALID_IMAGE || response[0] == WS_UPGRADE_STATUS_INVALID_IMAGE_SIZE) {
						//verify failed
						intentProgress.putExtra("UpgradeResult", FirmwareUpgradeResult.VERIFY_FAILED.getValue());
					}

					intentProgress.putExtra("UpgradeProgress", 100);
					if (context != null) {
						try {
							context.sendBroadcast(intentProgress);
						} catch (Exception ex) {
							Log.e(TAG, ex.toString());
							ex.printStackTrace();
						}
					}
					return true;
				}
			}

			// Enables notifications on the control point both locally and by queueing a write of
			// its notification descriptor, so the device's status replies can arrive. A missing
			// descriptor or a refused local enable ends at DONE with LOST_CONNECTION and progress
			// 0.
			if (firmwareUpgradeState == FirmwareUpgradeState.PREPARE) {

				showLog("UPGRADE :READY");

				BluetoothGattDescriptor mainDescriptor = upgradeControlPoint.getDescriptor(AirPlanDevice.Sensor_Descriptor_UUID);
				if (mainDescriptor == null) {
					showLog("UPGRADE :No descriptor");
					firmwareUpgradeState = FirmwareUpgradeState.DONE;
					intentProgress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
					intentProgress.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
					intentProgress.putExtra("UpgradeProgress", 0);
					if (context != null) {
						try {
							context.sendBroadcast(intentProgress);
						} catch (Exception ex) {
							Log.e(TAG, ex.toString());
							ex.printStackTrace();
						}
					}
					return true;
				}

				if (!bluetoothGatt.setCharacteristicNotification(upgradeControlPoint, true)) {
					showLog("UPGRADE:  setCharacteristicNotification failed");
					firmwareUpgradeState = FirmwareUpgradeState.DONE;
					intentProgress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
					intentProgress.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
					intentProgress.putExtra("UpgradeProgress", 0);
					if (context != null) {
						try {
							context.sendBroadcast(intentProgress);
						} catch (Exception ex) {
							Log.e(TAG, ex.toString());
							ex.printStackTrace();
						}
					}
					return true;
				}

				ByteBuffer cp = ByteBuffer.allocate(2);
				cp.order(java.nio.ByteOrder.BIG_ENDIAN);
				cp.putShort((short) 3);
				mainDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				AirPlanDevice.GattsCommandQueue.get(bluetoothGatt).add(new AirPlanDevice.GattCommand(AirPlanDevice.GattCommandState.WRITE_DESCRIPTOR, mainDescriptor));

				firmwareUpgradeState = FirmwareUpgradeState.READY_DESCRIPTOR;
			} else if (firmwareUpgradeState == FirmwareUpgradeState.READY_DESCRIPTOR) {

				showLog("UPGRADE :READY_DESCRIPTOR");

				// Sends the one-byte PREPARE_DOWNLOAD command.
				ByteBuffer cp = ByteBuffer.allocate(1);
				cp.put(WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD);
				writeCharacteristic(bluetoothGatt,upgradeControlPoint, cp.array());


				firmwareUpgradeState = FirmwareUpgradeState.READY;

			} else if (firmwareUpgradeState == FirmwareUpgradeState.READY) {

				showLog("UPGRADE :READY");

				// Sends the DOWNLOAD command with the image length as a little-endian short: a
				// 1000-byte image sends 0x02, 0xE8, 0x03.
				ByteBuffer cp = ByteBuffer.allocate(3);
				cp.order(java.nio.ByteOrder.LITTLE_ENDIAN);
				cp.put(WS_UPGRADE_COMMAND_DOWNLOAD);
				cp.putShort(firewareFileLength);
				writeCharacteristic(bluetoothGatt,upgradeControlPoint, cp.array());

				firmwareUpgradeState = FirmwareUpgradeState.TRANSFER;

			} else if (firmwareUpgradeState == FirmwareUpgradeState.TRANSFER) {

				showLog("UPGRADE :TRANSFER");


				// Hands off to mTransferFireware and returns without posting GattQueue or
				// re-arming the timeout here; each run of that runnable queues one chunk and
				// re-arms the timeout itself.
				mHandler = handler;
				mHandler.post(mTransferFireware);
				return true;

			} else if (firmwareUpgradeState == FirmwareUpgradeState.VERIFY) {

				showLog("UPGRADE :VERIFY");


				// Sends VERIFY followed by the low four bytes of the CRC-32. Writing the long in
				// little-endian order puts its low 32 bits first, so crcArray[0..3] holds the CRC
				// least significant byte first; a CRC of 0x11223344 is sent as 0x44, 0x33, 0x22,
				// 0x11.
				ByteBuffer cp = ByteBuffer.allocate(5);
				cp.order(java.nio.ByteOrder.LITTLE_ENDIAN);
				cp.put(WS_UPGRADE_COMMAND_VERIFY);

				ByteBuffer crcByteBuffer = ByteBuffer.allocate(8);
				crcByteBuffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
				crcByteBuffer.putLong(crc32.getValue());

				byte[] crcArray = crcByteBuffer.array();

				cp.put(crcArray[0]);
				cp.put(crcArray[1]);
				cp.put(crcArray[2]);
				cp.put(crcArray[3]);

				writeCharacteristic(bluetoothGatt,upgradeControlPoint, cp.array());

				firmwareUpgradeState = FirmwareUpgradeState.VERIFIED;
				intentProgress.putExtra("UpgradeProgress", 100);

			} else if (firmwareUpgradeState == FirmwareUpgradeState.VERIFIED) {
				// Final step after the verify reply: closes the file and reports SUCCESS only when
				// the reply's first byte is OK, and VERIFY_FAILED otherwise, including when no
				// reply is stored.
				if (firewareFile != null) {
					try {
						firewareFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				firmwareUpgradeState = FirmwareUpgradeState.DONE;
				intentProgress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
				if (response != null && response.length > 0 && response[0] == WS_UPGRADE_STATUS_OK) {
					intentProgress.putExtra("UpgradeResult", FirmwareUpgradeResult.SUCCESS.getValue());
				} else {
					intentProgress.putExtra("UpgradeResult", FirmwareUpgradeResult.VERIFY_FAILED.getValue());
				}
				intentProgress.putExtra("UpgradeProgress", 100);
				if (context != null) {
					try {
						context.sendBroadcast(intentProgress);
					} catch (Exception ex) {
						Log.e(TAG, ex.toString());
						ex.printStackTrace();
					}
				}
				return true;
			} else if (firmwareUpgradeState == FirmwareUpgradeState.ABORD) {

				// Sends the ABORT command; the next call finishes the cancel.
				ByteBuffer cp = ByteBuffer.allocate(1);
				cp.put(WS_UPGRADE_COMMAND_ABORT);
				writeCharacteristic(bluetoothGatt,upgradeControlPoint, cp.array());

				firmwareUpgradeState = FirmwareUpgradeState.ABORDSEND;

			} else if (firmwareUpgradeState == FirmwareUpgradeState.ABORDSEND) {

				// Closes the file and reports DONE, as USER_ABORD for a user cancel or as
				// LOST_CONNECTION when the cause is TIMEOUT or LOST_CONNECTION.
				if (firewareFile != null) {
					try {
						firewareFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				firmwareUpgradeState = FirmwareUpgradeState.DONE;
				intentProgress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
				intentProgress.putExtra("UpgradeResult", FirmwareUpgradeResult.USER_ABORD.getValue());
				if (firmwareAbordCause.getValue() == FirmwareAbordCause.TIMEOUT.getValue() || firmwareAbordCause.getValue() == FirmwareAbordCause.LOST_CONNECTION.getValue()) {
					intentProgress.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
				}
				intentProgress.putExtra("UpgradeProgress", 100);
				if (context != null) {
					try {
						context.sendBroadcast(intentProgress);
					} catch (Exception ex) {
						Log.e(TAG, ex.toString());
						ex.printStackTrace();
					}
				}
				return true;
			}

			// run the queued commands
			handler.post(new GattQueue(bluetoothGatt,handler));
			if (context != null) {
				try {
					context.sendBroadcast(intentProgress);
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
					ex.printStackTrace();
				}
			}

			// restart the upgrade timeout
			handler.postDelayed(upgradeTimeout,UPGARDE_TIMEOUT);
			return true;
		}

		public FirmwareUpgradeState getUpgradeState() {
			return firmwareUpgradeState;
		}

		/**
		 * Forces ABORD and runs it at once, which queues the ABORT command and leaves the state at
		 * ABORDSEND for the next call. It overwrites whatever state was current, DONE included.
		 */
		public void cancel(Handler handler) {
			firmwareUpgradeState = FirmwareUpgradeState.ABORD;
			processUpgrade(handler);
		}

		/**
		 * Cancels the pending timeout and unregisters this upgrade, so upgradeFireware accepts a
		 * new one for the gatt. It neither closes the file nor clears queued commands.
		 */
		public void remove(Handler handler) {
			//remove job
			handler.removeCallbacks(upgradeTimeout);
			if (AirPlanDevice.GattsUpdrageQueue.containsKey(bluetoothGatt)) {
				AirPlanDevice.GattsUpdrageQueue.remove(bluetoothGatt);
			}
		}

		/**
		 * Sends one chunk per run: it reads up to 20 bytes, adds them to the CRC and the byte
		 * count, queues them on the data characteristic and broadcasts percent progress. It does
		 * not repost itself. Once the count equals the file length, a run switches to VERIFY and
		 * calls processUpgrade instead of reading.
		 */
		public Runnable mTransferFireware = new Runnable() {
			@Override
			public void run() {

				Intent intentProgress = new Intent("com.sytabex.planair.device.progressfirewareupgrade");
				intentProgress.putExtra("macAddress", bluetoothGatt.getDevice().getAddress());
				intentProgress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
				intentProgress.putExtra("UpgradeProgress", 0);

				// The transfer ends only when the byte count equals the stored 16-bit length,
				// read unsigned, exactly.
				if (firewareFileProcess == (firewareFileLength & 0xFFFF)) {
					firmwareUpgradeState = FirmwareUpgradeState.VERIFY;
					processUpgrade(mHandler);
					mHandler.removeCallbacks(mTransferFireware);
				} else {
					try {
						int readLength = firewareFile.read(firewareBuffer);
						int i;
						for (i=0;i < readLength;i++){
							firewareBufferReversed[readLength-i-1]= firewareBuffer[i];
						}
						firewareFileProcess += readLength;
						crc32.update(firewareBuffer, 0, readLength);
						showLog("UPGRADE :TRANSFER---" + String.format("%d/%d", firewareFileProcess, firewareFileLength));


						// A short final read is copied into an exact-size array so that only image
						// bytes are written: a 1010-byte image ends with a 10-byte chunk after
						// fifty full ones.
						if (readLength != firewareBuffer.length) {

							byte[] sendbytes = new byte[readLength];
							for (i = 0; i < readLength; i++) {
								sendbytes[i] = firewareBuffer[i];
							}
							writeCharacteristic(bluetoothGatt,upgradeData, sendbytes);

						} else {
							writeCharacteristic(bluetoothGatt,upgradeData, firewareBuffer);
						}

						// Computes percent done in integer arithmetic: 500 of 1000 bytes gives 50.
						intentProgress.putExtra("UpgradeProgress",(int)Math.floor(firewareFileProcess * 100 / (firewareFileLength & 0xFFFF)));

					} catch (IOException e) {
						showLog("UPGRADE :Read file failed" + e.toString());
					}
					if (context != null) {
						try {
							context.sendBroadcast(intentProgress);
						} catch (Exception ex) {
							Log.e(TAG, ex.toString());
							ex.printStackTrace();
						}
					}
					// restart the upgrade timeout
					mHandler.postDelayed(upgradeTimeout, UPGARDE_TIMEOUT);
				}
			}
		};

		/**
		 * Fires after UPGARDE_TIMEOUT without progress. In the setup steps, or while already
		 * aborting, it only unregisters the upgrade and broadcasts DONE with LOST_CONNECTION. In
		 * any other state it marks the cause TIMEOUT and cancels, so ABORT is queued and the later
		 * ABORDSEND step reports LOST_CONNECTION.
		 */
		Runnable upgradeTimeout = new Runnable() {
			@Override
			public void run() {
				if (firmwareUpgradeState == FirmwareUpgradeState.PREPARE || firmwareUpgradeState == FirmwareUpgradeState.READY_DESCRIPTOR || firmwareUpgradeState == FirmwareUpgradeState.READY || firmwareUpgradeState == FirmwareUpgradeState.ABORD || firmwareUpgradeState == FirmwareUpgradeState.ABORDSEND) {
					remove(mHandler);

					Intent intentProgress = new Intent("com.sytabex.planair.device.progressfirewareupgrade");
					intentProgress.putExtra("macAddress", bluetoothGatt.getDevice().getAddress());
					intentProgress.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
					intentProgress.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
					if (context != null) {
						try {
							context.sendBroadcast(intentProgress);
						} catch (Exception ex) {
							Log.e(TAG, ex.toString());
							ex.printStackTrace();
						}
					}
				} else {
					firmwareAbordCause = FirmwareAbordCause.TIMEOUT;
					cancel(mHandler);
				}
			}
		};


	}

	/**
	 * Issues the head of one connection's queue when nothing is in flight, then arms a guard. A
	 * run sends at most one operation, and a run while a command is in flight returns without
	 * doing anything.
	 */
	static class GattQueue implements Runnable{

		BluetoothGatt bluetoothGatt;
		Handler handler;

		GattQueue(BluetoothGatt gatt,Handler handler){
			bluetoothGatt = gatt;
			this.handler = handler;
		}

		@Override
		public void run() {

			if (bluetoothGatt != null) {
				try {
					if (AirPlanDevice.GattsCommandQueue.containsKey(bluetoothGatt)) {

						AirPlanDevice.GattCommands list = AirPlanDevice.GattsCommandQueue.get(bluetoothGatt);

						while (list.size() > 0) {

							if (list.currentCommand == null) {

								list.currentCommand = list.get(0);
								// The head is removed as soon as it is taken, so a command is
								// never issued twice. remove(Object) drops index 0 here because
								// GattCommand uses identity equality.
								list.remove(list.currentCommand);

								if (list.currentCommand == null || list.currentCommand.characteristic == null) {
									//It should never be happen
									continue;
								}

								boolean show = false;
								boolean success = false;

								if (list.currentCommand.command == AirPlanDevice.GattCommandState.WRITE) {
									show = true;

									showLog("GattQueue: WRITE ... " + ((BluetoothGattCharacteristic) list.currentCommand.characteristic).getUuid().toString() + "," + list.currentCommand.action);

									if (list.currentCommand.data == null) {
										showLog("GattQueue: WRITE ... DATA EMPTY");
										return;
									}

									showLog("GattQueue: WRITE ... " + Utils.byte2String(list.currentCommand.data));

									((BluetoothGattCharacteristic) list.currentCommand.characteristic).setValue(list.currentCommand.data);
									// The value is set on the characteristic object just before
									// the write, so each queued write's data is applied only when
									// its turn comes.
									success = bluetoothGatt.writeCharacteristic(((BluetoothGattCharacteristic) list.currentCommand.characteristic));

								} else if (list.currentCommand.command == AirPlanDevice.GattCommandState.READ) {
									//read
									show = true;
									showLog("GattQueue: READ  ... " + ((BluetoothGattCharacteristic) list.currentCommand.characteristic).getUuid().toString());
									success = bluetoothGatt.readCharacteristic(((BluetoothGattCharacteristic) list.currentCommand.characteristic));

								} else if (list.currentCommand.command == AirPlanDevice.GattCommandState.WRITE_DESCRIPTOR) {
									//writeDescriptor
									show = true;
									showLog("GattQueue: WriteDescriptor ... " + ((BluetoothGattDescriptor) list.currentCommand.characteristic).getUuid().toString());
									success = bluetoothGatt.writeDescriptor((BluetoothGattDescriptor) list.currentCommand.characteristic);
								}

								if (!show) {
									list.currentCommand = null;
									continue;
								}

								// Guard mechanism: release the command if no callback arrives in time
								GattCommand commandFinale = list.currentCommand;
								// If no completion arrives within FORGIVE_DELAY_TIME, the guard
								// clears the command, but only if it is still the same object, and
								// posts a fresh GattQueue to continue. commandDone cancels the
								// guard on a matching completion.
								if (handler != null && commandFinale!=null) {
									list.currentCommand.runnable = new Runnable() {
										@Override
										public void run() {
											AirPlanDevice.GattCommands list = AirPlanDevice.GattsCommandQueue.get(bluetoothGatt);
											if (commandFinale == list.currentCommand) {
												list.currentCommand = null;
												handler.post(new GattQueue(bluetoothGatt, handler));
											}
										}
									};

									list.currentCommand.handler = handler;
									handler.postDelayed(list.currentCommand.runnable, FORGIVE_DELAY_TIME);
								}

								// When the platform refuses to start the operation, the connection
								// is torn down. The command stays marked in flight, and its guard
								// still fires later.
								if (!success) {
									bluetoothGatt.disconnect();
									bluetoothGatt.close();
								}

								return;

							} else {
								return;
							}

						}

					}
				} catch (Exception ex) {
					showLog("GattQueue run Exception:" + ex.toString());
				}

			}



		}
	}


	/**
	 * One queued operation. characteristic holds a BluetoothGattCharacteristic for READ and WRITE
	 * or a BluetoothGattDescriptor for WRITE_DESCRIPTOR. data is used only by WRITE and action
	 * only for logging. runnable and handler are set by GattQueue so that commandDone can cancel
	 * the guard.
	 */
	static class GattCommand {
		GattCommandState command;
		Object characteristic;
		String action="";
		byte[] data;
		// timeout guard
		Runnable runnable;
		Handler handler;

		GattCommand(GattCommandState iCommand,Object mCharacteristic){
			command = iCommand;
			characteristic = mCharacteristic;
		}

		GattCommand(GattCommandState iCommand,Object mCharacteristic,String act){
			command = iCommand;
			characteristic = mCharacteristic;
			action = act;
		}

		GattCommand(GattCommandState iCommand,Object mCharacteristic,byte[] data){
			command = iCommand;
			characteristic = mCharacteristic;
			this.data = data;
		}

		GattCommand(GattCommandState iCommand,Object mCharacteristic,byte[] data,String act){
			command = iCommand;
			characteristic = mCharacteristic;
			action = act;
			this.data = data;
		}
	}

	/**
	 * First-in first-out list of waiting operations for one connection, plus the one in flight.
	 * currentCommand is removed from the list when issued, so size() counts only waiting commands.
	 */
	static class GattCommands extends ArrayList<GattCommand>{
		GattCommand currentCommand;
	}


}
