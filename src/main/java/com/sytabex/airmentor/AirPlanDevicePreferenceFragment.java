/*
 * Shows and edits the settings of one Bluetooth device, chosen by the "macAddress" extra of the
 * hosting activity's intent, and keeps them in a per-device SharedPreferences file named "DEVICE_"
 * plus that address. Each setting change is written to that file and then announced with an app
 * broadcast carrying the address, so other components can push it to the device. Nested dialog
 * fragments handle CO2 calibration confirmation, unbinding, renaming and the sleep schedule; they
 * write to the same preference file and report back through broadcasts or a callback. Firmware
 * update either reuses a local image or queries a server, downloads and optionally CRC-checks the
 * image, then requests the upgrade by broadcast. A receiver registered in onResume and removed in
 * onPause turns connection, rename, calibration and upgrade-progress broadcasts into preference
 * summaries and a progress dialog.
 */
package com.sytabex.airmentor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sytabex.airmentor.server.AirPlanServer;
import com.sytabex.airmentor.service.AirPlanDevice;
import com.sytabex.airmentor.ui.ImageSwitchPreference;
import com.sytabex.airmentor.util.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings screen for a single device; all its state is keyed by macAddress, so the host activity
 * must start it with a "macAddress" string extra before onCreate runs.
 */
