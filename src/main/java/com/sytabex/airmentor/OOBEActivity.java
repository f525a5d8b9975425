/*
 * Runs a first-run setup wizard whose current step, 0 to 4, lives in mWizardSteps; showWizard
 * cancels step 3's timers and scan, then draws the layout for that step and wires its buttons.
 * Step 0 offers start, demo and a web link. Steps 1 and 2 are instruction screens. Step 3 checks
 * location permission and providers, turns Bluetooth on, starts a BLE scan and animates two views.
 * Step 4 appears if the scan times out. A matching device records a preference and opens
 * HomeActivity with launchBLESetting. The demo path finds a location, from a cached fix or by
 * waiting for updates after a server request succeeds, and opens HomeActivity with a demoLocation
 * JSON string. onResume redraws the current step and onPause cancels all timers, updates and the
 * scan.
 */
package com.sytabex.airmentor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.server.AirPlanServer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OOBEActivity extends Activity {
    private static final Logger LOG = LoggerFactory.getLogger(OOBEActivity.class);
    /**
     * Request code used by both the step 3 and the demo permission requests;
     * onRequestPermissionsResult matches on it.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private static final String TAG = "OOBEActivity";

    /**
     * Delay in milliseconds between animation ticks, as passed to postDelayed.
     */
    private static long BLUETOOTH_ANIMATION_TIMER = 500;
    /**
     * 300000 ms is five minutes of scanning; if no matching device is seen by then, the wizard
     * moves to step 4.
     */
    private static long BLUETOOTH_DETECTION_TIMEOUT = 300000;
    /**
     * 20000 ms of waiting for a location fix in the demo path before the user is asked whether to
     * keep waiting.
     */
    private static long LOCATION_SEARCH_TIMEOUT =  20000;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private View mBluetoothAnimationBound1;
    private View mBluetoothAnimationBound2;
    /**
     * Set to this activity in onCreate; dialogs and intents are built with it.
     */
    private Context mContext = null;

    /**
     * Created in onCreate; every runnable in this class is posted to it, so they run on the thread
     * that created it, the main thread.
     */
    private Handler mHandler = null;
    /**
     * Fetched on the first demo tap that reaches the location lookup; until then it is null, and
     * onPause and the listener skip removeUpdates.
     */
    private LocationManager mLocationManager;

    /**
     * Built once on the first start tap and reused on later taps, keeping its listeners.
     */
    private Dialog mPermissionDialog = null;
    /**
     * One dialog shared by the unsupported-device message, both permission rationales and both
     * location-off prompts; each use sets its text, button visibility and listeners again before
     * show.
     */
    private Dialog mAlertDialog = null;

    /**
     * Current step, 0 to 4; buttons, the timeout and back press change it and then call showWizard
     * to redraw.
     */
    private long mWizardSteps = 0;

    /**
     * Non-null while the demo path waits for a location; onPause sets it back to null, which the
     * server callback checks to drop the wait.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Posted LOCATION_SEARCH_TIMEOUT after location updates are requested. It asks the user to
     * keep waiting (OK) or give up (Cancel), which opens HomeActivity with fixed coordinates.
     */
    Runnable runnableLocationSearchTimeout =
            new Runnable() {
                @Override
                public void run() {

                    // Hides the waiting spinner so the question dialog is not stacked behind it.
                    if(mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                    adb.setCancelable(false);
                    adb.setPositiveButton(mContext.getString(R.string.button_ok), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A new spinner replaces the reference, so onPause can still dismiss
                            // the current one.
                            mProgressDialog = ProgressDialog.show(OOBEActivity.this,
                                    getString(R.string.app_name),
                                    getString(R.string.waiting_location_information),
                                    true);
                            // Re-arms this same runnable for another 20 s; the location listener
                            // is still registered, so a fix during the new wait still opens
                            // HomeActivity.
                            mHandler.postDelayed(runnableLocationSearchTimeout, LOCATION_SEARCH_TIMEOUT);
                        }
                    });
                    adb.setNegativeButton(mContext.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Fixed coordinates in the same JSON shape checkLocatoinData
                                // produces, so HomeActivity reads both the same way.
                                JSONObject jsonLocation = new JSONObject();
                                jsonLocation.put("latitude", 27.0);
                                jsonLocation.put("longitude", 127.0);

                                Intent intent = new Intent(mContext, HomeActivity.class);
                                intent.putExtra("demoLocation", jsonLocation.toString());
                                startActivity(intent);
                                finish();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    adb.setTitle(mContext.getString(R.string.app_name));
                    adb.setMessage(mContext.getString(R.string.dialog_no_location_information));
                    adb.show();
                }
            };

    /**
     * Receives BLE advertisements while step 3 is scanning; the first device whose name matches
     * the prefix ends the wizard.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Devices without an advertised name are skipped; the null check also keeps
                    // toLowerCase below from throwing.
                    if(device == null || device.getName() == null) {
                        return;
                    }

                    Log.i(TAG, device.getName());
                    // Lowercasing before the prefix test makes the match case-insensitive, so a
                    // name differing only in letter case still matches.
                    if(device.getName().toLowerCase().startsWith("air mentor")) {
                        SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
                        android.content.SharedPreferences.Editor prefEditor = globalSharedPreferences.edit();
                        // Stores true under "OOBE" in the "GLOBAL" preferences; apply writes in
                        // the background and does not report failure.
                        prefEditor.putBoolean("OOBE", true);
                        prefEditor.apply();

                        // Cancels the animation and the five-minute timeout so neither redraws a
                        // step or jumps to step 4 after this activity hands off.
                        mHandler.removeCallbacks(mBluetoothDetectionRunnable);
                        mHandler.removeCallbacks(mBluetoothDetectionTimeout);

                        // Stops the scan so further advertisements do not run this callback again
                        // and start HomeActivity a second time.
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);

                        try {
                            Intent intent = new Intent(mContext, HomeActivity.class);
                            // HomeActivity is told through this extra to open its BLE settings.
                            intent.putExtra("launchBLESetting", true);
                            startActivity(intent);
                            finish();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        finish();
                    }
                }
            };

    /**
     * Each tick moves the two views one state forward and re-posts itself. From both backgrounds
     * empty: tick 1 sets bound 1, tick 2 sets bound 2, tick 3 clears both, so one cycle takes 3 ×
     * 500 ms = 1.5 s.
     */
    Runnable mBluetoothDetectionRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // The views are only assigned on step 3; if either is null this tick returns
                    // without re-posting, which ends the loop.
                    if(mBluetoothAnimationBound1 == null || mBluetoothAnimationBound2 == null) {
                        return;
                    }

                    // Both shown means the cycle is complete, so both are cleared together.
                    if(mBluetoothAnimationBound1.getBackground() != null && mBluetoothAnimationBound2.getBackground() != null) {
                        mBluetoothAnimationBound1.setBackground(null);
                        mBluetoothAnimationBound2.setBackground(null);
                    }
                    else if(mBluetoothAnimationBound1.getBackground() == null) {
                        mBluetoothAnimationBound1.setBackgroundResource(R.drawable.oobe_bluetooth_bounds1);
                    }
                    else if(mBluetoothAnimationBound2.getBackground() == null) {
                        mBluetoothAnimationBound2.setBackgroundResource(R.drawable.oobe_bluetooth_bounds2);
                    }

                    // The loop re-posts itself for as long as it runs. Only the removeCallbacks
                    // calls in showWizard, onPause and the scan callback stop it.
                    mHandler.postDelayed(mBluetoothDetectionRunnable, BLUETOOTH_ANIMATION_TIMER);
                }
            };

    /**
     * Reached only if five minutes pass with no match; showWizard for step 4 cancels the animation
     * and stops the scan.
     */
    Runnable mBluetoothDetectionTimeout =
            new Runnable() {
                @Override
                public void run() {
                    mWizardSteps = 4;
                    showWizard();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        // Handler bound to the main thread's looper, since onCreate runs there.
        mHandler = new Handler();

        // Built once here with the shared template layout; later code only changes its text,
        // buttons and listeners.
        mAlertDialog = new Dialog(mContext, R.style.AirPlanDialog);

        if(mAlertDialog != null) {
            mAlertDialog.setContentView(R.layout.dialog_airplan_template);
            mAlertDialog.findViewById(R.id.dialog_button_accept).setClickable(true);
            mAlertDialog.findViewById(R.id.dialog_button_decline).setClickable(true);
        }

        ((TextView) mAlertDialog.findViewById(R.id.dialog_title)).setText(R.string.app_name);

        // If the service or its adapter is missing, mBluetoothAdapter stays null and the device is
        // treated as not supporting BLE.
        mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);

        if(mBluetoothManager != null) {

            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        // With no adapter, only this dialog is shown and no content view is set; showWizard
        // returns early on every resume.
        if (mBluetoothAdapter == null) {
            ((TextView) mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.airplan_no_ble_supported);
            // The accept button is hidden, so decline, relabelled as close, is the only way out.
            mAlertDialog.findViewById(R.id.dialog_button_accept).setVisibility(View.GONE);
            ((Button) mAlertDialog.findViewById(R.id.dialog_button_decline)).setText(R.string.button_close);
            mAlertDialog.findViewById(R.id.dialog_button_decline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent intent = new Intent();
                        // Sends a broadcast with this action before closing; the dialog has no
                        // other exit.
                        intent.setAction("com.sytabex.planair.service.terminate");
                        OOBEActivity.this.sendBroadcast(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    finish();
                }
            });
            mAlertDialog.show();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the current step on every resume, which restarts step 3's scan and timers after
        // onPause or after returning from the settings or permission screens.
        showWizard();

    }

    @Override
    protected void onPause() {
        // The listener is only registered by the demo path, and removing it stops updates while
        // paused.
        if(mLocationListener != null && mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }

        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Nulling the field also tells a pending server callback not to start the location
            // wait.
            mProgressDialog = null;
        }

        mHandler.removeCallbacks(runnableLocationSearchTimeout);
        // Step 3's animation, timeout and scan; onResume's showWizard starts them again.
        mHandler.removeCallbacks(mBluetoothDetectionRunnable);
        mHandler.removeCallbacks(mBluetoothDetectionTimeout);
        // Guarded because the adapter is null on devices without BLE.
        if(mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        super.onPause();
    }

    /**
     * The API level annotation covers shouldShowRequestPermissionRationale and requestPermissions;
     * their calls sit behind the SDK_INT check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showWizard() {
        // Cancelling first means entering any step, including step 3 again, never leaves two
        // animation loops or an old timeout pending.
        mHandler.removeCallbacks(mBluetoothDetectionRunnable);
        mHandler.removeCallbacks(mBluetoothDetectionTimeout);

        // Without a Bluetooth adapter only the "not supported" dialog is shown
        if(mBluetoothAdapter == null) {
            return;
        }

        // Any running scan is stopped here; step 3 starts a new one only after its checks pass.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);

        if(mWizardSteps == 0) {
            setContentView(R.layout.activity_oobe);
            findViewById(R.id.oobe_button_started).setOnClickListener(mButtonStartClicked);
            findViewById(R.id.oobe_button_demo).setOnClickListener(mButtonDemoClicked);

            findViewById(R.id.oobe_button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the URL from the string resource in whatever app handles ACTION_VIEW.
                    String strURL = getResources().getString(R.string.oobe_url_airmentor);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                    startActivity(browserIntent);
                }
            });
        }
        else if(mWizardSteps == 1) {
            setContentView(R.layout.activity_oobe_wizard1);
            // On steps 1 to 4, cancel returns to the welcome screen rather than closing the
            // activity.
            findViewById(R.id.oobe_button_cancel).setOnClickListener(mButtonExitOOBE);
            findViewById(R.id.oobe_button_next_wizard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWizardSteps = 2;
                    showWizard();
                }
            });

        }
        else if(mWizardSteps == 2) {
            setContentView(R.layout.activity_oobe_wizard2);
            findViewById(R.id.oobe_button_cancel).setOnClickListener(mButtonExitOOBE);
            findViewById(R.id.oobe_button_next_wizard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWizardSteps = 3;
                    showWizard();
                }
            });
        }
        else if(mWizardSteps == 3) {
            setContentView(R.layout.activity_oobe_wizard3);
            findViewById(R.id.oobe_button_cancel).setOnClickListener(mButtonExitOOBE);

            // These views exist only in the step 3 layout, which is why the animation checks them
            // for null.
            mBluetoothAnimationBound1 = findViewById(R.id.oobe_wizard_bluetooth_bounds_1);
            mBluetoothAnimationBound2 = findViewById(R.id.oobe_wizard_bluetooth_bounds_2);

            // These are posted before the permission and location checks, so they keep running
            // behind those dialogs until the next showWizard call or onPause cancels them.
            mHandler.postDelayed(mBluetoothDetectionRunnable, BLUETOOTH_ANIMATION_TIMER);
            // The timeout counts from entering step 3, so time spent in the permission or location
            // dialogs counts toward the five minutes.
            mHandler.postDelayed(mBluetoothDetectionTimeout, BLUETOOTH_DETECTION_TIMEOUT);

            // From API 23, coarse location is a runtime permission needed for BLE scan results;
            // below 23 this block is skipped, so neither permission nor provider state is checked
            // before scanning.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);

                // Without the permission, the rationale dialog or the system request is shown and
                // the method returns before scanning; onRequestPermissionsResult calls showWizard
                // again after a grant.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (shouldShowRequestPermissionRationale( Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        ((TextView) mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.dialog_permission_location_message);
                        View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
                        buttonAccept.setVisibility(View.VISIBLE);
                        buttonAccept.setSelected(true);
                        buttonAccept.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mAlertDialog.dismiss();
                                        requestPermissions(
                                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                REQUEST_CODE_ASK_PERMISSIONS);
                                    }
                                }
                        );

                        mAlertDialog.findViewById(R.id.dialog_button_decline).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mAlertDialog.dismiss();
                                        finish();
                                    }
                                }
                        );
                        mAlertDialog.setCancelable(false);
                        mAlertDialog.show();
                    } else {
                        // No explanation needed, we can request the permission.
                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQUEST_CODE_ASK_PERMISSIONS);
                    }
                    // The animation and the timeout posted above keep running behind the dialog.
                    return;
                }
                else {
                    // A provider whose isProviderEnabled call throws is treated as disabled.
                    LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    boolean network_enabled = false;
                    try {
                        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch(Exception ex) {}

                    try {
                        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch(Exception ex) {}

                    // Either GPS or network is enough here; with both off the user is sent to
                    // location settings, and returning triggers onResume, which repeats these
                    // checks.
                    if(!gps_enabled && !network_enabled) {
                        ((TextView) mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.dialog_turnon_location_message);
                        View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
                        buttonAccept.setVisibility(View.VISIBLE);
                        buttonAccept.setSelected(true);
                        buttonAccept.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mAlertDialog.dismiss();
                                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        // The new-task flag starts the settings screen in its own
                                        // task.
                                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(myIntent);
                                    }
                                }
                        );

                        mAlertDialog.findViewById(R.id.dialog_button_decline).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mAlertDialog.dismiss();
                                        finish();
                                    }
                                }
                        );
                        mAlertDialog.setCancelable(false);
                        mAlertDialog.show();
                        return;
                    }
                }
            }

            // Enables Bluetooth if it is disabled
            boolean enable = mBluetoothAdapter.isEnabled();
            if(!enable) {
                enable = mBluetoothAdapter.enable();
            }

            // When Bluetooth cannot be turned on, the wizard drops back to step 1, and that redraw
            // cancels the step 3 timers just posted.
            if(!enable) {
                mWizardSteps = 1;
                showWizard();
            }
            else {
                // Matches arrive in mLeScanCallback; the scan runs until a match, a step change or
                // onPause stops it.
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
        else if(mWizardSteps == 4) {
            // Shown after the scan timeout: next retries step 3 with a fresh five minutes, and
            // learn-how returns to step 1.
            setContentView(R.layout.activity_oobe_wizard4);
            findViewById(R.id.oobe_button_cancel).setOnClickListener(mButtonExitOOBE);
            findViewById(R.id.oobe_button_next_wizard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWizardSteps = 3;
                    showWizard();
                }
            });

            findViewById(R.id.oobe_button_learn_how_to).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWizardSteps = 1;
                    showWizard();
                }
            });

        }
    }

    /**
     * Turns a fix into {"latitude": …, "longitude": …}, passes it as demoLocation and finishes;
     * any exception is only printed, leaving this activity open.
     */
    private void checkLocatoinData(Location location) {
        try {
            JSONObject jsonLocation = new JSONObject();
            jsonLocation.put("latitude", location.getLatitude());
            jsonLocation.put("longitude", location.getLongitude());

            Intent intent = new Intent(mContext, HomeActivity.class);
            intent.putExtra("demoLocation", jsonLocation.toString());
            startActivity(intent);
            finish();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Registered only by the demo path; the first non-null fix opens HomeActivity and then
     * unregisters the listener.
     */
    LocationListener mLocationListener =
            new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if(location != null) {
                        checkLocatoinData(location);
                        if(mLocationListener != null && mLocationManager != null) {
                            mLocationManager.removeUpdates(mLocationListener);
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };

    /**
     * The start button shows a dialog asking to turn Bluetooth on; accept moves to step 1 only if
     * Bluetooth is on or the enable request started, otherwise the dialog stays open.
     */
    View.OnClickListener mButtonStartClicked =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog and its listeners are created on the first tap only; later taps
                    // reshow the same instance.
                    if(mPermissionDialog == null) {
                        mPermissionDialog = new Dialog(mContext, R.style.AirPlanDialog);
                        mPermissionDialog.setContentView(R.layout.dialog_airplan_template);
                        ((TextView) mPermissionDialog.findViewById(R.id.dialog_title)).setText(R.string.oobe_button_ble_permission_title);
                        ((TextView) mPermissionDialog.findViewById(R.id.dialog_content)).setText(R.string.oobe_button_ble_permission_content);

                        // Touching outside does not close it; only its two buttons do.
                        mPermissionDialog.setCanceledOnTouchOutside(false);

                        mPermissionDialog.findViewById(R.id.dialog_button_accept).setClickable(true);
                        mPermissionDialog.findViewById(R.id.dialog_button_decline).setClickable(true);

                        mPermissionDialog.findViewById(R.id.dialog_button_accept).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                boolean enable = mBluetoothAdapter.isEnabled();
                                if(!enable) {
                                    enable = mBluetoothAdapter.enable();
                                }

                                if(enable) {
                                    mPermissionDialog.dismiss();
                                    mWizardSteps = 1;
                                    showWizard();
                                }
                            }
                        });
                        mPermissionDialog.findViewById(R.id.dialog_button_decline).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPermissionDialog.dismiss();
                            }
                        });
                    }
                    mPermissionDialog.show();
                }
            };


    View.OnClickListener mButtonExitOOBE =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWizardSteps = 0;
                    showWizard();
                }
            };

    /**
     * The demo button checks permission, clears trial data, then needs the network provider: a
     * cached fix opens HomeActivity at once, otherwise it waits for a live fix.
     */
    View.OnClickListener mButtonDemoClicked =
            new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onClick(View v) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheck = ContextCompat.checkSelfPermission(OOBEActivity.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION);

                        // As in step 3, without the permission this returns after the rationale or
                        // request; a grant in onRequestPermissionsResult redraws the current step.
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // Should we show an explanation?
                            if (shouldShowRequestPermissionRationale( Manifest.permission.ACCESS_COARSE_LOCATION)) {

                                ((TextView)  mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.dialog_permission_location_message);
                                View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
                                buttonAccept.setVisibility(View.VISIBLE);
                                buttonAccept.setSelected(true);
                                buttonAccept.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mAlertDialog.dismiss();
                                                requestPermissions(
                                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                            REQUEST_CODE_ASK_PERMISSIONS);
                                            }
                                        }
                                );

                                mAlertDialog.findViewById(R.id.dialog_button_decline).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mAlertDialog.dismiss();
                                                finish();
                                            }
                                        }
                                );
                                mAlertDialog.setCancelable(false);
                                mAlertDialog.show();
                            } else {
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        REQUEST_CODE_ASK_PERMISSIONS);
                            }
                            return;
                        }
                    }

                    // Runs before the provider check, so it happens even when the demo then stops
                    // at the location-off prompt.
                    AirPlanDatabaseHelper.cleanTrialData(mContext);

                    if(mLocationManager == null) {
                        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    }

                    boolean network_enabled = false;

                    try {
                        // Only the network provider is checked here; GPS alone is not enough for
                        // the demo, unlike step 3.
                        network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch(Exception ex) {}

                    if(network_enabled == true) {
                        Location location = null;
                        try {
                            // A cached fix is used when present, so the demo can start with no
                            // server request.
                            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                        catch(Exception ex) {}

                        if(location != null) {
                            checkLocatoinData(location);
                        }
                        else {
                            // Indeterminate spinner shown while the server request and location
                            // wait run; onPause dismisses it.
                            mProgressDialog = ProgressDialog.show(OOBEActivity.this,
                                    getString(R.string.app_name),
                                    getString(R.string.waiting_location_information),
                                    true);
                            try {

                                // The response body is ignored: success starts the location wait
                                // and failure shows the no-network dialog and closes the activity.
                                AsyncHttpClient asyncHttpClient = AirPlanServer.getServer(mContext);
                                asyncHttpClient.get("https://www.vendor.example/services/tick.php", new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                        try {
                                            // onPause already dropped the wait (and its dialog)
                                            if(mProgressDialog == null) {
                                                return;
                                            }
                                            // The timeout is armed only once the request succeeds,
                                            // so the 20 s counts from then, not from the tap.
                                            mHandler.postDelayed(runnableLocationSearchTimeout, LOCATION_SEARCH_TIMEOUT);
                                            // Asks for network fixes at most every 60 × 1000 ms =
                                            // 60 s or 10 m of movement; the first fix reaches
                                            // mLocationListener.
                                            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 1000, 10, mLocationListener);
                                        } catch (Exception ex) {
                                            Log.e(TAG, ex.toString());
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        // A failed request ends the demo attempt with a dialog
                                        // that closes the activity.
                                        showNoNetworkAndFinish();
                                    }
                                });
                            }
                            catch(Exception ex) {
                                showNoNetworkAndFinish();
                            }
                        }
                    }
                    else {
                        ((TextView) mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.dialog_turnon_location_message_demo);
                        View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
                        buttonAccept.setVisibility(View.VISIBLE);
                        buttonAccept.setSelected(true);
                        buttonAccept.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mAlertDialog.dismiss();
                                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(myIntent);
                                    }
                                }
                        );

                        mAlertDialog.findViewById(R.id.dialog_button_decline).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mAlertDialog.dismiss();
                                        finish();
                                    }
                                }
                        );
                        mAlertDialog.setCancelable(false);
                        mAlertDialog.show();
                    }
                }
            };

    @Override
    public void onBackPressed() {
        // Back steps down one step, e.g. from 4 to 3, which restarts the scan; at step 0 it closes
        // the activity.
        if(mWizardSteps > 0) {
            mWizardSteps--;
            showWizard();
        }
        else {
            finish();
        }
    }

    /**
     * Hides any waiting spinner, then shows a dialog whose only button closes this activity.
     */
    void showNoNetworkAndFinish()
    {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        adb.setCancelable(false);
        adb.setPositiveButton(mContext.getString(R.string.button_close), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        adb.setTitle(mContext.getString(R.string.app_name));
        adb.setMessage(mContext.getString(R.string.preference_device_updrage_no_notwork));

        adb.show();
    }

    /**
     * A denial closes the activity; a grant redraws the current step, which on step 3 repeats the
     * provider checks and starts the scan, and on step 0 redraws the welcome screen.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case REQUEST_CODE_ASK_PERMISSIONS:
                    int permissionCheck = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    } else {
                        showWizard();
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
