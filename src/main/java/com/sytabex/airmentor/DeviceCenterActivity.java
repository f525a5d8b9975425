/*
 * Lists BLE devices in two lists: devices already bound, read from shared preferences, and unbound
 * devices found by an LE scan, ordered by signal strength. mLeScanCallback filters each scan
 * result by name and by the status nibble in its manufacturer data. It records what it learns in a
 * per-device preferences file named "DEVICE_<mac>" and hands candidates to the main thread through
 * mHandler. Tapping an available row binds the device, moves it to the connected list and opens
 * its settings. onResume starts the scan, the receiver and the periodic refresh, and onPause stops
 * all three; a running search also ends by itself after three minutes.
 */
package com.sytabex.airmentor;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytabex.airmentor.service.AirPlanDevice;
import com.sytabex.airmentor.ui.AirPlanActivity;
import com.sytabex.airmentor.util.ScanRecord;
import com.sytabex.airmentor.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCenterActivity extends AirPlanActivity {
	private final static Logger LOG = LoggerFactory.getLogger(DeviceCenterActivity.class);
	private final static String TAG = "DeviceCenterActivity";

	private ListView mConnectedDevice;
	private ListView mAvailableDevice;
	private RelativeLayout mConnectedDeviceLayout;
	private Button mSearchDevice;
	private Context mContext;
	/**
	 * True while an LE scan is taken to be running; toggleBleScan compares against it, so asking
	 * for the mode already in force does nothing.
	 */
	private boolean bScanMode;
	/**
	 * Created with the activity on the main thread, so runnables posted from the scan callback
	 * touch the adapters on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Status texts picked by the connected adapter's getView from the GATT state: index 1 while
	 * connecting, 2 when connected, 3 when disconnected or when the "connect" flag is off, and 0
	 * otherwise.
	 */
	private String[] mDeviceStatus = null;
	/**
	 * Shown for a bound device whose last advertised status is not 16; it is loaded in onResume.
	 */
	private String stringConnectExclusive;
	/**
	 * Format string that takes the address and then the RSSI, used as the subtitle of an available
	 * row.
	 */
	private String mAvailableDeviceDescription = null;
	private Dialog mPermissionDialog = null;
	private Dialog mAlertDialog = null;
	private boolean occupied = true;
	private final static int ADAPTOR_REFRESH_TIMEOUT = 10 * 1000;
	private final static int BLE_SEARCH_TIMEOUT = 3 * 60 * 1000;

	/**
	 * Redraws the available list every 10 seconds, but only if an RSSI update left bUpdateNeeded
	 * set, then posts itself again. It keeps running until onPause removes it. Updates for known
	 * addresses therefore re-sort the list at most once per period, not on every advertisement.
	 */
	Runnable mRefreshAdapter = new Runnable() {
		@Override
		public void run() {
			mAvailableDeviceAdapter.notifyDataSetInvalidatedIfNeeded();
			mHandler.postDelayed(mRefreshAdapter, ADAPTOR_REFRESH_TIMEOUT);
		}
	};

	/**
	 * Ends a search once BLE_SEARCH_TIMEOUT has passed; the check skips the call if the scan was
	 * already stopped another way.
	 */
	Runnable mSearchTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (bScanMode) {
				toggleBleScan(false);
			}
		}
	};

	/**
	 * Opens the settings screen of one bound device, passing its address as the "macAddress"
	 * extra.
	 */
	class ListenerGotoDevice implements View.OnClickListener {
		String macAddress = "";

		;

		ListenerGotoDevice(String mac) {
			macAddress = mac;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, AirPlanDevicePreferenceActivity.class);
			intent.putExtra("macAddress", macAddress);

			startActivity(intent);
		}
	}

	/**
	 * Carries one scan result from the scan callback to the main thread, where the available
	 * adapter is changed.
	 */
	class MacAddressRunnable implements Runnable {
		private String mMacAddress;
		private int mRSSI;

		MacAddressRunnable(String macAddress, int rssi) {
			mMacAddress = macAddress;
			mRSSI = rssi;
		}

		@Override
		public void run() {
			mAvailableDeviceAdapter.addMacAddress(mMacAddress, Integer.valueOf(mRSSI));
		}
	}


	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			try {
				Log.d(TAG, "DEVICE_" + device.getAddress() + "," + device.getName());

				// Outside debug builds, a device passes only if it advertises a name that equals
				// an entry of SUPPORTED_DEVICE, ignoring case; unnamed devices are dropped.
				if (!Utils.applicationDebug) {
					if (device.getName() == null) {
						return;
					}
					boolean supported = false;

					if (AirPlanDevice.SUPPORTED_DEVICE != null) {
						int length = AirPlanDevice.SUPPORTED_DEVICE.length;
						for (int i = 0; i < length; i++) {
							if (device.getName().toLowerCase().equalsIgnoreCase(AirPlanDevice.SUPPORTED_DEVICE[i])) {
								supported = true;
								break;
							}
						}
					}

					if (!supported) {
						return;
					}
				}

				SharedPreferences devicePreference = getSharedPreferences("DEVICE_" + device.getAddress(), Context.MODE_MULTI_PROCESS);

				// Every manufacturer-specific entry is checked. A device with no such entry, or
				// with entries of one byte or less, is treated as free.
				ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);
				SparseArray<byte[]> sa = sr.getManufacturerSpecificData();
				int length = sa.size();

				for (int i = 0; i < length; ++i) {
					int key = sa.keyAt(i);
					byte[] value = sa.get(key);

					Log.d(TAG, String.format("scanRecord:%s=>%s", device.getAddress(), Utils.byte2String(value)));

					if (value != null && value.length > 1) {
						// The upper nibble of the first manufacturer byte holds the connection status; 16 means free
						int deviceStatus = value[0] & 0xf0;
						// The stored value is written only when it changes, and a missing value
						// reads as 16. For a bound device, a change rebuilds the connected list on
						// the main thread so its status text follows the advertisement.
						if (devicePreference.getInt("deviceStatus", 16) != deviceStatus) {
							SharedPreferences.Editor edit = devicePreference.edit();
							edit.putInt("deviceStatus", deviceStatus);
							edit.apply();

							if (devicePreference.getBoolean("bind", false)) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mConnectedDeviceAdapter.notifyDataSetInvalidated();
									}
								});
							}
						}
						// A device whose status is not free leaves the callback here, before its
						// name is saved or it is listed. For example, a first byte of 0x25 masks
						// to 0x20 = 32, which is stored and then rejected.
						if (deviceStatus != 16) {
							Log.d(TAG, "scanRecord connection is occupied." + device.getAddress());
							return;
						}
					}
				}


				String name = devicePreference.getString("name", "");
				if (device.getAddress().equalsIgnoreCase("02:00:00:00:00:01")) {
					Log.d(TAG, "DEVICE_" + device.getAddress() + "," + device.getName());
				}


				// The advertised name is stored only when no name is kept yet or the kept name is
				// just the address, so an existing name is never overwritten.
				if (name == null || name.length() == 0 || name.equalsIgnoreCase(device.getAddress())) {
					SharedPreferences.Editor editor = devicePreference.edit();
					editor.putString("name", device.getName());
					editor.apply();
				}

				// Unbound devices are offered in the available list; the adapter drops any address
				// that is bound by the time the runnable runs.
				if (!devicePreference.getBoolean("bind", false)) {
					mHandler.post(new MacAddressRunnable(device.getAddress(), rssi));
					return;
				}

				// A device marked bound but missing from the global "BleAddresses" set loses its
				// bind flag and is offered again. A bound device that is in the set adds nothing
				// here.
				SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
				Set<String> macAddressSet = globalSharedPreferences.getStringSet("BleAddresses", new HashSet<String>());

				if (!macAddressSet.contains(device.getAddress())) {
					SharedPreferences.Editor editor = devicePreference.edit();
					editor.putBoolean("bind", false);
					editor.apply();
					mHandler.post(new MacAddressRunnable(device.getAddress(), rssi));
				}
			} catch (Exception e) {
				// Any exception in handling one result is logged, and that result is dropped.
				Log.e(TAG, e.toString());
			}
		}
	};


	/**
	 * Lists bound addresses. The list is filled only by notifyDataSetInvalidated, which rereads
	 * preferences, so callers invalidate rather than add rows.
	 */
	private BaseAdapter mConnectedDeviceAdapter = new BaseAdapter() {
		ArrayList<String> mMacAddress = new ArrayList<String>();

		class ViewHolder {
			TextView title;
			TextView subtitle;
			ImageView ivSetting;
		}

		;

		@Override
		public int getCount() {
			return mMacAddress == null ? 0 : mMacAddress.size();
		}

		@Override
		public Object getItem(int position) {
			return mMacAddress != null && position < mMacAddress.size() ? mMacAddress.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = new ViewHolder();

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device_center_connected, parent, false);

				vh.title = (TextView) convertView.findViewById(android.R.id.title);
				vh.subtitle = (TextView) convertView.findViewById(android.R.id.summary);
				vh.ivSetting = (ImageView) convertView.findViewById(R.id.device_center_setting);

				if (vh.ivSetting != null) {
					convertView.setClickable(true);
				}

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// A position past the end yields null; the row is then left unchanged and the list is
			// asked to redraw.
			String macAddress = (String) getItem(position);

			if (macAddress == null) {
				notifyDataSetChanged();
			} else {

				vh.title.setText(macAddress);
				SharedPreferences devicePreference = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
				String name = devicePreference.getString("name", "");
				if (name != null && name.length() > 0) {
					vh.title.setText(name);
				}

				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				BluetoothManager bluetoothManager = getBluetoothManager();

				// Index 0 stays as the text when no Bluetooth adapter is available.
				String deviceStatus = mDeviceStatus[0];

				if (bluetoothAdapter != null && bluetoothAdapter != null) {
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);

					// Maps the GATT state to a text. In the disconnected state and in any unlisted
					// state, a stored advertised status other than 16 overrides the result. For
					// example: disconnected, "connect" true and stored status 32 gives
					// stringConnectExclusive.
					int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

					switch (connectionState) {
						case BluetoothProfile.STATE_CONNECTING:
							deviceStatus = mDeviceStatus[1];
							if (!devicePreference.getBoolean("connect", false)) {
								deviceStatus = mDeviceStatus[3];
							}
							break;
						case BluetoothProfile.STATE_CONNECTED:
							deviceStatus = mDeviceStatus[2];
							if (!devicePreference.getBoolean("connect", false)) {
								deviceStatus = mDeviceStatus[3];
							}
							break;
						default:
							deviceStatus = mDeviceStatus[0];
							if (devicePreference.getInt("deviceStatus", 16) != 16) {
								deviceStatus = stringConnectExclusive;
							}
							break;

						case BluetoothProfile.STATE_DISCONNECTED:
							deviceStatus = mDeviceStatus[3];
							if (devicePreference.getBoolean("connect", false)) {
								deviceStatus = mDeviceStatus[0];
							}
							if (devicePreference.getInt("deviceStatus", 16) != 16) {
								deviceStatus = stringConnectExclusive;
							}
							break;

					}
				}

				if (vh.subtitle != null) {
					vh.subtitle.setText(deviceStatus);
				}

				if (vh.ivSetting != null) {
					// Set on every bind, because a recycled row may now show a different address.
					convertView.setOnClickListener(new ListenerGotoDevice(macAddress));
				}
			}

			return convertView;
		}

		@Override
		public void notifyDataSetInvalidated() {
			// Rebuilds from the stored "BleAddresses" set, keeping only addresses whose own
			// preferences still say "bind", in whatever order the set yields them.
			mMacAddress.clear();
			SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
			Set<String> macAddress = globalSharedPreferences.getStringSet("BleAddresses", null);

			if (macAddress != null) {
				for (String address : macAddress) {
					SharedPreferences devicePreference = getSharedPreferences("DEVICE_" + address, Context.MODE_MULTI_PROCESS);
					if (devicePreference != null && devicePreference.getBoolean("bind", false)) {
						mMacAddress.add(address);
					}
				}
			}

			super.notifyDataSetInvalidated();
		}
	};

	/**
	 * Holds unbound scanned addresses, with the last RSSI per address in mRSSI. The list is
	 * re-sorted strongest first whenever it is invalidated.
	 */
	class AvailableAdapter extends BaseAdapter {

		List<String> mMacAddress = new ArrayList<String>();
		Map<String, Integer> mRSSI = new HashMap<String, Integer>();
		boolean bUpdateNeeded = false;
		ListView mParentView = null;

		@Override
		public int getCount() {
			return mMacAddress == null ? 0 : mMacAddress.size();
		}

		@Override
		public Object getItem(int position) {
			// Past the end this returns "" instead of null, so getView still finds a string to
			// look up.
			return mMacAddress != null && position < mMacAddress.size() ? mMacAddress.get(position) : "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = new ViewHolder();

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device_center_available, parent, false);

				vh.title = (TextView) convertView.findViewById(android.R.id.title);
				vh.subtitle = (TextView) convertView.findViewById(android.R.id.summary);
				vh.iv = (ImageView) convertView.findViewById(R.id.device_center_add);

				if (vh.iv != null) {
					convertView.setClickable(true);
				}

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			String macAddress = (String) getItem(position);
			vh.title.setText(macAddress);

			SharedPreferences devicePreference = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
			String name = devicePreference.getString("name", "");
			if (name != null && name.length() > 0) {
				vh.title.setText(name);
			}

			if (vh.subtitle != null) {
				String subtitle = macAddress;
				// Without a stored RSSI the subtitle is just the address. clear and
				// removeMacAddress keep mRSSI entries, so a returning address still has its last
				// reading.
				if (mRSSI.containsKey(macAddress)) {
					subtitle = String.format(mAvailableDeviceDescription, macAddress, mRSSI.get(macAddress));
				}

				vh.subtitle.setText(subtitle);
			}

			if (vh.iv != null) {
				convertView.setOnClickListener(new ListenerAddDevice(macAddress));
			}

			// Remembers the list view so notifyDataSetInvalidated can restore the scroll position.
			mParentView = (ListView) parent;

			return convertView;
		}

		/**
		 * A known address only gets its RSSI updated, and the redraw waits for mRefreshAdapter. A
		 * new address is added and redrawn at once unless its preferences mark it bound.
		 */
		public void addMacAddress(String macAddress, Integer rssi) {
			if (mMacAddress.contains(macAddress)) {
				mRSSI.put(macAddress, rssi);
				bUpdateNeeded = true;
			} else {
				SharedPreferences devicePreference = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
				if (devicePreference != null && devicePreference.getBoolean("bind", false)) {

				} else {
					mMacAddress.add(macAddress);
					mRSSI.put(macAddress, rssi);
					notifyDataSetInvalidated();
				}
			}
		}

		public void clear() {
			mMacAddress.clear();
			notifyDataSetInvalidated();
		}

		public void removeMacAddress(String macAddress) {
			if (mMacAddress.contains(macAddress)) {
				mMacAddress.remove(macAddress);
			}

			notifyDataSetInvalidated();
		}

		@Override
		public void notifyDataSetInvalidated() {
			// Sorts by descending RSSI, and an address without a reading counts as 0. Example:
			// compare(-40, -70) returns -70 - (-40) = -30, so -40 comes first.
			Collections.sort(mMacAddress, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					int lhsValue = 0;
					int rhsValue = 0;
					if (mRSSI.containsKey(lhs)) {
						lhsValue = mRSSI.get(lhs);
					}

					if (mRSSI.containsKey(rhs)) {
						rhsValue = mRSSI.get(rhs);
					}
					return rhsValue - lhsValue;
				}
			});
			// Saves the first visible position and its pixel offset before invalidating, then
			// restores them, so a re-sort does not jump the scroll. A value of -1 means no list
			// view has been seen yet, and nothing is restored.
			int index = -1;
			int top = -1;

			if (mParentView != null) {
				index = mParentView.getFirstVisiblePosition();

				View v = mParentView.getChildAt(0);
				if (v == null) {
					top = 0;
				} else {
					top = v.getTop();
				}
			}

			super.notifyDataSetInvalidated();
			bUpdateNeeded = false;

			if (index >= 0) {
				mParentView.setSelectionFromTop(index, top);
			}
		}

		public void notifyDataSetInvalidatedIfNeeded() {
			if (bUpdateNeeded) {
				notifyDataSetInvalidated();
			}
		}

		class ViewHolder {
			TextView title;
			TextView subtitle;
			ImageView iv;
		}

		;
	}

	/**
	 * On the app's connection broadcast, scanning restarts if idle and the connected list is
	 * rebuilt, with its section hidden when empty. When the Bluetooth adapter turns off or on,
	 * scanning stops or starts.
	 */
	private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if ("com.sytabex.planair.device.connection".equals(intent.getAction())) {
				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				if (bluetoothAdapter != null && !bScanMode) {
					// Starts the scan directly rather than through toggleBleScan, so the button
					// text, list and timeout are left unchanged.
					bScanMode = bluetoothAdapter.startLeScan(mLeScanCallback);
				}

				mConnectedDeviceAdapter.notifyDataSetInvalidated();

				if (mConnectedDeviceAdapter.getCount() == 0) {
					if (mConnectedDeviceLayout != null) {
						mConnectedDeviceLayout.setVisibility(View.GONE);
					}
				} else {
					if (mConnectedDeviceLayout != null) {
						mConnectedDeviceLayout.setVisibility(View.VISIBLE);
					}
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
				// A missing extra reads as -1, which matches neither branch.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

				if (state == BluetoothAdapter.STATE_OFF) {
					toggleBleScan(false);
				}

				if (state == BluetoothAdapter.STATE_ON) {
					toggleBleScan(true);
				}
			}
		}
	};

	/**
	 * Binds a scanned device: records its address globally, flags it bound and connecting, moves
	 * it between the lists, broadcasts the change and opens its settings.
	 */
	class ListenerAddDevice implements View.OnClickListener {
		String macAddress = "";

		ListenerAddDevice(String mac) {
			macAddress = mac;
		}

		@Override
		public void onClick(View v) {
			SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
			// A copy: the set the preferences return must not be changed and written back.
			Set<String> macAddressSet = new HashSet<String>(globalSharedPreferences.getStringSet("BleAddresses", new HashSet<String>()));

			if (!macAddressSet.contains(macAddress)) {
				macAddressSet.add(macAddress);

				SharedPreferences.Editor editor = globalSharedPreferences.edit();

				editor.putStringSet("BleAddresses", macAddressSet);
				editor.apply();
			}

			SharedPreferences devicePreference = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
			// apply updates the in-memory preferences at once, so the connected list rebuilt just
			// below already sees "bind" as true.
			SharedPreferences.Editor editor = devicePreference.edit();
			editor.putBoolean("bind", true);
			editor.putBoolean("connect", true);
			editor.apply();
			mAvailableDeviceAdapter.removeMacAddress(macAddress);
			mConnectedDeviceAdapter.notifyDataSetInvalidated();

			if (mConnectedDeviceAdapter.getCount() == 0) {
				if (mConnectedDeviceLayout != null) {
					mConnectedDeviceLayout.setVisibility(View.GONE);
				}
			} else {
				if (mConnectedDeviceLayout != null) {
					mConnectedDeviceLayout.setVisibility(View.VISIBLE);
				}
			}

			Intent intent = new Intent();
			// Tells other components that the set of bound devices changed.
			intent.setAction("com.sytabex.planair.device.binddingchanged");
			sendBroadcast(intent);

			Intent intentActivity = new Intent(mContext, AirPlanDevicePreferenceActivity.class);
			intentActivity.putExtra("macAddress", macAddress);
			startActivity(intentActivity);
		}
	}

	private AvailableAdapter mAvailableDeviceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each view is checked for null before use, so a layout without one of them still works.
		// mDeviceStatus must be loaded before either list draws a row.
		setContentView(R.layout.activity_device_center);
		mConnectedDevice = (ListView) findViewById(R.id.device_center_connected_list);
		mAvailableDevice = (ListView) findViewById(R.id.device_center_available_list);
		mConnectedDeviceLayout = (RelativeLayout) findViewById(R.id.device_center_connected);
		mSearchDevice = (Button) findViewById(R.id.device_center_search);

		mAvailableDeviceAdapter = new AvailableAdapter();

		if (mConnectedDevice != null) {
			mConnectedDevice.setAdapter(mConnectedDeviceAdapter);
		}

		if (mAvailableDevice != null) {
			mAvailableDevice.setAdapter(mAvailableDeviceAdapter);
		}

		if (mSearchDevice != null) {
			mSearchDevice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleBleScan(!bScanMode);
				}
			});
		}

		mContext = this;
		bScanMode = false;

		mDeviceStatus = getResources().getStringArray(R.array.device_status);
		mAvailableDeviceDescription = getString(R.string.preference_device_center_description);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void toggleBleScan(boolean scanMode) {
		// Only a real change of mode does anything. From Android M on, a start with both GPS and
		// network location off shows a dialog instead of scanning: it offers the location settings
		// or closes the activity, and resets bScanMode to false. startLeScan's result becomes the
		// new mode, so a failed start shows a toast and counts as stopped.
		if (bScanMode != scanMode) {
			bScanMode = scanMode;
			BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
			if (bluetoothAdapter.isEnabled()) {
				if (bScanMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					boolean gps_enabled = false;
					boolean network_enabled = false;
					try {
						// A provider that throws on the query is treated as disabled.
						gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
					} catch (Exception ex) {
					}
					try {
						network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					} catch (Exception ex) {
					}

					if (!gps_enabled && !network_enabled) {
						// The dialog is built once and reused, but its text and button listeners
						// are set again on every show.
						if (mAlertDialog == null) {
							mAlertDialog = new Dialog(mContext, R.style.AirPlanDialog);
							mAlertDialog.setContentView(R.layout.dialog_airplan_template);
							mAlertDialog.findViewById(R.id.dialog_button_accept).setClickable(true);
							mAlertDialog.findViewById(R.id.dialog_button_decline).setClickable(true);
							((TextView) mAlertDialog.findViewById(R.id.dialog_title)).setText(R.string.app_name);
						}

						((TextView) mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.dialog_turnon_location_message);
						View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
						buttonAccept.setVisibility(View.VISIBLE);
						buttonAccept.setSelected(true);
						buttonAccept.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mAlertDialog.dismiss();
								Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(myIntent);
							}
						});

						mAlertDialog.findViewById(R.id.dialog_button_decline).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mAlertDialog.dismiss();
								finish();
							}
						});
						mAlertDialog.setCancelable(false);

						mAlertDialog.show();
						bScanMode = false;
						return;
					}
				}

				if (bScanMode) {
					bScanMode = bluetoothAdapter.startLeScan(mLeScanCallback);
					if (!bScanMode) {
						Toast.makeText(mContext, R.string.over_ble_connection, Toast.LENGTH_SHORT).show();
					}
				} else {
					bluetoothAdapter.stopLeScan(mLeScanCallback);
				}

				if (mSearchDevice != null) {
					if (bScanMode) {
						// Starting a search empties the available list and arms the three-minute
						// timeout; stopping removes the timeout.
						mAvailableDeviceAdapter.clear();
						mSearchDevice.setText(R.string.device_center_button_stop);
						mHandler.postDelayed(mSearchTimeoutRunnable, BLE_SEARCH_TIMEOUT);
					} else {
						mSearchDevice.setText(R.string.device_center_button_search);
						mHandler.removeCallbacks(mSearchTimeoutRunnable);
					}
				}
			} else {
				Toast.makeText(mContext, R.string.bluetooth_unavailable, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private BluetoothAdapter getBluetoothAdapter() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		return bluetoothManager.getAdapter();
	}

	private BluetoothManager getBluetoothManager() {
		return (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	}

	/**
	 * Undoes what onResume started: the scan, both receiver registrations (one unregister removes
	 * every filter of that receiver) and the refresh loop.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		toggleBleScan(false);

		unregisterReceiver(mBroadcast);
		mHandler.removeCallbacks(mRefreshAdapter);
	}

	@Override
	protected void onResume() {
		// Each resume rebuilds the connected list and empties the available one. If Bluetooth is
		// off, a dialog offers to enable it, and the STATE_ON broadcast then starts the scan
		// through mBroadcast. If Bluetooth is on, scanning starts here.
		super.onResume();
		mContext = this;
		mConnectedDeviceAdapter.notifyDataSetInvalidated();
		mAvailableDeviceAdapter.clear();

		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				if (mPermissionDialog == null) {
					mPermissionDialog = new Dialog(mContext, R.style.AirPlanDialog);
					mPermissionDialog.setContentView(R.layout.dialog_airplan_template);

					((TextView) mPermissionDialog.findViewById(R.id.dialog_title)).setText(R.string.oobe_button_ble_permission_title);
					((TextView) mPermissionDialog.findViewById(R.id.dialog_content)).setText(R.string.oobe_button_ble_permission_content);
					mPermissionDialog.setCanceledOnTouchOutside(false);

					mPermissionDialog.findViewById(R.id.dialog_button_accept).setClickable(true);
					mPermissionDialog.findViewById(R.id.dialog_button_decline).setClickable(true);

					mPermissionDialog.findViewById(R.id.dialog_button_accept).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
							if (!bluetoothAdapter.isEnabled()) {
								bluetoothAdapter.enable();
							}

							mPermissionDialog.dismiss();
						}
					});

					mPermissionDialog.findViewById(R.id.dialog_button_decline).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}

				mPermissionDialog.show();
			} else {
				if (bluetoothAdapter != null && !bScanMode) {
					toggleBleScan(true);
				}
			}
		}
		registerReceiver(mBroadcast, new IntentFilter("com.sytabex.planair.device.connection"));
		registerReceiver(mBroadcast, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		if (mConnectedDeviceAdapter.getCount() == 0) {
			if (mConnectedDeviceLayout != null) {
				mConnectedDeviceLayout.setVisibility(View.GONE);
			}
		} else {
			if (mConnectedDeviceLayout != null) {
				mConnectedDeviceLayout.setVisibility(View.VISIBLE);
			}
		}

		// Starts the refresh loop; onPause stops it so it does not run while the activity is
		// paused.
		mHandler.postDelayed(mRefreshAdapter, ADAPTOR_REFRESH_TIMEOUT);
		stringConnectExclusive = getString(R.string.connect_exclusde);
	}
}