public class AirPlanDevicePreferenceFragment extends PreferenceFragment {
	private static final Logger LOG = LoggerFactory.getLogger(AirPlanDevicePreferenceFragment.class);
	static private String TAG = AirPlanDevicePreferenceFragment.class.getSimpleName();
	/**
	 * Shared by every instance and by SleepModeDialog; onCreate overwrites the selected colour
	 * from resources, while the default stays 0, which as an ARGB value is fully transparent, so
	 * an unselected tab shows no background.
	 */
	static int TAB_COLOR_SELECTED = 0x00000000;
	static int TAB_COLOR_DEFAULT = 0x00000000;
	/**
	 * Confirmation dialog for CO2 calibration; on OK it broadcasts the calibration request for its
	 * address, which this fragment's own receiver also hears to disable the calibration item until
	 * a result arrives.
	 */
	public static class Co2CalibrationAlertDialog extends DialogFragment {
		/**
		 * The address travels in the fragment arguments rather than a field so it is still
		 * available if the framework recreates the dialog.
		 */
		public static Co2CalibrationAlertDialog newInstance(String mac) {
			Co2CalibrationAlertDialog frag = new Co2CalibrationAlertDialog();
			Bundle args = new Bundle();
			args.putString("mac", mac);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String macAddress = getArguments().getString("mac");
			final String message = getString(R.string.preference_device_co2_calibration_message);
			AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
			builer.setIcon(android.R.drawable.ic_dialog_alert);
			builer.setTitle(R.string.preference_device_co2_calibration_title);
			builer.setMessage(message);
			builer.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Any registered component gets this request; the extra key is "macAddress",
					// matching what the outer fragment's receiver and other broadcasts in this
					// file use.
					Intent i = new Intent("com.sytabex.planair.device.reqco2calibration");
					i.putExtra("macAddress", macAddress);
					getActivity().sendBroadcast(i);
				}
			});
			builer.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builer.setCancelable(true);
			return builer.create();
		}
	}

	/**
	 * Confirmation dialog that unbinds the device: on OK it clears the stored connect and bind
	 * flags, announces the binding change, closes the settings activity and removes the system
	 * Bluetooth bond for the address.
	 */
	public static class UnbindAlertDialog extends DialogFragment {
		public static UnbindAlertDialog newInstance(String mac) {
			UnbindAlertDialog frag = new UnbindAlertDialog();
			Bundle args = new Bundle();
			args.putString("mac", mac);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String mac = getArguments().getString("mac");
			// Opens the same "DEVICE_" file as the outer fragment, so flags cleared here are what
			// every reader of that file sees afterwards.
			final SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
			final String message = getString(R.string.preference_device_unbind_waring_message);
			AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
			builer.setIcon(android.R.drawable.ic_dialog_alert);
			builer.setTitle(R.string.preference_device_unbind_waring_title);
			builer.setMessage(message);
			builer.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both flags are cleared before the broadcast is sent; apply updates the
					// in-memory values at once, so receivers that read the file on the broadcast
					// already see the device as unbound.
					SharedPreferences.Editor editor = devicePreference.edit();
					editor.putBoolean("connect", false);
					editor.putBoolean("bind", false);
					editor.apply();
					Intent intent = new Intent();
					intent.setAction("com.sytabex.planair.device.binddingchanged");
					getActivity().sendBroadcast(intent);
					
                	// finish only schedules the activity's close, so getActivity still returns it
                	// for the Bluetooth lookups that follow in this same click handler.
                	getActivity().finish();
					
					BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
					// Without a Bluetooth manager or adapter the bond cannot be removed, but the
					// preference flags are already cleared and the broadcast already sent.
					if (bluetoothManager == null || bluetoothManager.getAdapter() == null)
						return;
					// unpair the bonded device with this address
					Set<BluetoothDevice> bondedDevices = bluetoothManager.getAdapter().getBondedDevices();
                    for (BluetoothDevice device : bondedDevices) {                                
                        // Devices reporting no address are skipped; the comparison ignores case so
                        // the stored address matches whether it was saved in upper or lower case.
                        if(device.getAddress()==null) continue;
                        if(device.getAddress().equalsIgnoreCase(mac)) {
                            AirPlanDevice.unpairDevice(device);
                        }
                    }
				}
			});
			builer.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builer.setCancelable(true);
			return builer.create();
		}
	}

	/**
	 * Dialog with a single-line text field for a new device name; on OK a non-empty name is stored
	 * and broadcast with the address.
	 */
	public static class RenameDialog extends DialogFragment {
		public static RenameDialog newInstance(String mac, String defaultName) {
			RenameDialog frag = new RenameDialog();
			Bundle args = new Bundle();
			args.putString("mac", mac);
			args.putString("defaultName", defaultName);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String mac = getArguments().getString("mac");
			final String defaultName = getArguments().getString("defaultName");
			// The stored name wins; only a missing or empty name falls back to the passed default,
			// which the outer fragment supplies as the stored name or, failing that, the address,
			// so the field is never shown empty at first.
			String name = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS).getString("name", "");
			if (name == null || name.length() == 0)
				name = defaultName;
			
			final EditText inputName = new EditText(getActivity());
			inputName.setText(name);
			inputName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			inputName.setSingleLine(true);
			AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
			builer.setTitle(R.string.dialog_sensor_rename);
			builer.setView(inputName);
			builer.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    String newName = inputName.getText().toString();
				    // An empty entry is ignored and the dialog just closes, leaving the old name
				    // in place; nothing is broadcast in that case.
				    if (newName != null && newName.length() > 0) {
						SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = devicePreference.edit();
						editor.putString("name", newName);
						editor.apply();
						// The outer fragment's receiver listens for this action and refreshes the
						// ConnectionStatus item, whose title shows the device name.
						Intent i = new Intent("com.sytabex.planair.device.rename");
						i.putExtra("mac", mac);
						i.putExtra("name", newName);
						getActivity().sendBroadcast(i);
					}
				}
			});
			return builer.create();
		}
	}

	/**
	 * Dialog for the sleep schedule: a sleep-mode switch, a light switch, and one TimePicker
	 * shared between a start tab and a finish tab; OK stores everything and then runs the optional
	 * callback.
	 */
	public static class SleepModeDialog extends DialogFragment {
		public interface Callback{
			void done();
		}
		
		/**
		 * View references stay null when the inflated layout lacks the matching id, which is why
		 * enableSleepMode checks each one.
		 */
		CheckBox checkSleepMode;
		CheckBox checkSleepLight;
		TimePicker timePicker;
		
		// sleep start and finish times
		int deviceSettingSleepFromHour;
		int deviceSettingSleepFromMinute;
		int deviceSettingSleepFinishHour;
		int deviceSettingSleepFinishMinute;
		TextView deviceSettingSleepFromTab;
		TextView deviceSettingSleepFinishTab;
		/**
		 * Starts at 0, which matches neither tab, so the first timePickerTabChanged(-1) skips
		 * saving the picker's initial value and only loads the stored start time.
		 */
		int currentTimePicker = 0; // -1: 即将睡眠   1: 睡醒
		SharedPreferences mDevicePreference;
		Callback mCallback;
		
		public static SleepModeDialog newInstance(String mac,Callback callback) {
			SleepModeDialog frag = new SleepModeDialog();
			Bundle args = new Bundle();
			args.putString("mac", mac);
			frag.setArguments(args);
			frag.setCallback(callback);
			return frag;
		}
		
		/**
		 * The picker holds the value of the active tab only, so on a switch it first copies the
		 * picker into the fields of the tab being left, then loads the fields of the new tab.
		 * Example: on the finish tab (1) showing 7:30, tapping the start tab stores finish 7:30
		 * and sets the picker to the stored start, such as 20:00, highlighting the start tab.
		 */
		public void timePickerTabChanged(int timePickerTab) {
			// Tapping the tab already selected does nothing, so the picker keeps any edit the user
			// has not yet saved to the fields.
			if(currentTimePicker != timePickerTab) {
				if (currentTimePicker == 1) {
					deviceSettingSleepFinishHour = timePicker.getCurrentHour();
					deviceSettingSleepFinishMinute = timePicker.getCurrentMinute();
				} else if (currentTimePicker == -1) {
					deviceSettingSleepFromHour = timePicker.getCurrentHour();
					deviceSettingSleepFromMinute = timePicker.getCurrentMinute();
				}

				currentTimePicker = timePickerTab;
				// Both tabs are reset first so that exactly one highlighted tab remains after the
				// branch below.
				deviceSettingSleepFromTab.setBackgroundColor(TAB_COLOR_DEFAULT);
				deviceSettingSleepFinishTab.setBackgroundColor(TAB_COLOR_DEFAULT);
				
				if (currentTimePicker == 1) {
					timePicker.setCurrentHour(deviceSettingSleepFinishHour);
					timePicker.setCurrentMinute(deviceSettingSleepFinishMinute);
					deviceSettingSleepFinishTab.setBackgroundColor(TAB_COLOR_SELECTED);
				} else if (currentTimePicker == -1) {
					timePicker.setCurrentHour(deviceSettingSleepFromHour);
					timePicker.setCurrentMinute(deviceSettingSleepFromMinute);
					deviceSettingSleepFromTab.setBackgroundColor(TAB_COLOR_SELECTED);
				}
			}
		}
		
		/**
		 * Greys out the dependent controls when sleep mode is off; the sleep-mode checkbox itself
		 * stays enabled so the user can turn the mode back on.
		 */
		void enableSleepMode(boolean enabled) {
			if (checkSleepLight != null)
				checkSleepLight.setEnabled(enabled);
			if (deviceSettingSleepFromTab != null)
				deviceSettingSleepFromTab.setEnabled(enabled);
			if (deviceSettingSleepFinishTab != null)
				deviceSettingSleepFinishTab.setEnabled(enabled);
			if (timePicker != null)
				timePicker.setEnabled(enabled);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String mac = getArguments().getString("mac");
			// Kept in a field because the OK handler writes to this file later, after this method
			// has returned.
			mDevicePreference = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_setting_sleep_mode_setting, null);

			if(mDevicePreference != null) {
				checkSleepMode = (CheckBox)view.findViewById(R.id.device_sleep_mode);
				if (checkSleepMode != null) {
					checkSleepMode.setChecked(mDevicePreference.getBoolean("sleepMode", false));
				}
				checkSleepLight = (CheckBox)view.findViewById(R.id.device_sleep_mode_light);
				if(checkSleepLight != null) {
					checkSleepLight.setChecked(mDevicePreference.getBoolean("sleepLight", false));
				}
				
				// Defaults of 20:00 to 8:00 apply when nothing is stored; the outer fragment's
				// sleep summary uses the same defaults, so both must be changed together.
				deviceSettingSleepFromHour = mDevicePreference.getInt("sleepFromHour", 20);
				deviceSettingSleepFromMinute = mDevicePreference.getInt("sleepFromMinute", 0);
				deviceSettingSleepFinishHour = mDevicePreference.getInt("sleepFinishHour", 8);
				deviceSettingSleepFinishMinute = mDevicePreference.getInt("sleepFinishMinute", 0);

				timePicker = (TimePicker)view.findViewById(R.id.device_sleep_time_picker);
				deviceSettingSleepFromTab = (TextView)view.findViewById(R.id.device_setting_sleep_from_tab);
				deviceSettingSleepFinishTab = (TextView)view.findViewById(R.id.device_setting_sleep_finish_tab);
				// Tab switching is wired only when the picker and both tabs exist in the layout;
				// otherwise the stored times are kept unchanged and saved back as they were.
				if (timePicker != null && deviceSettingSleepFromTab != null && deviceSettingSleepFinishTab != null) {
					deviceSettingSleepFromTab.setClickable(true);
					deviceSettingSleepFromTab.setOnClickListener(new View.OnClickListener() {
						@Override
                        public void onClick(View v) {
							timePickerTabChanged(-1);
	                    }
					});

					deviceSettingSleepFinishTab.setClickable(true);
					deviceSettingSleepFinishTab.setOnClickListener(new View.OnClickListener() {
						@Override
                        public void onClick(View v) {
							timePickerTabChanged(1);
	                    }
					});
					// Opens on the start tab so the picker shows the sleep start time first.
					timePickerTabChanged(-1);
				}
			}
			
			if (checkSleepMode != null) {
				checkSleepMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()  {
					@Override
	                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						enableSleepMode(isChecked);
	                }
				});
				// Applies the stored on/off state to the dependent controls now, since the
				// listener only reacts to later changes.
				enableSleepMode(checkSleepMode.isChecked());
			}
			
			AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
			builer.setTitle(R.string.dialog_device_setting_sleep_mode_title);
			builer.setView(view);
			builer.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					 SharedPreferences.Editor editor = mDevicePreference.edit();
					 editor.putBoolean("sleepMode", checkSleepMode.isChecked()); 
					 editor.putBoolean("sleepLight", checkSleepLight.isChecked());
					 
					// The picker's current value has not been copied into the fields yet, because
					// only a tab switch does that; without this step an edit on the active tab
					// would be lost.
					if (currentTimePicker == 1) {
						deviceSettingSleepFinishHour = timePicker.getCurrentHour();
						deviceSettingSleepFinishMinute = timePicker.getCurrentMinute();
					} else if (currentTimePicker == -1) {
						deviceSettingSleepFromHour = timePicker.getCurrentHour();
						deviceSettingSleepFromMinute = timePicker.getCurrentMinute();
					}
					 
					editor.putInt("sleepFromHour", deviceSettingSleepFromHour);
					editor.putInt("sleepFromMinute", deviceSettingSleepFromMinute);
					editor.putInt("sleepFinishHour", deviceSettingSleepFinishHour);
					editor.putInt("sleepFinishMinute", deviceSettingSleepFinishMinute);
					editor.apply();
					// The outer fragment passes a callback that broadcasts the change and
					// refreshes the SleepMode summary from the values just applied.
					if(mCallback != null)
						mCallback.done();
				}
			}); 
			return builer.create();
		}
		
		/**
		 * Set by newInstance right after construction; when no callback is set, OK still saves the
		 * preferences.
		 */
		public void setCallback(Callback callback) {
			mCallback = callback;
		}
	}

	BluetoothManager bluetoothManager;
	SharedPreferences devicePreference;
	String[] powerNames;
	String[] powerValues;
	String[] lightNames;
	String[] lightValues;
	String[] soundNotificationNames;
	String[] soundNotificationValues;
	RenameDialog mRenameDialog;
	/**
	 * Replaced in onCreate by the intent extra; the empty default only covers the time before
	 * that.
	 */
	String macAddress = "";
	/**
	 * True once a non-DONE upgrade state has been received and false again after DONE; isBusy
	 * exposes it to the host.
	 */
	boolean bUpdateing = false;
	/**
	 * Created lazily by the receiver on the first progress broadcast for this device and reused
	 * afterwards.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * Downloaded firmware image in the cache directory; it is deleted when the DONE state arrives.
	 */
	private File tmpFile = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before any SleepModeDialog is opened, because the dialog reads this shared
		// static when highlighting tabs.
		TAB_COLOR_SELECTED = getActivity().getResources().getColor(R.color.preference_item_tab_select);
		// The preference tree must exist before the findPreference calls below and before
		// initSummary walks it.
		addPreferencesFromResource(R.xml.preference_device);

		// Each names array lines up by index with its values array; updatePrefSummary looks up a
		// stored value and shows the name at the same index.
		powerNames = getActivity().getResources().getStringArray(R.array.preference_power_names);
		powerValues = getActivity().getResources().getStringArray(R.array.preference_power_values);
		lightNames = getActivity().getResources().getStringArray(R.array.preference_device_light_names);
		lightValues = getActivity().getResources().getStringArray(R.array.preference_device_light_values);
		soundNotificationNames = getActivity().getResources().getStringArray(R.array.preference_device_notification_names);
		soundNotificationValues = getActivity().getResources().getStringArray(R.array.preference_device_notification_values);
		bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		
		macAddress = getActivity().getIntent().getStringExtra("macAddress");
		// Per-device file shared with the nested dialogs and other components; MODE_MULTI_PROCESS
		// is used for every open of it in this code.
		devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);

		// Must run after bluetoothManager, macAddress, devicePreference and the arrays are set,
		// since updatePrefSummary reads all of them.
		initSummary(getPreferenceScreen());
		
		Preference preference = findPreference("Rename");
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Any earlier rename dialog is closed first so repeated taps do not stack several
				// dialogs.
				if(mRenameDialog!=null)
					mRenameDialog.dismiss();
				mRenameDialog = RenameDialog.newInstance(macAddress, devicePreference.getString("name", macAddress));
				mRenameDialog.show(getActivity().getFragmentManager(), "dialog");
				return true;
			}
		});
		Preference connectionStatusPreference = findPreference("ConnectionStatus");
		connectionStatusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Toggles the wish to stay connected; the default is true, so the first tap on a
				// device with no stored flag turns it off. Example: stored true gives connect
				// false, a "try to disconnect" summary and the off image.
				boolean connect = !devicePreference.getBoolean("connect", true);
				SharedPreferences.Editor editor = devicePreference.edit();
				editor.putBoolean("connect", connect); 
				editor.apply();
				// The toggle stays disabled until a connection broadcast re-enables it in the
				// receiver; when disconnecting from a device GATT already reports as disconnected,
				// it is re-enabled at once.
				preference.setEnabled(false);
				ImageSwitchPreference imageSwitchPreference = (ImageSwitchPreference)preference;
				String connectionStatus;
				if(connect) {
					connectionStatus = getActivity().getString(R.string.preference_device_try_to_connect);
					imageSwitchPreference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.toggle_on));
				}
				else {
					connectionStatus = getActivity().getString(R.string.preference_device_try_to_disconnect);
					imageSwitchPreference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.toggle_off));
					BluetoothAdapter adapter = bluetoothManager.getAdapter();
					BluetoothDevice device = adapter.getRemoteDevice(macAddress);
					int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
					if (connectionState == BluetoothProfile.STATE_DISCONNECTED)
						preference.setEnabled(true);
				}
				preference.setTitle(devicePreference.getString("name", macAddress));
				preference.setSummary(String.format("%s(%s)", macAddress, connectionStatus));
				
				// The same binding-changed action the unbind dialog sends, so listeners re-read
				// the connect flag just applied.
				Intent intent = new Intent();
				intent.setAction("com.sytabex.planair.device.binddingchanged");
				getActivity().sendBroadcast(intent);
				return true;
			}
			
		});

		Preference preferenceCO2 = findPreference("CO2Calibrate");
		if (preferenceCO2 != null) {
			preferenceCO2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Co2CalibrationAlertDialog.newInstance(macAddress).show(getActivity().getFragmentManager(), "dialog");
					return true;
				}
			});
			// May remove the whole calibration category for SKU2 devices, so later lookups of
			// CO2Calibrate can return null.
			enableCO2Calibrate();
		}

		Preference ListPreferenceLightLevel = findPreference("LightLevel");
		// Stores the chosen level in the device file as well, since updatePrefSummary reads the
		// level from there; returning true also lets the list preference keep the new value.
		ListPreferenceLightLevel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String)newValue;
				SharedPreferences.Editor editor = devicePreference.edit();
				editor.putString("LightLevel", value); 
				editor.apply();
				Intent i = new Intent("com.sytabex.planair.device.reference.light");
				i.putExtra("macAddress", macAddress);
				getActivity().sendBroadcast(i);
				// apply has already updated the in-memory value, so the summary reflects the new
				// choice immediately.
				updatePrefSummary(preference);
				return true;
            }
		});
		
		ImageSwitchPreference sleepModePreference = (ImageSwitchPreference) findPreference("SleepMode");
		if (sleepModePreference != null) {
			sleepModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
	            public boolean onPreferenceClick(Preference preference) {
					showSleepModeConfiguration();
					return true;
	            }
			});
		}

		Preference preferenceSoundNotification = findPreference("SoundNotification");
		// Same pattern as the light level: store in the device file, broadcast with the address,
		// then refresh the summary from the stored value.
		preferenceSoundNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String)newValue;
				SharedPreferences.Editor editor = devicePreference.edit();
				editor.putString("SoundNotification", value); 
				editor.apply();
				Intent i = new Intent("com.sytabex.planair.device.reference.soundnotification");
				i.putExtra("macAddress", macAddress);
				getActivity().sendBroadcast(i);
				updatePrefSummary(preference);
				return true;
            }
		});
		
		Preference unbindPreference = findPreference("UnbindDevice");
		unbindPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				UnbindAlertDialog.newInstance(macAddress).show(getActivity().getFragmentManager(), "dialog");
				return true;
			}
		});
		
		// Starts the firmware check; progress and results come back through broadcasts to this
		// fragment's receiver.
		Preference updageNow = findPreference("UpdateNow");
		updageNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				updateFirmware();
				return true;
			}
		});
	}
	
	/**
	 * Opens the sleep dialog; its callback runs only after OK has applied the new values, then
	 * broadcasts the change for this address and redraws the SleepMode summary.
	 */
	protected void showSleepModeConfiguration() {
		SleepModeDialog sleepModeDialog = SleepModeDialog.newInstance(macAddress, new SleepModeDialog.Callback(){
			@Override
            public void done() {
				Intent i = new Intent("com.sytabex.planair.device.reference.sleepMode");
				i.putExtra("macAddress", macAddress);
				getActivity().sendBroadcast(i);
				Preference sleepModePreference = findPreference("SleepMode");
				if (sleepModePreference != null) {
					updatePrefSummary(sleepModePreference);
				}
			}
		});
		sleepModeDialog.show(getFragmentManager(), "dialog");
	}
	
	/**
	 * Only removes the sensor calibration category when the stored SKU is SKU2; a missing SKU
	 * counts as SKU1 and the item stays. It runs from onCreate, onResume and each connection
	 * broadcast, so a SKU stored later is picked up.
	 */
	private void enableCO2Calibrate() {
		Preference preferenceCO2 = findPreference("CO2Calibrate");
		if (preferenceCO2 != null) {
			// Reads the file again by name instead of using the field, giving the same "DEVICE_"
			// file for this address.
			SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
			String deviceSKU = devicePreference.getString("SKU", "SKU1");
			if (deviceSKU.equalsIgnoreCase("SKU2")) {
				// SKU2 devices have no CO2 calibration
				PreferenceCategory category = (PreferenceCategory)findPreference("SensorCalibrate");
				if (category != null) {
					getPreferenceScreen().removePreference(category);
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Removes the default list padding so the preference rows reach the edges of the screen.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ListView lv = (ListView) view.findViewById(android.R.id.list);  
		lv.setPadding(0, 0, 0, 0);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// All six actions go to the same receiver; the single unregisterReceiver in onPause
		// removes every one of these registrations together.
		if(getActivity()!=null) {
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.sytabex.planair.device.reqco2calibration"));
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.sytabex.planair.device.reqco2calibration.done"));
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.sytabex.planair.device.rename"));
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.sytabex.planair.device.connection"));
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.sytabex.planair.device.progressfirewareupgrade"));
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.sytabex.planair.device.versionchanged"));
		}
		// A dialog left over from before the pause is closed; the next progress broadcast for this
		// device shows it again.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		// Asks for the current upgrade status of this device; any reply arrives through the
		// receiver registered just above, so registration has to come first.
		Intent intent = new Intent("com.sytabex.planair.device.reqfirewareupgrade.status");
		intent.putExtra("macAddress", macAddress);
		getActivity().sendBroadcast(intent);
		enableCO2Calibrate();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mReceiver);
	}

	
	/**
	 * Firmware update chain: announce CHECKVERSION, use a local image if present, otherwise query
	 * the server, pick the matching firmware entry, skip when versions match, download, verify the
	 * CRC when one is given, and request the upgrade. Every outcome is reported as a progress
	 * broadcast that the receiver turns into dialog text and a summary.
	 */
	private void updateFirmware() {
		
		Intent intent = new Intent();
		// This first broadcast goes to this fragment's own receiver and opens the progress dialog
		// with the check-version message before any network work starts.
		intent.setAction("com.sytabex.planair.device.progressfirewareupgrade");
		intent.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.CHECKVERSION.getValue());
		intent.putExtra("UpgradeProgress", 0);
		intent.putExtra("macAddress", macAddress);
		getActivity().sendBroadcast(intent);
		
		final String url = "https://firmware.example/services/queryFirmwareVersion.php";  
		
		try {
			// When an image with this fixed name already sits in the application directory it is
			// sent for upgrade directly and the server is not contacted.
			File outputFile = new File(Utils.applicationPath, "PlanAir-BCM920737TAG_Q32-rom-ram-Wiced-release.ota.bin");
			if (outputFile.exists()) {
				Intent i = new Intent("com.sytabex.planair.device.reqfirewareupgrade");
				i.putExtra("macAddress", macAddress);
				i.putExtra("firewarePath", outputFile.getAbsolutePath());
				getActivity().sendBroadcast(i);
				return;
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		// The request is asynchronous; every callback checks getActivity because the fragment may
		// have been detached before the answer arrives.
		AirPlanServer.getServer(getActivity()).get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				final String body = new String(responseBody, Utils.UTF8_CHARSET);
				LOG.debug("onSuccess:" + body);
				if (getActivity() != null) {
					// get json object
					Intent intent = new Intent("com.sytabex.planair.device.progressfirewareupgrade");
					intent.putExtra("macAddress", macAddress);
					intent.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
					intent.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());
					try {
						JSONObject jsonResponse = new JSONObject(body);
						String ret = jsonResponse.getString("ret");
						// A RET_OK reply changes the default to NO_NEW_VERSION, which is what gets
						// reported when there is no firmware entry, no version or path in it, or
						// an empty path.
						if (ret != null && ret.equalsIgnoreCase("RET_OK")) {
							intent.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.NO_NEW_VERSION.getValue());
							if (jsonResponse.has("firmware")) {
								JSONObject jsonfirmware = jsonResponse.getJSONObject("firmware");
								// A device whose stored PM_TYPE is "07" uses the firmware07 entry
								// instead, but only when the response contains one.
								if (AirPlanDevicePreferenceFragment.this.devicePreference.getString("PM_TYPE", "").equalsIgnoreCase("07") && jsonResponse.has("firmware07")) {
									jsonfirmware = jsonResponse.getJSONObject("firmware07");
								}
								
								SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
								String sku = devicePreference.getString("SKU", "SKU1");
								// SKU2 devices use a nested SKU2 object when present; otherwise
								// they fall back to the general entry chosen above.
								if (sku.equalsIgnoreCase("SKU2")) {
									if (jsonfirmware.has("SKU2")) {
										jsonfirmware = jsonfirmware.getJSONObject("SKU2");
									}
								}
								if(jsonfirmware.has("version") && jsonfirmware.has("downloadPath")) {
									String version = jsonfirmware.getString("version");
									String downloadPath = jsonfirmware.getString("downloadPath");
									LOG.info(String.format("current lasted version is %s (%s)", version, downloadPath));
									Log.i(TAG, String.format("current lasted version is %s (%s)", version, downloadPath));
									// Both versions are trimmed and compared without case, so "
									// 1.2.3" and "1.2.3 " count as equal and lead to the
									// latest-version report instead of a download.
									String deviceVersion = devicePreference.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
									deviceVersion = deviceVersion.trim();
									version = version.trim();
									if (version.equalsIgnoreCase(deviceVersion)) {
										intent.putExtra("macAddress", macAddress);
										intent.setAction("com.sytabex.planair.device.progressfirewareupgrade");
										intent.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
										intent.putExtra("UpgradeProgress", 0);
										intent.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.LATSTET_VERSION.getValue());
										getActivity().sendBroadcast(intent);
										
										Intent intent2 = new Intent("com.sytabex.planair.device.progressfirewareupgrade");
										intent2.putExtra("macAddress", macAddress);
										intent.setAction("com.sytabex.planair.device.progressfirewareupgrade");
										intent2.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
										intent2.putExtra("UpgradeProgress", 0);
										intent2.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.LATSTET_VERSION.getValue());
										getActivity().sendBroadcast(intent2);
										return;
									}
									
									// the CRC32 is checked only when the server provides one
									String crc32 = "";
									if (jsonfirmware.has("crc32")) {
										crc32 = jsonfirmware.getString("crc32");
									}
									// A final copy is needed because the anonymous download
									// handler below reads it.
									final String finalCRC32 = String.format("%s", crc32);
									// An empty download path skips the download and falls through
									// to the NO_NEW_VERSION broadcast after the try block.
									if (downloadPath.length() > 0) {
										AirPlanServer.getServer(getActivity()).get(downloadPath, new AsyncHttpResponseHandler() {
											@Override
											public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
												if (getActivity() != null) {
													File outputDir = getActivity().getCacheDir();
													File outputFile;
													try {
														// The UTC timestamp is used as the temporary file's
														// suffix, in the app cache directory; the file is
														// remembered in tmpFile so the DONE handling can
														// delete it.
														outputFile = File.createTempFile("PlanAir_rom", Utils.datetimeFormat_UTC.format(Calendar.getInstance().getTime()), outputDir);
														FileOutputStream outputStream = new FileOutputStream(outputFile);
														outputStream.write(responseBody);
														outputStream.close();
														tmpFile = outputFile;
													} catch (IOException e) {
														Intent intent = new Intent();
														intent.putExtra("macAddress", macAddress);
														intent.setAction("com.sytabex.planair.device.progressfirewareupgrade");
														intent.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
														intent.putExtra("UpgradeProgress", 0);
														intent.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());
														getActivity().sendBroadcast(intent);
														return;
													}
													
													if (outputFile.exists()) {
														// Without a server checksum the image is sent for
														// upgrade unverified.
														if (finalCRC32.length() > 0) {
															// check CRC code
															try {
																FileInputStream fis = new FileInputStream(outputFile);
																CRC32 crcMaker = new CRC32();
																// Reads the file in 64 KiB chunks, passing only the
																// bytes actually read to the checksum.
																byte[] buffer = new byte[64 * 1024];
																while (true) {
																	int bytesRead = fis.read(buffer);
																	if (bytesRead == -1)
																		break;
																	crcMaker.update(buffer, 0, bytesRead);
																}
																fis.close();
																long v = crcMaker.getValue();
																// Long.toHexString drops leading zeros and uses
																// lower case, so the server value must be written
																// the same way apart from case. Example: a checksum
																// of 0x00ab12cd becomes "0xab12cd".
																String fileCRC32 = String.format("0x%s", Long.toHexString(v));
																LOG.info("File RCR code is " + Long.toHexString(v));
																LOG.info("Server file CRC code is " + finalCRC32);
																if (!fileCRC32.equalsIgnoreCase(finalCRC32)) {
																	Intent intent = new Intent();
																	intent.putExtra("macAddress", macAddress);
																	intent.setAction("com.sytabex.planair.device.progressfirewareupgrade");
																	intent.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
																	intent.putExtra("UpgradeProgress", 0);
																	intent.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.VERIFY_FAILED.getValue());
																	getActivity().sendBroadcast(intent);
																	return;
																}
															}catch(Exception ex) {
																Intent intent = new Intent();
																intent.putExtra("macAddress", macAddress);
																intent.setAction("com.sytabex.planair.device.progressfirewareupgrade");
																intent.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
																intent.putExtra("UpgradeProgress", 0);
																intent.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());
																getActivity().sendBroadcast(intent);
																return;
															}
														}
														// start to update firmware
														Intent i = new Intent("com.sytabex.planair.device.reqfirewareupgrade");
														i.putExtra("macAddress", macAddress);
														i.putExtra("firewarePath", outputFile.getAbsolutePath());
														getActivity().sendBroadcast(i);
													}
												}
											}

											@Override
											public void onProgress(long bytesWritten, long totalSize) {
												if (getActivity() != null) {
													// Multiplying before dividing keeps integer
													// precision. Example: 300000 of 1200000 bytes gives
													// 30000000 / 1200000 = 25 percent.
													int progressPercentage = (int) (bytesWritten * 100 / totalSize);
													Intent intent = new Intent("com.sytabex.planair.device.progressfirewareupgrade");
													intent.putExtra("macAddress", macAddress);
													intent.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DOWNLOD_FIRMWARE.getValue());
													intent.putExtra("UpgradeProgress", progressPercentage);
													getActivity().sendBroadcast(intent);
												}
											}

											@Override
											public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
												if (getActivity() != null) {
													Intent intent = new Intent("com.sytabex.planair.device.progressfirewareupgrade");
													intent.putExtra("macAddress", macAddress);
													intent.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
													intent.putExtra("UpgradeProgress", 0);
													intent.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());
													getActivity().sendBroadcast(intent);
												}
											}
										});
										// Returning here skips the final broadcast below; the
										// download callbacks report the outcome instead.
										return;
									}
								}
							}
						}
					} catch (JSONException jsonException ) {
						LOG.error("parse json failed:" + jsonException.toString());
						LOG.error(new String(responseBody, Utils.UTF8_CHARSET));
						intent.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());
					} catch (Exception exception ) {
						LOG.error("parse json failed:" + exception.toString());
						LOG.error(new String(responseBody, Utils.UTF8_CHARSET));
						intent.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());
					}
					intent.putExtra("UpgradeProgress", 0);
					// Sends the single outcome for every path that did not return early, with
					// progress reset to zero.
					getActivity().sendBroadcast(intent);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failed version query is reported as NETWORK_NOT_AVAILABLE, whatever the status
				// code was.
				if (getActivity() == null)
					return;
				Intent intent = new Intent("com.sytabex.planair.device.progressfirewareupgrade");
				intent.putExtra("macAddress", macAddress);
				intent.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
				intent.putExtra("UpgradeProgress", 0);
				intent.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.NETWORK_NOT_AVAILABLE.getValue());
				getActivity().sendBroadcast(intent);
			}
		});
		
	}
	
	/**
	 * Dispatches on the action, compared without case; it receives broadcasts from this fragment,
	 * its dialogs and other components alike.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts to the fragment's own calibration request: the item shows the started title
			// and stays disabled until the done broadcast.
			if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.reqco2calibration")) {
				Preference preferenceCO2 = findPreference("CO2Calibrate");
				if (preferenceCO2 != null) {
					preferenceCO2.setTitle(R.string.preference_title_device_co2_calibration_start);
					preferenceCO2.setEnabled(false);
				}
			} else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.reqco2calibration.done")) {
				// A missing result extra counts as failure; either outcome re-enables the item for
				// another attempt.
				boolean result = intent.getBooleanExtra("result", false);
				Preference button = findPreference("CO2Calibrate");
				if (button != null) {
					if (result) button.setTitle(R.string.preference_title_device_co2_calibration_success);
					else button.setTitle(R.string.preference_title_device_co2_calibration_failed);
					button.setEnabled(true);
				}
			} else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.versionchanged")) {
				// Only version changes for this address update the UpdateNow summary, with the new
				// version inserted into the resource text.
				if (intent.hasExtra("macAddress") && intent.getStringExtra("macAddress").equalsIgnoreCase(macAddress)) {
					Preference uppPreference = findPreference("UpdateNow");
					if (uppPreference != null) {
						String version = intent.getStringExtra("version");
						String summary = String.format(getActivity().getString(R.string.preference_device_version_changed), version);
						uppPreference.setSummary(summary);
					}
				}
			} else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.rename")) {
				Preference connectionStatusPreference = findPreference("ConnectionStatus");
				// The rename dialog stored the name before broadcasting, so the refreshed title
				// shows the new name.
				updatePrefSummary(connectionStatusPreference);
			} else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.connection")) {
				Preference connectionStatusPreference = findPreference("ConnectionStatus");
				if (connectionStatusPreference != null) {
					updatePrefSummary(connectionStatusPreference);
					// Re-enables the connect toggle that its click handler disabled while the
					// connection was changing.
					connectionStatusPreference.setEnabled(true);
				}
				
				if(intent.hasExtra("macAddress") && intent.getStringExtra("macAddress").equalsIgnoreCase(macAddress)) {
					// A connection change while an upgrade is running ends it: the LOST_CONNECTION
					// broadcast returns to this receiver, which resets bUpdateing, closes the
					// dialog and shows the lost-connection text.
					if(bUpdateing) {
						// connection changed during an upgrade: report lost connection
						Intent intw = new Intent("com.sytabex.planair.device.progressfirewareupgrade");
						intw.putExtra("UpgradeState" , AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
						intw.putExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.LOST_CONNECTION.getValue());
						intw.putExtra("UpgradeProgress" , 0);
						intw.putExtra("macAddress", macAddress);
						if (context != null) {
							try {
								context.sendBroadcast(intw);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					Preference updateNowPreference = findPreference("UpdateNow");
					if (updateNowPreference != null) {
						SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
						// Shows the stored firmware version, or the unknown-version text, in place
						// of any earlier upgrade message.
						String version = devicePreference.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
						updateNowPreference.setSummary(version);
					}
				}
				enableCO2Calibrate();
			} else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.progressfirewareupgrade")) {
				// A missing state counts as CHECKVERSION; any state other than DONE marks the
				// screen busy.
				final int state = intent.getIntExtra("UpgradeState" , AirPlanDevice.FirmwareUpgradeState.CHECKVERSION.getValue());
				if (state != AirPlanDevice.FirmwareUpgradeState.DONE.getValue()) {
					bUpdateing = true;
				}
				int progress = intent.getIntExtra("UpgradeProgress" , 0);
				// Broadcasts without a macAddress extra are ignored here, because
				// equalsIgnoreCase(null) is false.
				if(macAddress.equalsIgnoreCase(intent.getStringExtra("macAddress"))) {
					// The dialog cannot be cancelled by the user; it closes only when a DONE state
					// arrives or the fragment resumes.
					if (mProgress == null) {
						mProgress = new ProgressDialog(getActivity());
						mProgress.setCanceledOnTouchOutside(false);
						mProgress.setCancelable(false);
						mProgress.setTitle(R.string.preference_device_updrage_title);
						mProgress.setMessage(getActivity().getString(R.string.preference_device_updrage_description));
						mProgress.setProgress(0);
						mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgress.show();
					} else {
						mProgress.show();
					}
					
					if (mProgress == null || mProgress.isShowing() == false)
						return;
					
					// States not listed below, including DONE, keep the prepare message.
					String strMessage = getActivity().getString(R.string.preference_device_updrage_message_prepare);
					if (state == AirPlanDevice.FirmwareUpgradeState.CHECKVERSION.getValue()) {
						strMessage = getActivity().getString(R.string.preference_device_updrage_message_checkversion);
					} else if(state == AirPlanDevice.FirmwareUpgradeState.DOWNLOD_FIRMWARE.getValue()){
						strMessage = getActivity().getString(R.string.preference_device_updrage_message_downloading);
					} else if(state == AirPlanDevice.FirmwareUpgradeState.PREPARE.getValue() 
							|| state == AirPlanDevice.FirmwareUpgradeState.READY_DESCRIPTOR.getValue() 
							|| state == AirPlanDevice.FirmwareUpgradeState.DOWNLOAD.getValue()) {
						strMessage = getActivity().getString(R.string.preference_device_updrage_message_prepare);
					} else if(state == AirPlanDevice.FirmwareUpgradeState.TRANSFER.getValue()){
						strMessage = getActivity().getString(R.string.preference_device_updrage_message_transfer);
					} else if(state == AirPlanDevice.FirmwareUpgradeState.VERIFY.getValue() 
							|| state == AirPlanDevice.FirmwareUpgradeState.VERIFIED.getValue()) {
						strMessage = getActivity().getString(R.string.preference_device_updrage_message_verify);
					}
					mProgress.setMessage(strMessage);
					mProgress.setProgress(progress);
					// DONE ends the upgrade: busy is cleared, the dialog closes and the result
					// code is turned into the UpdateNow summary.
					if (state == AirPlanDevice.FirmwareUpgradeState.DONE.getValue()) {
						// upgrade done.
						bUpdateing = false;
						mProgress.dismiss();
						// try to parse result
						int upgradeResult = intent.getIntExtra("UpgradeResult" , AirPlanDevice.FirmwareUpgradeResult.USER_ABORD.getValue());
						// Result codes not matched below keep the success text.
						String preferenceLastBuild = getActivity().getString(R.string.preference_device_updrage_success);
						if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.SUCCESS.getValue()) {
							preferenceLastBuild = getActivity().getString(R.string.preference_device_updrage_success);
						}else if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.NETWORK_NOT_AVAILABLE.getValue()) {
							preferenceLastBuild = getActivity().getString(R.string.preference_device_updrage_no_notwork);
						}else if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.NO_NEW_VERSION.getValue()) {
							preferenceLastBuild = getActivity().getString(R.string.preference_device_updrage_no_new_version);
						}else if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue()) {
							preferenceLastBuild = getActivity().getString(R.string.preference_device_updrage_download_failed);
						}else if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.VERIFY_FAILED.getValue()) {
							preferenceLastBuild = getActivity().getString(R.string.preference_device_updrage_verify_failed);
						}else if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.USER_ABORD.getValue()) {
							preferenceLastBuild = getActivity().getString(R.string.preference_device_updrage_user_abord);
						}else if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.LOST_CONNECTION.getValue()) {
							preferenceLastBuild = getActivity().getString(R.string.preference_device_updrage_lost_connect);
						}else if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.NO_OTA_SERVICE.getValue()) {
							preferenceLastBuild = getActivity().getString(R.string.preference_device_updrage_no_ota);
						}else if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.CURRENT_VERSION.getValue()) {
							// Both version results show the stored version; LATSTET_VERSION also
							// appends the latest-version text, which is what the server check
							// sends when versions match.
							SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
							preferenceLastBuild = devicePreference.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
						}else if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.LATSTET_VERSION.getValue()) {
							SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
							preferenceLastBuild = devicePreference.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
							preferenceLastBuild += getActivity().getString(R.string.preference_device_latest_version);
						}else if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.INTERNAL_ERROR.getValue()) {
							preferenceLastBuild = getActivity().getString(R.string.preference_device_updrage_internal_error);
						}else if(upgradeResult == AirPlanDevice.FirmwareUpgradeResult.NO_DC.getValue()) {
							preferenceLastBuild = getActivity().getString(R.string.preference_device_updrage_nodc);
						}
						
						Preference uppPreference = findPreference("UpdateNow");
						if (uppPreference != null) {
							uppPreference.setSummary(preferenceLastBuild);
						}
						
						
						// Removes the downloaded image once the upgrade is finished, whatever the
						// result; deletion errors are ignored.
						try {
							if (tmpFile != null && tmpFile.exists()) {
								tmpFile.delete();
							}
						} catch (Exception ex) {
							
						}
					}
				}
			}
		}
	};
	
	/**
	 * Walks the preference tree depth first; groups receive no summary, only their leaf
	 * preferences are updated.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceGroup) {
			PreferenceGroup pGrp = (PreferenceGroup) p;
			for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
				initSummary(pGrp.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}

	/**
	 * Sets a summary and image by preference type and then by key; more than one block can apply
	 * to the same preference, and a later one overwrites what an earlier one set. Several blocks
	 * read devicePreference, bluetoothManager or the value arrays, so these must be initialised
	 * first.
	 */
	private void updatePrefSummary(Preference p) {
		if (p != null) {
			if (p instanceof ListPreference) {
				ListPreference listPref = (ListPreference) p;
				p.setSummary(listPref.getEntry());
			}
			if (p instanceof EditTextPreference) {
				EditTextPreference editTextPref = (EditTextPreference) p;
				// Any edit-text preference whose title contains "password" shows a fixed mask
				// instead of its text.
				if (p.getTitle().toString().contains("password")) {
					p.setSummary("******");
				} else {
					p.setSummary(editTextPref.getText());
				}
			}
			if (p instanceof MultiSelectListPreference) {
				EditTextPreference editTextPref = (EditTextPreference) p;
				p.setSummary(editTextPref.getText());
			}
			
			if (p.getKey().equalsIgnoreCase("TemperaturUnit") && p instanceof ImageSwitchPreference) {
				ImageSwitchPreference switchPreference = (ImageSwitchPreference)p;
				if(switchPreference.isChecked()) {
					switchPreference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bigger_c));
				}
				else {
					switchPreference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bigger_f));
				}
			}
			
			if (p.getKey().equalsIgnoreCase("LightLevel") && p instanceof ListPreference) {
				ListPreference preference = (ListPreference)p;
				// The level comes from the device file, not the list's own storage, and setValue
				// syncs the list's selection with it. The summary is the name at the index of the
				// matching value; the loop stops at the shorter array, and with no match the entry
				// set by the ListPreference block above stays.
				String lightLevel = devicePreference.getString("LightLevel", AirPlanDevice.LightLevel);
				preference.setValue(lightLevel);
				int length = lightValues.length;
				int lengthNames = lightNames.length;
				for(int i=0; i<length && i<lengthNames; ++i) {
					if(lightValues[i].equalsIgnoreCase(lightLevel)) {
						preference.setSummary(lightNames[i]);
					}
				}
			}
			
			if (p.getKey().equalsIgnoreCase("SoundNotification") && p instanceof ListPreference) {
				ListPreference preference = (ListPreference)p;
				// Works like the light level, with "0" as the stored default.
				String soundNotification = devicePreference.getString("SoundNotification", "0");
				preference.setValue(soundNotification);
				int length = soundNotificationValues.length;
				int lengthNames = soundNotificationNames.length;
				for(int i=0; i<length && i<lengthNames; ++i) {
					if(soundNotificationValues[i].equalsIgnoreCase(soundNotification)) {
						preference.setSummary(soundNotificationNames[i]);
					}
				}
			}
			
			if(p.getKey().equalsIgnoreCase("ConnectionStatus")) {
				if(p instanceof ImageSwitchPreference) {
					ImageSwitchPreference imageSwitchPreference = (ImageSwitchPreference)p;
					if(devicePreference != null) {
						String connectionStatus = "";
						
						// The summary starts as the address, and a bracketed status is appended
						// only in the cases below. Example: connected and wanted shows the bare
						// address with the on image; not connected, wanted and deviceStatus still
						// at its default 16 appends the try-to-connect text.
						BluetoothAdapter adapter = bluetoothManager.getAdapter();
						BluetoothDevice device = adapter.getRemoteDevice(macAddress);
						connectionStatus = macAddress;
						int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
						// Device settings are disabled first and enabled again only when the GATT
						// link is up and the user wants the connection.
						enableDeviceSetting(false);
						if(connectionState == BluetoothProfile.STATE_CONNECTED) {
							if(devicePreference.getBoolean("connect", true) == true) {
								imageSwitchPreference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.toggle_on));
								enableDeviceSetting(true);
							}
							else {
								imageSwitchPreference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.toggle_off));
								connectionStatus += ("(" + getActivity().getString(R.string.preference_device_try_to_disconnect) + ")");
							}
						}
						else {
							if(devicePreference.getBoolean("connect", true) == true) {
								int deviceStatus = devicePreference.getInt("deviceStatus", 16);
								// Any stored deviceStatus other than 16 replaces the
								// try-to-connect text with the connect_exclusde text; the toggle
								// image is on in both cases.
								if(deviceStatus != 16){
									imageSwitchPreference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.toggle_on));
									connectionStatus += "(" + getActivity().getString(R.string.connect_exclusde) + ")";
								}else{
									imageSwitchPreference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.toggle_on));
									connectionStatus += ("(" + getActivity().getString(R.string.preference_device_try_to_connect) + ")");
								}
							}
							else
								imageSwitchPreference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.toggle_off));
						}
						// The title is the stored name, or the address when no name has been
						// saved.
						imageSwitchPreference.setTitle(devicePreference.getString("name", macAddress));
						imageSwitchPreference.setSummary(connectionStatus);
					}
				}
			}
			
			if(p.getKey().equalsIgnoreCase("SleepMode")) {
				if(p instanceof ImageSwitchPreference) {
					ImageSwitchPreference imageSwitchPreference = (ImageSwitchPreference)p;
					if(devicePreference != null) {
						if(devicePreference.getBoolean("sleepMode", false) == true) {
							imageSwitchPreference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.toggle_on));
							// The four stored times fill the resource format in start-hour,
							// start-minute, finish-hour, finish-minute order, with the same 20:00
							// and 8:00 defaults the sleep dialog uses.
							String strSummary = getActivity().getString(R.string.device_setting_sleep_time_formatter);
							strSummary = String.format(strSummary, devicePreference.getInt("sleepFromHour", 20), devicePreference.getInt("sleepFromMinute", 0),
									devicePreference.getInt("sleepFinishHour", 8), devicePreference.getInt("sleepFinishMinute", 0));
							imageSwitchPreference.setSummary(strSummary);
						} else {
							imageSwitchPreference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.toggle_off));
							imageSwitchPreference.setSummary("");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Enables or disables the settings that need a live connection; keys no longer on the screen,
	 * such as a removed calibration item, are skipped by enablePreference.
	 */
	private void enableDeviceSetting(boolean enabled) {
		enablePreference("SleepMode", enabled);
		enablePreference("LightLevel", enabled);
		enablePreference("SoundNotification", enabled);
		enablePreference("CO2Calibrate", enabled);
		enablePreference("UpdateNow", enabled);
	}
	
	void enablePreference(String name, boolean enabled) {
		Preference preference = findPreference(name);
		if (preference != null)
			preference.setEnabled(enabled);
	}

	/**
	 * True from the first non-DONE upgrade broadcast until the DONE broadcast, including the
	 * LOST_CONNECTION one this fragment sends itself.
	 */
	public boolean isBusy() {
		return bUpdateing;
	}
}
