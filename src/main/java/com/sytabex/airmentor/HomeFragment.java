/*
 * Drives the home screen. A wheel holds one child for the outdoor site, keyed "Outdoor", and one
 * child per bound Bluetooth sensor, keyed by its MAC address. Below the wheel, a grid shows the
 * readings of the focused child. onResume registers a broadcast receiver, rebuilds the wheel from
 * the "GLOBAL" and "DEVICE_<mac>" shared preferences, and starts asynchronous database queries
 * whose callbacks attach AQXSite and AQXCondition objects to children as tags. Focus changes,
 * update broadcasts and query callbacks all end in refreshInformationData, which picks one of
 * three lazily built grids, fills its cells and then queries averages to draw trend arrows. The
 * mAirPlanView map links keys to children, and the receiver registered in onResume must be
 * unregistered in onPause.
 */
package com.sytabex.airmentor;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper.AsyncQueryCallback;
import com.sytabex.airmentor.service.AirPlanService;
import com.sytabex.airmentor.ui.AirPlanWheelView;
import com.sytabex.airmentor.ui.AirPlanWheelView.AirPlanWheelViewChild;
import com.sytabex.airmentor.ui.AirPlanWheelView.OnItemClickListener;
import com.sytabex.airmentor.ui.AirPlanWheelView.OnItemMultipleClickListener;
import com.sytabex.airmentor.util.GeoService;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXCondition.SensorState;
import com.sytabex.data.provider.AQXSite;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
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

/**
 * Lint is silenced because onCreateView and createInformationData inflate layouts with a null
 * parent and attach the views themselves later.
 */
@SuppressLint("InflateParams")
public class HomeFragment extends Fragment {
    /**
     * Tag used for the debug and error log lines written by the trend query and by checkOOBE.
     */
    private static String TAG = "HomeFragement";
    /**
     * Length of the trend window in seconds. It is subtracted from the current epoch seconds to
     * get the lower bound on meatureDatetime in the trend query. For example, at now = 1,000,000
     * the query averages rows measured after 913,600.
     */
    public static int TREND_PERIOD = 86400;
    /**
     * Limit compared with GeoService's getGeoDistance between the outdoor site and the last stored
     * location. Beyond this limit, the outdoor child is not created and checkOOBE runs instead.
     */
    public static int OUTDOOR_DISTANCE_TRESHOLD = 100000;
    /**
     * The grid definitions are static, so they are shared by every instance of this fragment and
     * built only on the first onCreateView. Each list's order is the cell order, filled row by
     * row, and a null entry makes an empty cell.
     */
    static List<HomeFragment.AirPlanGridData> OUTDOOR_DATA = null;
    /**
     * Six indoor cells, laid out as three columns by two rows in refreshInformationData.
     */
    static List<HomeFragment.AirPlanGridData> INDOOR_DATA = null;
    /**
     * Four cells for devices whose stored SKU is "SKU2", laid out as a two by two grid.
     */
    static List<HomeFragment.AirPlanGridData> INDOOR_DATA_VER2 = null;
    private Drawable backgroundOutdoor;
    private Drawable backgroundSKU1;
    private Drawable backgroundSKU2;
    private View mView;
    private AirPlanWheelView mWheelView;
    /**
     * Keys are "Outdoor" for the outdoor site and the device MAC address for each indoor child.
     * getMacByView and editDeviceName scan this map in reverse to turn a child back into its key.
     */
    private Map<String, AirPlanWheelView.AirPlanWheelViewChild> mAirPlanView = new HashMap<String, AirPlanWheelView.AirPlanWheelViewChild>();
    Drawable mIconIndoor = null;
    Drawable mIconOutdoor = null;
    RelativeLayout mInformationContainer = null;
    GridLayout mLayoutIndoor = null;
    GridLayout mLayoutIndoorVer2 = null;
    GridLayout mLayoutOutdoor = null;
    /**
     * Last focus seen by the item-click listener. It is compared there so the focus-changed
     * broadcast is sent only on a real change, and the recommend button reads the site from it.
     */
    AirPlanWheelView.AirPlanWheelViewChild mCurrentFocus = null;
    ImageView mButtonAddEvent = null;
    private RenameDialog mRenameDialog;
    Toast mToast = null;
    Handler mHandler = null;
    /**
     * Becomes true once loadOutdoorData has found a site row. Until then, a single tap on the
     * outdoor child asks Utils to enable GPS.
     */
    boolean bLoadOutdoor = false;
    private TextView tvFocusName;
    private TextView tvFocusMeatureDatetime;
    private TextView tvFocusDescription;
    private ImageView ivBattery;
    private TextView tvBattery;
    private Context mContext;
    private ViewGroup layoutGeneral;
    private HorizontalScrollView layoutPicDemo;
    private LinearLayout layoutPicDemoInternal;
    private ImageView ivFocusRecommendButton;
    /**
     * Set once the picture-demo images have been loaded into layoutPicDemoInternal, so later
     * picDemo broadcasts do not add the images again and skip the wheel-scroll fallback.
     */
    private boolean picDemo = false;
    /**
     * Fills the static grid definitions on first use and inflates the view only once, caching it
     * in mView. On later calls the cached view is detached from its old parent so the framework
     * can attach it again. It also wires the wheel's click listeners and the recommend and
     * add-event buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The handler runs on the main looper. It is used to attach grids after layout work and to
        // schedule the delayed click and picture-demo runnables.
        mHandler = new Handler(getActivity().getMainLooper());
        mContext = getActivity().getApplicationContext();
        backgroundOutdoor = mContext.getResources().getDrawable(
                R.drawable.home_background_outdoor);
        backgroundSKU1 = mContext.getResources().getDrawable(
                R.drawable.home_background_sensor_sku1);
        backgroundSKU2 = mContext.getResources().getDrawable(
                R.drawable.home_background_sensor_sku2);
        // Because the lists are static, any later fragment instance reuses the lists and label
        // strings built here.
        if (OUTDOOR_DATA == null) {
            OUTDOOR_DATA = new ArrayList<HomeFragment.AirPlanGridData>();
            OUTDOOR_DATA.add(new AirPlanGridData("pm25", getResources()
                    .getString(R.string.aqx_condition_data_pm25), getResources()
                    .getString(R.string.aqx_condition_formatter)));
            OUTDOOR_DATA.add(new AirPlanGridData("no2", getResources()
                    .getString(R.string.aqx_condition_data_no2), getResources()
                    .getString(R.string.aqx_condition_formatter)));
            OUTDOOR_DATA.add(new AirPlanGridData("temperature", getResources()
                    .getString(R.string.aqx_condition_data_temperature),
                    getResources().getString(
                            R.string.aqx_condition_formatter_temperature)));
            OUTDOOR_DATA.add(new AirPlanGridData("pm100", getResources()
                    .getString(R.string.aqx_condition_data_pm100), getResources()
                    .getString(R.string.aqx_condition_formatter)));
            OUTDOOR_DATA.add(new AirPlanGridData("co", getResources().getString(
                    R.string.aqx_condition_data_co), getResources().getString(
                    R.string.aqx_condition_formatter)));
            OUTDOOR_DATA.add(new AirPlanGridData("humidity", getResources()
                    .getString(R.string.aqx_condition_data_humidity),
                    getResources().getString(
                            R.string.aqx_condition_formatter_humidity)));
            OUTDOOR_DATA.add(new AirPlanGridData("o3", getResources().getString(
                    R.string.aqx_condition_data_o3), getResources().getString(
                    R.string.aqx_condition_formatter)));
            OUTDOOR_DATA.add(new AirPlanGridData("so2", getResources().getString(
                    R.string.aqx_condition_data_so2), getResources().getString(
                    R.string.aqx_condition_formatter)));
            // The trailing null makes the ninth cell of the three by three outdoor grid.
            // createInformationData hides its splitter and binds no views to it.
            OUTDOOR_DATA.add(null);
        }
        if (INDOOR_DATA == null) {
            INDOOR_DATA = new ArrayList<HomeFragment.AirPlanGridData>();
            INDOOR_DATA.add(new AirPlanGridData("pm25", getResources()
                    .getString(R.string.aqx_condition_data_pm25), getResources()
                    .getString(R.string.aqx_condition_formatter)));
            INDOOR_DATA.add(new AirPlanGridData("co2", getResources()
                    .getString(R.string.aqx_condition_data_co2), getResources()
                    .getString(R.string.aqx_condition_formatter)));
            INDOOR_DATA.add(new AirPlanGridData("temperature", getResources()
                    .getString(R.string.aqx_condition_data_temperature),
                    getResources().getString(
                            R.string.aqx_condition_formatter_temperature)));
            INDOOR_DATA.add(new AirPlanGridData("pm100", getResources()
                    .getString(R.string.aqx_condition_data_pm100), getResources()
                    .getString(R.string.aqx_condition_formatter)));
            INDOOR_DATA.add(new AirPlanGridData("voc", getResources().getString(
                    R.string.aqx_condition_data_voc), getResources().getString(
                    R.string.aqx_condition_formatter)));
            INDOOR_DATA.add(new AirPlanGridData("humidity", getResources()
                    .getString(R.string.aqx_condition_data_humidity),
                    getResources().getString(
                            R.string.aqx_condition_formatter_humidity)));
        }
        if (INDOOR_DATA_VER2 == null) {
            INDOOR_DATA_VER2 = new ArrayList<HomeFragment.AirPlanGridData>();
            // This grid reuses the "pm100" and "voc" keys under the dust and gas labels, so
            // refreshInformationData reads the PM100 and VOC readings for these cells.
            INDOOR_DATA_VER2.add(new AirPlanGridData("pm100", getResources()
                    .getString(R.string.aqx_condition_data_dust), getResources()
                    .getString(R.string.aqx_condition_formatter)));
            INDOOR_DATA_VER2.add(new AirPlanGridData("temperature", getResources()
                    .getString(R.string.aqx_condition_data_temperature),
                    getResources().getString(
                            R.string.aqx_condition_formatter_temperature)));
            INDOOR_DATA_VER2.add(new AirPlanGridData("voc", getResources().getString(
                    R.string.aqx_condition_data_gas), getResources().getString(
                    R.string.aqx_condition_formatter)));
            INDOOR_DATA_VER2.add(new AirPlanGridData("humidity", getResources()
                    .getString(R.string.aqx_condition_data_humidity),
                    getResources().getString(
                            R.string.aqx_condition_formatter_humidity)));
        }
        // The view and all listeners below are created only when no cached view exists.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_home, null, false);
            mIconIndoor = getResources().getDrawable(R.drawable.planair_icon_indoor);
            mIconOutdoor = getResources().getDrawable(R.drawable.planair_icon_outdoor);
            mWheelView = (AirPlanWheelView) mView
                    .findViewById(R.id.airplan_home_wheel);
            mInformationContainer = (RelativeLayout) mView
                    .findViewById(R.id.home_information_data);
            layoutGeneral = (ViewGroup) mView
                    .findViewById(R.id.layout_general);
            layoutPicDemo = (HorizontalScrollView) mView
                    .findViewById(R.id.layout_pic_demo);
            layoutPicDemoInternal = (LinearLayout) mView
                .findViewById(R.id.layout_pic_demo_internal);
            // The picture-demo pager stays hidden until a picDemo broadcast finds images to show.
            if (layoutPicDemo != null) {
                layoutPicDemo.setVisibility(View.INVISIBLE);
            }
            tvFocusName = (TextView) mView
                    .findViewById(R.id.home_focus_name);
            tvFocusDescription = (TextView) mView
                    .findViewById(R.id.home_focus_description);
            ivFocusRecommendButton = (ImageView) mView
                    .findViewById(R.id.home_focus_button_recommend);
            ivBattery = (ImageView) mView
                    .findViewById(R.id.home_information_image_battery);
            tvBattery = (TextView) mView
                    .findViewById(R.id.home_information_battery);
            tvFocusMeatureDatetime = (TextView) mView
                    .findViewById(R.id.home_information_meature_datetime);
            if (ivFocusRecommendButton != null) {
                ivFocusRecommendButton.setClickable(true);
                ivFocusRecommendButton.setVisibility(View.INVISIBLE);
                // Opens RecommendActivity with the focused site's current condition and the
                // focused child's key. For the outdoor child that key is the string "Outdoor".
                ivFocusRecommendButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCurrentFocus != null) {
                            AQXSite site = (AQXSite) mCurrentFocus.getTag();
                            if (site != null) {
                                // The key is looked up from the wheel's current focus, while the
                                // site comes from mCurrentFocus. The two match once the item-click
                                // listener has run for the current focus.
                                String mac = getMacByView(getCurrentFocus());
                                Intent intent = new Intent(getActivity(),
                                        RecommendActivity.class);
                                intent.putExtra("condition",
                                        site.getCurrentCondition());
                                intent.putExtra("macAddress", mac);
                                getActivity().startActivity(intent);
                            }
                        }
                    }
                });
            }
            if (ivBattery != null) {
                ivBattery.setVisibility(View.GONE);
            }
            if (tvBattery != null) {
                tvBattery.setVisibility(View.GONE);
            }
            // Receives the focused child, which may be null. It updates the name and measurement
            // time, refreshes the grid on every call so new data re-renders, and broadcasts a
            // focus change only when the child differs from mCurrentFocus.
            mWheelView
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(View parent,
                                final AirPlanWheelViewChild focus) {
                            // Callbacks can arrive after the fragment has detached. Continuing
                            // would fail at getActivity().sendBroadcast below.
                            if (getActivity() == null) {
                                return;
                            }
                            if (tvFocusName != null
                                    && tvFocusDescription != null) {
                                // With no focus, the header text is cleared, and
                                // refreshInformationData then empties the grid container.
                                if (focus == null) {
                                    tvFocusName.setText("");
                                    tvFocusDescription.setText("");
                                } else {
                                    tvFocusName.setText(focus.getName());
                                }
                            }
                            if (tvFocusMeatureDatetime != null) {
                               if (focus == null) {
                                   tvFocusMeatureDatetime.setText("");
                               } else {
                                   tvFocusName.setText(focus.getName());
                                   AQXSite site = (AQXSite) focus.getTag();
                                   // The time line is left unchanged when the site has no
                                   // condition yet.
                                   if (site != null
                                           && site.getCurrentCondition() != null) {
                                       String format = mContext.getResources().getString(R.string.air_plan_chart_meature_format);
                                       tvFocusMeatureDatetime.setText(String.format(format, site.getCurrentCondition().getPublishTime()));
                                   }
                               } 
                            }
                            // This runs even when the focus has not changed, so that
                            // triggerFocusListener calls from the update paths redraw the grid.
                            refreshInformationData(focus);
                            if (mCurrentFocus != focus) {
                                mCurrentFocus = focus;
                                // Listeners can tell an outdoor focus from an indoor one by the
                                // "Outdoor" extra. The extra is absent, not false, for indoor
                                // children.
                                Intent intent = new Intent(
                                        "com.sytabex.planair.homefocuas.changed");
                                if (mCurrentFocus == mAirPlanView.get("Outdoor")) {
                                    intent.putExtra("Outdoor", true);
                                }
                                getActivity().sendBroadcast(intent);
                            }
                        }
                    });
            mWheelView
                    .setOnItemMultipleClickListener(new OnItemMultipleClickListener() {
                        @Override
                        public void onDoubleItemClick(View parent,
                                final AirPlanWheelViewChild item, int count) {
                            // A single tap on the outdoor child never reaches the delayed
                            // runnable. Before outdoor data has loaded, it asks Utils to enable
                            // GPS; afterwards it does nothing.
                            if (item == mAirPlanView.get("Outdoor")
                                    && count == 1) {
                                if (!bLoadOutdoor) {
                                    Utils.enableGPS(getActivity());
                                }
                                return;
                            }
                            // Each report cancels the pending run and schedules a new one a second
                            // later, so only the last reported count within that second acts. For
                            // example, a count of 1 followed by 10 within a second runs only the
                            // count-10 branch.
                            mHandler.removeCallbacks(mMutipleItemRunnable);
                            mMutipleItemRunnable.setContent(item, count);
                            mHandler.postDelayed(mMutipleItemRunnable, 1000);
                        }

                        // Long presses are received but not acted on.
                        @Override
                        public void onItemLongPressed(View parent,
                                AirPlanWheelViewChild click) {

                        }
                    });
            mButtonAddEvent = (ImageView) mView
                    .findViewById(R.id.home_button_add_event);
            // Opens EventEditorActivity for the focused child's key. An empty key, meaning the
            // focus is not in mAirPlanView, does nothing. refreshInformationData hides this button
            // for the outdoor and DemoEPA sites.
            mButtonAddEvent.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getCurrentFocus() != null) {
                        String mac = getMacByView(getCurrentFocus());
                        if (mac != null && mac.length() > 0) {
                            Intent intent = new Intent(getActivity(),
                                    EventEditorActivity.class);
                            intent.putExtra("macAddress", mac);
                            getActivity().startActivity(intent);
                        }
                    }
                }
            });
        } else if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }

        // The same view instance is returned on every call once it has been inflated.
        return mView;
    }
    /**
     * Undoes all six registrations made in onResume with a single call, since they share one
     * receiver object.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mBroadcast);
    }
    /**
     * Registers the receiver for six actions and starts the outdoor load. It then reconciles the
     * wheel with the stored bindings in three passes: it picks a bound child, removes unbound
     * children, and adds placeholders for newly bound addresses. Finally it queries the latest
     * reading for each new address.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each call adds one more action to the same receiver object, so onPause removes them all
        // at once.
        getActivity().registerReceiver(mBroadcast,
                new IntentFilter("com.sytabex.planair.device.aqxupdate"));
        getActivity().registerReceiver(mBroadcast,
                new IntentFilter("com.sytabex.planair.location.aqxupdate"));
        getActivity().registerReceiver(mBroadcast,
                new IntentFilter("com.sytabex.planair.device.rename"));
        getActivity().registerReceiver(
                mBroadcast,
                new IntentFilter("com.sytabex.planair.device.connection"));

        getActivity().registerReceiver(
                mBroadcast,
                new IntentFilter("com.sytabex.planair.autoplay"));
        getActivity().registerReceiver(
                mBroadcast,
                new IntentFilter("com.sytabex.planair.picDemo"));
        // Runs asynchronously, so the outdoor child may appear after the indoor reconciliation
        // below has finished.
        loadOutdoorData();
        // Sent after the receiver is registered, so any device aqxupdate broadcast that follows is
        // handled.
        Intent intent = new Intent("com.sytabex.planair.device.regaqxupdate");
        getActivity().sendBroadcast(intent);
        // First pass: finds a child whose device is still bound, to pass to deletChildView. If
        // several are bound, the last one in HashMap iteration order wins, and that order is
        // unspecified.
        Iterator<String> iteratorMAC = mAirPlanView.keySet().iterator();
        AirPlanWheelViewChild currentFocus = null;
        SharedPreferences globalSharedPreferences = mContext
                .getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        Set<String> bleDevices = globalSharedPreferences.getStringSet(
                "BleAddresses", new HashSet<String>());
        while (iteratorMAC.hasNext()) {
            String key = iteratorMAC.next();
            // The outdoor child has no "DEVICE_" preferences and is never removed here.
            if (key.equalsIgnoreCase("Outdoor")) {
                continue;
            }
            SharedPreferences devicePreferrence = mContext.getSharedPreferences(
                    "DEVICE_" + key, Context.MODE_MULTI_PROCESS);
            if (devicePreferrence != null) {
                if (devicePreferrence.getBoolean("bind", false)) {
                    currentFocus = mAirPlanView.get(key);
                }
            }
        }
        // Second pass: removes children whose device is no longer bound. A fresh iterator is taken
        // after each removal, because changing the map during keySet iteration would throw
        // ConcurrentModificationException. The scan then restarts and rechecks keys already kept.
        iteratorMAC = mAirPlanView.keySet().iterator();
        while (iteratorMAC.hasNext()) {
            String key = iteratorMAC.next();
            if (key.equalsIgnoreCase("Outdoor")) {
                continue;
            }
            SharedPreferences devicePreferrence = mContext.getSharedPreferences(
                    "DEVICE_" + key, Context.MODE_MULTI_PROCESS);
            if (devicePreferrence == null
                    || !devicePreferrence.getBoolean("bind", false)) {
                // Passes the bound child found in the first pass, or null if none was found.
                mWheelView.deletChildView(mAirPlanView.get(key), currentFocus);
                mAirPlanView.remove(key);
                iteratorMAC = mAirPlanView.keySet().iterator();
            }
        }
        // Third pass: adds a wheel child for each bound address in "BleAddresses" that is not on
        // the wheel yet. The first one added is remembered as a possible new focus.
        AirPlanWheelViewChild tempFocus = null;
        List<String> indoor = new ArrayList<String>();
        Iterator<String> iterator = bleDevices.iterator();
        while (iterator.hasNext()) {
            String newMac = iterator.next();
            SharedPreferences devicePreferrence = mContext.getSharedPreferences(
                    "DEVICE_" + newMac, Context.MODE_MULTI_PROCESS);
            if (devicePreferrence != null
                    && devicePreferrence.getBoolean("bind", false)) {
                if (!mAirPlanView.containsKey(newMac)) {
                    indoor.add(newMac);
                    AQXSite site = new AQXSite();
                    site.setAddress(newMac);
                    final AirPlanWheelViewChild child = mWheelView
                            .createChildView(newMac);
                    child.setTag(site);
                    child.setDescription("IAQ");
                    // Float.MIN_VALUE, the smallest positive float, marks "no reading yet" until
                    // refreshIndoorData sets the PSI.
                    child.setValue(Float.MIN_VALUE);
                    child.setIcon(mIconIndoor);
                    // Uses the stored display name, falling back to the MAC address when none has
                    // been saved.
                    child.setName(devicePreferrence.getString("name", newMac));
                    child.setStrindID(newMac);
                    mAirPlanView.put(newMac, child);
                    if (tempFocus == null) {
                        tempFocus = child;
                    }
                }
            }
        }
        // Focus moves to the first new device only when the outdoor child currently has it. An
        // existing indoor focus is kept.
        if (tempFocus != null) {
            AirPlanWheelViewChild focus = mWheelView.getCurrentFocus();
            if (mAirPlanView.containsKey("Outdoor")
                    && mAirPlanView.get("Outdoor") == focus) {
                mWheelView.setCurrentFocus(tempFocus);
            }
        }
        // Only the newly added addresses are queried. Children already on the wheel keep their
        // tagged data and are updated by aqxupdate broadcasts.
        refreshIndoorData(indoor);
    }


    /**
     * Builds a grid with columnCount columns, one fixed-size cell per list entry, inflated from
     * resource. Its tag is a map from key to AirPlanGridData, whose view fields now point at this
     * grid's cells. Those entries come from the shared static lists, so the last grid built from a
     * list owns that list's entries.
     */
    private GridLayout createInformationData(int layoutId,
            List<AirPlanGridData> dataList, int width, int heigh, int resource, int columnCount) {
        GridLayout layout = (GridLayout) LayoutInflater.from(mContext).inflate(
                R.layout.fragment_home_information_data, null, false);
        layout.setColumnCount(columnCount);
        int length = dataList.size();
        Map<String, AirPlanGridData> mapData = new HashMap<String, AirPlanGridData>();
        for (int i = 0; i < length; i++) {
            AirPlanGridData data = dataList.get(i);

            RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(
                    mContext).inflate(resource, null, false);
            @SuppressLint("DefaultLocale")
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = width;
            params.height = heigh;
            layout.addView(itemLayout, params);
            // the last column and empty cells hide their splitter
            if (i % columnCount == columnCount - 1 || data == null) {
                // With three columns, indices 2, 5 and 8 are last-column cells. In OUTDOOR_DATA,
                // index 8 is also the null entry.
                View spliter = itemLayout
                        .findViewById(R.id.data_item_spliter);
                spliter.setVisibility(View.INVISIBLE);
            }
            if (data != null) {
                TextView name = (TextView) itemLayout
                        .findViewById(R.id.data_item_name);
                name.setText(data.name);
                data.tvValue = (TextView) itemLayout
                        .findViewById(R.id.data_item_value);
                data.ivTrend = (ImageView) itemLayout
                        .findViewById(R.id.data_item_trend);
                data.tvStatus = (TextView) itemLayout
                        .findViewById(R.id.home_item_status);
                // The map is keyed by data.key, so two entries with the same key would leave only
                // the later one reachable. The shown lists have no duplicates.
                mapData.put(data.key, data);
            }
        }
        // refreshInformationData and the trend callback find cells only through this tag map. Map
        // order does not matter because each entry carries its own views.
        layout.setTag(mapData);

        return layout;
    }
    /**
     * One grid cell. key matches both the grid branches in refreshInformationData and the column
     * aliases of the trend query. name is the label, and valueFomater is a format string applied
     * to the float reading. The three view fields are bound by createInformationData.
     */
    public class AirPlanGridData {
        AirPlanGridData(String key, String name, String valueFomater) {
            this.key = key;
            this.name = name;
            this.valueFomater = valueFomater;
        }

        /**
         * Null until createInformationData binds this entry to a cell.
         */
        protected TextView tvValue;
        protected TextView tvStatus;
        protected ImageView ivTrend;
        protected String key;
        protected String name;
        protected String valueFomater;
    }
    /**
     * Renders the focused child. It picks the outdoor, indoor or SKU2 grid, sets the background,
     * battery and status header, and colours everything by connection state. With a condition, it
     * fills the cells, attaches the grid on the main thread and queries averages for trend arrows;
     * with a site but no condition, it shows a spinner instead.
     */
    private void refreshInformationData(AirPlanWheelViewChild item) {
        // The recommend button starts hidden on each refresh and is shown again only when the
        // condition asks for it.
        if (ivFocusRecommendButton != null) {
            ivFocusRecommendButton.setVisibility(View.INVISIBLE);
        }
        // A detached fragment has no activity for the preference and resource lookups below, so
        // the container is just emptied.
        if (getActivity() == null) {
            mInformationContainer.removeAllViews();
            return;
        }
        if (item == null) {
            mInformationContainer.removeAllViews();
            return;
        }
        // Cell sizes are derived from the container's size, so a container that has not been laid
        // out yet, with zero width or height, cannot build a grid.
        if (mInformationContainer == null
                || mInformationContainer.getWidth() == 0
                || mInformationContainer.getHeight() == 0) {
            mInformationContainer.removeAllViews();
            return;
        }
        if (ivBattery != null) {
            ivBattery.setVisibility(View.GONE);
        }
        if (tvBattery != null) {
            tvBattery.setVisibility(View.GONE);
        }
        // Stays true on the outdoor path, so the outdoor child is always drawn enabled. On the
        // indoor path it follows the Bluetooth state.
        boolean bConnected = true;
        boolean sku2 = false;
        GridLayout layoutSelect = null;
        AQXSite site = (AQXSite) item.getTag();
        boolean demoEPA = false;
        if (site != null && site.getType() != null) {
            if (site.getType().equalsIgnoreCase("DemoEPA")) {
                demoEPA = true;
            }
        }
        // A DemoEPA site uses the indoor path even when it sits on the outdoor child.
        if (item == mAirPlanView.get("Outdoor") && !demoEPA) {
            mView.setBackground(backgroundOutdoor);
            if (mLayoutOutdoor == null && mInformationContainer != null) {
                int width = mInformationContainer.getWidth();
                int height = mInformationContainer.getHeight();
                // Integer division runs first, so Math.round only widens the int. For example, a
                // 900×600 container gives 300×200 cells in a three by three grid.
                mLayoutOutdoor = createInformationData(
                        R.layout.fragment_home_information_data, OUTDOOR_DATA,
                        Math.round(width / 3), Math.round(height / 3),

                        R.layout.fragment_home_information_date_item, 3);
            }
            layoutSelect = mLayoutOutdoor;
            // Outdoor sites have no device to attach events to, so the add-event button is hidden.
            mButtonAddEvent.setVisibility(View.GONE);
            if (site != null && tvFocusDescription != null) {
                if (site.getCurrentCondition() != null) {
                    tvFocusDescription.setText(site.getCurrentCondition()
                            .getStatus());
                }
            }
        } else {
            mView.setBackground(backgroundSKU1);
            mButtonAddEvent.setVisibility(View.VISIBLE);
            // Only an adapter state of STATE_CONNECTED counts as connected. Any other value greys
            // out the child and its values below.
            bConnected = Utils.getBluetoothDeviceState(mContext,
                    item.getStrindID()) == BluetoothAdapter.STATE_CONNECTED;
            // A DemoEPA site is treated as connected but still has no add-event button.
            if (demoEPA) {
                bConnected = true;
                mButtonAddEvent.setVisibility(View.GONE);
            }
            if (mLayoutIndoor == null && mInformationContainer != null) {
                int width = mInformationContainer.getWidth();
                int height = mInformationContainer.getHeight();
                // Two rows instead of three. For example, a 900×600 container gives 300×300 small
                // cells.
                mLayoutIndoor = createInformationData(
                        R.layout.fragment_home_information_data, INDOOR_DATA,
                        Math.round(width / 3), Math.round(height / 2),
                        R.layout.fragment_home_information_date_item_small, 3);
            }
            layoutSelect = mLayoutIndoor;
            SharedPreferences devicePreferrence = getActivity()
                    .getSharedPreferences("DEVICE_" + item.getStrindID(),
                            Context.MODE_MULTI_PROCESS);
            // Devices with no stored SKU default to "SKU1" and keep the six-cell grid.
            String SKU = devicePreferrence.getString("SKU", "SKU1");
            if (SKU.equalsIgnoreCase("SKU2")) {
                if (mLayoutIndoorVer2 == null && mInformationContainer != null) {
                    int width = mInformationContainer.getWidth();
                    int height = mInformationContainer.getHeight();
                    // Two by two large cells. For example, a 900×600 container gives 450×300
                    // cells.
                    mLayoutIndoorVer2 = createInformationData(
                            R.layout.fragment_home_information_data,
                            INDOOR_DATA_VER2, Math.round(width / 2),
                            Math.round(height / 2),
                            R.layout.fragment_home_information_date_item_large,
                            2);
                }
                layoutSelect = mLayoutIndoorVer2;
                mView.setBackground(backgroundSKU2);
                sku2 = true;
            }
            if (site != null) {
                AQXCondition condition = site.getCurrentCondition();
                // With no condition the header is cleared here, and the later grid branch replaces
                // the container with a spinner.
                if (condition == null) {
                    if (tvFocusDescription != null) {
                        tvFocusDescription.setText("");
                    }
                    if (mInformationContainer != null) {
                        mInformationContainer.removeAllViews();
                    }
                    if (tvFocusMeatureDatetime != null) {
                        tvFocusMeatureDatetime.setText("");
                    }
                } else {
                  // Assumes the map iterates keys in ascending order. Each entry whose key is not
                  // above the PSI overwrites the status, and the first key above the PSI stops the
                  // scan. For example, keys 0, 50 and 100 with a PSI of 75 leave the text of key
                  // 50.
                  Map<Integer, String> AQIRecommend = Utils.getAQIRecommend(mContext);
                  if (AQIRecommend.size() > 0) {
                      Iterator<java.util.Map.Entry<Integer, String>> iterator = AQIRecommend.entrySet().iterator();
                      while (iterator.hasNext()) {
                          Entry<Integer, String> entry = iterator.next();
                          if (entry.getKey() > condition.getPSI()) {
                              break;
                          }
                          condition.setStatus(entry.getValue());
                      }
                  }
                  // Uses the same ascending scan, so the last key not above the PSI decides
                  // whether the recommend button is offered. A positive value means show it.
                  Map<Integer, Integer> AQIRecommendDialog = Utils.getAQIRecommendDialog(mContext);
                  if (AQIRecommendDialog.size() > 0) {
                      Iterator<java.util.Map.Entry<Integer, Integer>> iterator = AQIRecommendDialog.entrySet().iterator();
                      while (iterator.hasNext()) {
                          Entry<Integer, Integer> entry = iterator.next();
                          if (entry.getKey() > condition.getPSI()) {
                              break;
                          }
                          if (entry.getValue() > 0) {
                              condition.setShowRecommend(true);
                          } else {
                              condition.setShowRecommend(false);
                          }
                      }
                  }
                    if (ivFocusRecommendButton != null) {
                        if (site.getCurrentCondition().isShowRecommend()) {
                            ivFocusRecommendButton.setVisibility(View.VISIBLE);
                            Utils.getAirConditionString(mContext, condition, sku2);
                        }
                    }
                    // On the indoor path the condition's status replaces whatever text was there
                    // before, including text set for another child.
                    tvFocusDescription.setText(site.getCurrentCondition()
                            .getStatus());
                    // Battery information is shown only for a connected real device, never for
                    // DemoEPA.
                    if (bConnected && !demoEPA) {
                        if (ivBattery != null) {
                            // The battery icons are loaded lazily the first time they are needed.
                            if (Utils.BatteryIcons == null) {
                                Utils.loadResource(getActivity());
                            }
                            if (Utils.BatteryIcons != null) {
                                ivBattery.setVisibility(View.VISIBLE);
                                int batteryLevel = Math.round(condition.getBatteryLevel());
                                ivBattery.setImageDrawable(Utils.getBatteryIcon(
                                        getActivity(), batteryLevel));
                                ivBattery.setBackground(null);
                                // The no-power icon is used when the device is off DC mode, its
                                // VOC sensor reports OFF and the battery reads 0. On DC mode below
                                // 100, a DC background is drawn behind the level icon.
                                if (condition.getModeDC() != 1 &&
                                        condition.getSensorVOC() == SensorState.PLANAIR_SENSOR_OFF
                                .getValue()
                        && condition.getBatteryLevel() == 0) {
                                    ivBattery.setImageResource(R.drawable.battery_no_power);
                                } else if (condition.getModeDC() == 1 && batteryLevel < 100) {
                                    ivBattery.setBackgroundResource(R.drawable.battary_dc);
                                }
                                // The numeric percentage appears only in debug builds, as flagged
                                // by Utils.applicationDebug.
                                if (tvBattery != null && Utils.applicationDebug) {
                                    tvBattery.setVisibility(View.VISIBLE);
                                    tvBattery.setText(String.format("%d %%", Math.round(batteryLevel)));
                                }
                            }
                        }
                    }
                }
            }
        }
        // White is only a fallback used when no activity resources are available.
        int color = Color.parseColor("#FFFFFF");
        if (getActivity() != null && getActivity().getResources() != null) {
            color = getActivity().getResources().getColor(
                    R.color.airplan_home_label);
        }
        // The child's enabled flag mirrors the connection, and it is redrawn only when the flag
        // actually changes.
        if (bConnected) {
            if (!item.isEnabled()) {
                item.setEnabled(true);
                item.invalidate();
            }
        } else {
            if (item.isEnabled()) {
                item.setEnabled(false);
                item.invalidate();
            }
            if (getActivity() != null && getActivity().getResources() != null) {
                color = getActivity().getResources().getColor(
                        R.color.airplan_home_label_disable);
            }
        }
        if (tvFocusDescription != null) {
            tvFocusDescription.setTextColor(color);
        }
        if (tvFocusName != null) {
            tvFocusName.setTextColor(color);
        }
        // Cells are filled only for the chosen grid. A site without a tag clears the container.
        if (layoutSelect != null && item != null) {
            if (site == null) {
                mInformationContainer.removeAllViews();
            } else {
                AQXCondition condition = site.getCurrentCondition();
                if (condition != null) {
                    Map<String, AirPlanGridData> mapData = (Map<String, AirPlanGridData>) layoutSelect
                            .getTag();
                    Iterator<Entry<String, AirPlanGridData>> iterator = mapData
                            .entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<String, AirPlanGridData> entry = iterator
                                .next();
                        AirPlanGridData data = entry.getValue();
                        // Null entries never reach here, but entries not yet bound to views would
                        // have a null tvValue and are skipped.
                        if (data.tvValue != null) {
                            String key = entry.getKey();
                            // Keys without a matching branch keep Float.MIN_VALUE, which the
                            // default "%.0f" format prints as "0".
                            float value = Float.MIN_VALUE;
                            String UIvalue = null;
                            String strStatus = null;
                            // Keys without a sensor state (no2, co, o3, so2) keep READY, so they
                            // never show the not-ready text.
                            byte state = SensorState.PLANAIR_SENSOR_READY
                                    .getValue();
                            if (key.equalsIgnoreCase("pm25")) {
                                value = condition.getPM25();
                                state = condition.getSensorPM25();
                                // Very small and very large readings are shown as bounds. For
                                // example, 0.4 shows "<1" and 612 shows ">500". Values in between
                                // are formatted below.
                                if (value < 1) {
                                    UIvalue = "<1";
                                } else if (value >= 500) {
                                    UIvalue = ">500";
                                }
                                strStatus = Utils.getPM25Status(mContext,condition);
                            } else if (key.equalsIgnoreCase("no2")) {
                                value = condition.getNO2();
                            } else if (key.equalsIgnoreCase("temperature")) {
                                value = condition.getTemperature();
                                state = condition.getSensorTemperature();
                                strStatus = Utils.getTemperatureStatus(mContext,condition);
                                // Temperature text comes from the condition's own formatter, so
                                // the cell's valueFomater is bypassed.
                                UIvalue = condition
                                        .getFormattedTemperature(mContext, true);
                            } else if (key.equalsIgnoreCase("pm100")) {
                                value = condition.getPM100();
                                if (value < 1) {
                                    UIvalue = "<1";
                                } else if (value >= 1000) {
                                    UIvalue = ">1000";
                                }
                                state = condition.getSensorPM100();
                                strStatus = Utils.getPM100Status(mContext, condition);
                            } else if (key.equalsIgnoreCase("co")) {
                                value = condition.getCO();
                            } else if (key.equalsIgnoreCase("humidity")) {
                                value = condition.getHumidity();
                                strStatus = Utils.getHumidityStatus(mContext, condition);
                                state = condition.getSensorHumidity();
                            } else if (key.equalsIgnoreCase("o3")) {
                                value = condition.getO3();
                            } else if (key.equalsIgnoreCase("so2")) {
                                value = condition.getSO2();
                            } else if (key.equalsIgnoreCase("co2")) {
                                value = condition.getCO2();
                                state = condition.getSensorCO2();
                                strStatus = Utils.getCO2Status(mContext, condition);
                            } else if (key.equalsIgnoreCase("voc")) {
                                value = condition.getVOC();
                                state = condition.getSensorVOC();
                                strStatus = Utils.getVOCStatus(mContext, condition);
                                // In the SKU2 grid, the gas cell shows the average-gas status
                                // instead of the VOC status.
                                if (sku2) {
                                    strStatus = Utils.getGasAvgStatus(mContext, condition);
                                }
                            } else if (key.equalsIgnoreCase("battery")) {
                                value = condition.getBatteryLevel();
                            }
                            // "%.0f" turns 35.6 into "36". It is replaced by the cell's own format
                            // string whenever one is defined.
                            if (UIvalue == null) {
                                UIvalue = String.format("%.0f", value);
                                if (data.valueFomater != null) {
                                    UIvalue = String.format(data.valueFomater,
                                            value);
                                }
                            }
                            data.tvValue.setText(UIvalue);
                            if (data.tvStatus != null) {
                                // Status text stays hidden unless a non-empty status was produced
                                // for this key.
                                data.tvStatus.setVisibility(View.INVISIBLE);
                                if (strStatus != null && strStatus.length() > 0) {
                                    data.tvStatus.setVisibility(View.VISIBLE);
                                    data.tvStatus.setText(strStatus);
                                }
                            }
                            if (getActivity() != null
                                    && getActivity().getResources() != null) {
                                Resources resources = getActivity()
                                        .getResources();
                                // When connected, any sensor state other than READY or OFF
                                // replaces the value with the not-ready text and colour and hides
                                // the status. When disconnected, values are only greyed out.
                                if (bConnected) {
                                    if (state != SensorState.PLANAIR_SENSOR_READY
                                            .getValue()
                                            && (state != SensorState.PLANAIR_SENSOR_OFF
                                                    .getValue()
                                            )) {
                                        data.tvValue
                                                .setText(resources
                                                        .getString(R.string.airplan_sensor_data_not_ready));
                                        data.tvValue
                                                .setTextColor(resources
                                                        .getColor(R.color.airplan_sensor_data_not_ready));
                                        if (data.tvStatus != null) {
                                            data.tvStatus
                                                    .setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        data.tvValue.setTextColor(resources
                                                .getColor(R.color.airplan_home_label));
                                    }
                                } else {
                                    data.tvValue.setTextColor(resources
                                            .getColor(R.color.airplan_home_label_disable));
                                }
                            }
                        }
                    }

                    // The same GridLayout instance is reused across refreshes, and a View can have
                    // only one parent. The posted code therefore first detaches it from any
                    // previous parent, then makes it the container's only child on the main
                    // thread.
                    final GridLayout finalGridLayout = layoutSelect;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finalGridLayout.getParent() != null) {
                                ((ViewGroup) finalGridLayout.getParent())
                                        .removeView(finalGridLayout);
                            }
                            mInformationContainer.removeAllViews();
                            mInformationContainer.addView(finalGridLayout);
                        }
                    });

                    // averages over the trend period, compared with the current values
                    List<String> arrayList = new ArrayList<String>();
                    // Each alias matches a grid key, so the callback can read an average by the
                    // same key it uses for the cell.
                    arrayList.add("AVG(pm25) AS pm25");
                    arrayList.add("AVG(no2) AS no2");
                    arrayList.add("AVG(temperature) AS temperature");
                    arrayList.add("AVG(pm100) AS pm100");
                    arrayList.add("AVG(co) AS co");
                    arrayList.add("AVG(humidity) AS humidity");
                    arrayList.add("AVG(o3) AS o3");
                    arrayList.add("AVG(so2) AS so2");
                    arrayList.add("AVG(co2) AS co2");
                    arrayList.add("AVG(voc) AS voc");
                    List<String> args = new ArrayList<String>();
                    // Outdoor rows are matched by site id and indoor rows by the child's key,
                    // which is its MAC address.
                    String strField = "aqxSite_id=?";
                    if (item == mAirPlanView.get("Outdoor")) {
                        args.add(String.valueOf(site.getId()));
                    } else {
                        strField = "macAddress=?";
                        args.add(getMacByView(item));
                    }
                    // The bound is in seconds, matching the epoch-seconds arithmetic on the next
                    // lines.
                    strField += " AND meatureDatetime > ?";
                    Calendar calendar = Calendar.getInstance();
                    args.add(String.valueOf(calendar.getTimeInMillis() / 1000
                            - TREND_PERIOD));
                    // The callback compares the condition captured here with the first returned
                    // row. finalGridLayout is the grid filled above, even if focus has moved on
                    // before the result arrives.
                    AirPlanDatabaseHelper.asyncQuery(getActivity(),
                            "tblAQX",
                            arrayList.toArray(new String[arrayList.size()]),
                            strField,
                            args.toArray(new String[args.size()]),
                            null, null, "meatureDatetime DESC", null,
                            new AsyncQueryCallback() {
                                public void success(JSONArray array) {
                                    if (array != null) {
                                        int length = array.length();
                                        try {
                                            // Only the first row is used, and an empty result
                                            // leaves the existing arrows unchanged.
                                            if (length > 0) {
                                                JSONObject object = array
                                                        .getJSONObject(0);
                                                Map<String, AirPlanGridData> mapData = (Map<String, AirPlanGridData>) finalGridLayout
                                                        .getTag();
                                                Iterator<Entry<String, AirPlanGridData>> iterator = mapData
                                                        .entrySet().iterator();
                                                while (iterator.hasNext()) {
                                                    Entry<String, AirPlanGridData> entry = iterator
                                                            .next();
                                                    AirPlanGridData data = entry
                                                            .getValue();
                                                    if (data.tvValue != null) {
                                                        String key = entry
                                                                .getKey();
                                                        Drawable Draw = null;
                                                        if (key.equalsIgnoreCase("pm25")) {
                                                            // Only pm25 checks that its column is present. For
                                                            // the other keys, getTrendDrawable returns null on a
                                                            // missing value, and a null drawable leaves the
                                                            // cell's previous arrow in place.
                                                            if (object.has("pm25")) {
                                                                Draw = getTrendDrawable(
                                                                        key, object,
                                                                        condition.getPM25());
                                                            }
                                                        } else if (key.equalsIgnoreCase("no2")) {
                                                            Draw = getTrendDrawable(
                                                                    key, object,
                                                                    condition.getNO2());
                                                        } else if (key.equalsIgnoreCase("temperature")) {
                                                            Draw = getTrendDrawable(
                                                                    key, object,
                                                                    condition.getTemperature());
                                                        } else if (key.equalsIgnoreCase("pm100")) {
                                                            Draw = getTrendDrawable(
                                                                    key, object,
                                                                    condition.getPM100());
                                                        } else if (key.equalsIgnoreCase("co")) {
                                                            Draw = getTrendDrawable(
                                                                    key, object,
                                                                    condition.getCO());
                                                        } else if (key.equalsIgnoreCase("humidity")) {
                                                            Draw = getTrendDrawable(
                                                                    key, object,
                                                                    condition.getHumidity());
                                                        } else if (key.equalsIgnoreCase("o3")) {
                                                            Draw = getTrendDrawable(
                                                                    key, object,
                                                                    condition.getO3());
                                                        } else if (key.equalsIgnoreCase("so2")) {
                                                            Draw = getTrendDrawable(
                                                                    key, object,
                                                                    condition.getSO2());
                                                        } else if (key.equalsIgnoreCase("co2")) {
                                                            Draw = getTrendDrawable(
                                                                    key, object,
                                                                    condition.getCO2());
                                                        } else if (key.equalsIgnoreCase("voc")) {
                                                            Draw = getTrendDrawable(
                                                                    key, object,
                                                                    condition.getVOC());
                                                        }
                                                        if (Draw != null) {
                                                            data.ivTrend.setImageDrawable(Draw);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }
                                }

                                // A failed trend query only logs, so the values stay visible
                                // without updated arrows.
                                public void failure() {
                                    Log.d(TAG, "get trend failed");
                                }
                            });
                    // The spinner below is reached only when the site exists but has no condition.
                    return;
                }
                // Shown while an indoor child is waiting for its first reading. It is a 60dp
                // progress bar centred in the container.
                mInformationContainer.removeAllViews();
                ProgressBar bar = new ProgressBar(mContext);
                int size = Math.round(
                        Utils.convertDpToPixel(60, mContext));
                RelativeLayout.LayoutParams pmparams = new RelativeLayout.LayoutParams(
                        size, size);
                pmparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mInformationContainer.addView(bar, pmparams);
            }
        }
    }

    
    /**
     * Compares the current reading with the average stored under key. Above it shows the up arrow,
     * below it the down arrow, and equal shows the flat one. For example, 40 against 35.2 gives
     * up. A missing or non-numeric average makes getDouble throw, and the catch returns null.
     */
    protected Drawable getTrendDrawable(String key, JSONObject object, float custom) {
        Drawable Draw = null;
        try {
            Double average = object.getDouble(key);
            if (custom > average) {
                Draw = getActivity().getResources().getDrawable(
                        R.drawable.home_trend_up);
            } else if (custom < average) {
                Draw = getActivity().getResources().getDrawable(
                        R.drawable.home_trend_down);
            } else {
                Draw = getActivity().getResources().getDrawable(
                        R.drawable.home_trend_no);
            }
        } catch (Exception e) {}
        return Draw;
    }
    /**
     * Runs one query per address for its newest row, using limit "0,1": offset 0, one row, with
     * _id breaking ties on equal times. The callback tags the child with that condition, sets its
     * name and PSI, toggles the warning animation, and refreshes the grid if the child has focus.
     */
    private void refreshIndoorData(List<String> indoor) {
        int length = indoor.size();
        for (int i = 0; i < length; i++) {
            String mac = indoor.get(i);
            List<String> arg = new ArrayList<String>();
            arg.add(mac);
            AirPlanDatabaseHelper.asyncQuery(getActivity(),
                    "tblAQX", null, "macAddress=?",
                    arg.toArray(new String[arg.size()]),
                    null, null, "meatureDatetime DESC,_id DESC",
                    "0,1",
                    new AsyncQueryCallback() {
                        public void success(JSONArray array) {
                            // The result may arrive after the fragment has detached, when no
                            // preferences are reachable.
                            if (getActivity() == null) {
                                return;
                            }
                            if (array != null) {
                                int length = array.length();
                                if (length > 0) {
                                    try {
                                        JSONObject object = array.getJSONObject(0);
                                        AQXCondition condition = new AQXCondition();
                                        AirPlanDatabaseHelper.toObject(object, condition);
                                        String macAddress = object.getString("macAddress");
                                        // prefer the service's cached condition when it is newer
                                        if (AirPlanService.MAC_AQX_CONDITION != null) {
                                            if (AirPlanService.MAC_AQX_CONDITION
                                                    .containsKey(macAddress)) {
                                                AQXCondition cacheCondition = AirPlanService.MAC_AQX_CONDITION
                                                        .get(macAddress);
                                                // The newer condition wins. For example, a cached
                                                // tick of 2000 against 1500 from the database uses
                                                // the cache; equal ticks keep the database row.
                                                if (cacheCondition.getPublishTimeTick() > condition.getPublishTimeTick()) {
                                                    condition = cacheCondition;
                                                }
                                            }
                                        }
                                        AirPlanWheelViewChild child;
                                        AQXSite site;
                                        // If the child has disappeared from the map by the time
                                        // the result arrives, a fresh placeholder child is created
                                        // for it.
                                        if (mAirPlanView.containsKey(macAddress)) {
                                            child = mAirPlanView.get(macAddress);
                                            site = (AQXSite) child.getTag();
                                        } else {
                                            site = new AQXSite();
                                            site.setAddress(macAddress);
                                            child = mWheelView.createChildView(macAddress);
                                            child.setTag(site);
                                            child.setDescription("IAQ");
                                            child.setValue(Float.MIN_VALUE);
                                            child.setIcon(mIconIndoor);
                                            mAirPlanView.put(macAddress, child);
                                        }
                                        // The MAC address is the default name. A non-empty stored
                                        // name overrides it; otherwise the MAC address is saved as
                                        // the stored name.
                                        site.setName(macAddress);
                                        site.setCurrentCondition(condition);
                                        SharedPreferences devicePreferrence = getActivity()
                                                .getSharedPreferences(
                                                        "DEVICE_"
                                                                + macAddress,
                                                        Context.MODE_MULTI_PROCESS);
                                        String rename = devicePreferrence
                                                .getString("name", "");
                                        child.setName(site.getName());
                                        if (rename == null
                                                || rename.length() <= 0) {
                                            SharedPreferences.Editor editor = devicePreferrence
                                                    .edit();
                                            editor.putString("name",
                                                    site.getName());
                                            editor.apply();
                                        } else {
                                            child.setName(rename);
                                        }
                                        if (site.getCurrentCondition() != null) {
                                            child.setValue(site
                                                    .getCurrentCondition()
                                                    .getPSI());
                                        }
                                        // The warning animation is on when any of the six sensors
                                        // reports WARNING_UP. It is switched only when that
                                        // differs from the child's current animation state.
                                        boolean updateState = false;
                                        if (condition.getSensorCO2() == SensorState.PLANAIR_WARNING_UP
                                                .getValue()) {
                                            updateState = true;
                                        }
                                        if (condition.getSensorPM25() == SensorState.PLANAIR_WARNING_UP
                                                .getValue()) {
                                            updateState = true;
                                        }
                                        if (condition.getSensorPM100() == SensorState.PLANAIR_WARNING_UP
                                                .getValue()) {
                                            updateState = true;
                                        }
                                        if (condition.getSensorTemperature() == SensorState.PLANAIR_WARNING_UP
                                                .getValue()) {
                                            updateState = true;
                                        }
                                        if (condition.getSensorHumidity() == SensorState.PLANAIR_WARNING_UP
                                                .getValue()) {
                                            updateState = true;
                                        }
                                        if (condition.getSensorVOC() == SensorState.PLANAIR_WARNING_UP
                                                .getValue()) {
                                            updateState = true;
                                        }
                                        if (updateState != child
                                                .getEnableAnimation()) {
                                            child.animation(updateState);
                                        }
                                        // Re-runs the item-click listener so that a focused
                                        // child's new data reaches the grid.
                                        if (mWheelView.getCurrentFocus() == child) {
                                            mWheelView.triggerFocusListener();
                                        }
                                    } catch (JSONException e) {}
                                }
                            }
                        }

                        public void failure() {
                        }
                    });
        }
    }

    /**
     * Works in two stages. It first loads the newest reading whose aqxSite_id is not -1, then that
     * reading's site row from tblAQXSite. It creates the outdoor child at index 0 once, subject to
     * a distance check, and afterwards only updates its name, PSI and tag. No reading, or a failed
     * first query, leads to checkOOBE.
     */
    private void loadOutdoorData() {
        SharedPreferences globalSharedPreferences = getActivity().getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        // The demo flag is read at call time and is used in the nested callback to skip the
        // distance check.
        boolean demo = globalSharedPreferences.getBoolean("demo", false);
        List<String> arg = new ArrayList<String>();
        arg.add("-1");
        AirPlanDatabaseHelper
                .asyncQuery(getActivity(),
                        "tblAQX", null,
                        "aqxSite_id<>?",
                        arg.toArray(new String[arg.size()]),
                        null, null,
                        "meatureDatetime DESC,_id DESC", "0,1",
                        new AsyncQueryCallback() {
                            @Override
                            public void success(JSONArray array) {
                                if (getActivity() == null) {
                                    return;
                                }
                                if (array != null && array.length() > 0) {
                                    try {
                                        JSONObject jsonObject = array
                                                .getJSONObject(0);
                                        final AQXCondition condition = new AQXCondition();
                                        AirPlanDatabaseHelper.toObject(
                                                jsonObject, condition);
                                        List<String> arg = new ArrayList<String>();
                                        arg.add(String.valueOf(condition
                                                .getAqxSiteId()));
                                        AirPlanDatabaseHelper
                                                .asyncQuery(
                                                        getActivity(),
                                                        "tblAQXSite",
                                                        null,
                                                        "_id=?",
                                                        arg.toArray(new String[arg
                                                                .size()]),
                                                        null,
                                                        null,
                                                        null,
                                                        "0,1",
                                                        new AsyncQueryCallback() {
                                                            @Override
                                                            public void success(
                                                                    JSONArray array) {
                                                                if (getActivity() == null) {
                                                                    return;
                                                                }
                                                                if (array != null
                                                                        && array.length() > 0) {
                                                                    // Set as soon as a site row exists, even when the
                                                                    // distance check below then declines to show it.
                                                                    bLoadOutdoor = true;
                                                                    try {
                                                                        JSONObject jsonObject = array
                                                                                .getJSONObject(0);
                                                                        AQXSite site = new AQXSite();
                                                                        AirPlanDatabaseHelper
                                                                                .toObject(
                                                                                        jsonObject,
                                                                                        site);
                                                                        site.setCurrentCondition(condition);
                                                                        AirPlanWheelViewChild child = mAirPlanView
                                                                                .get("Outdoor");
                                                                        boolean demoEPA = false;
                                                                        if (site.getType() != null) {
                                                                            if (site.getType().equalsIgnoreCase("DemoEPA")) {
                                                                                demoEPA = true;
                                                                            }
                                                                        }
                                                                        // The outdoor child is created only once; later
                                                                        // loads update the existing child.
                                                                        if (child == null) {
                                                                            // a site too far from the last known location is not shown
                                                                            if (!demo) {
                                                                                GeoService.GeoPoint point1 = new GeoService.GeoPoint(
                                                                                        site.getLatitude(),
                                                                                        site.getLongitude());
                                                                                SharedPreferences globalSharedPreferences = mContext
                                                                                        .getSharedPreferences(
                                                                                                "GLOBAL",
                                                                                                Context.MODE_MULTI_PROCESS);
                                                                                GeoService.GeoPoint point2 = new GeoService.GeoPoint(
                                                                                        globalSharedPreferences
                                                                                                .getFloat("latitude",
                                                                                                        0),
                                                                                        globalSharedPreferences
                                                                                                .getFloat("longitude",
                                                                                                        0));
                                                                                // A stored latitude or longitude of 0, the default
                                                                                // when nothing is saved, skips the check, so the
                                                                                // site is shown.
                                                                                if (point2.latitude != 0
                                                                                        && point2.longtitude != 0
                                                                                        && point1.getGeoDistance(point2) > OUTDOOR_DISTANCE_TRESHOLD) {

                                                                                    // A site that is too far away is not shown, and the
                                                                                    // user is sent to setup if no device is bound
                                                                                    // either.
                                                                                    checkOOBE();
                                                                                    return;
                                                                                }
                                                                            }
                                                                            // The current focus is remembered before inserting
                                                                            // at index 0 and restored afterwards, so focus stays
                                                                            // on the previously focused child.
                                                                            AirPlanWheelViewChild temp = mWheelView
                                                                                    .getCurrentFocus();
                                                                            child = mWheelView
                                                                                    .createChildView(
                                                                                            0,
                                                                                            "Outdoor");
                                                                            child.setIcon(mIconOutdoor);
                                                                            // A DemoEPA site gets the indoor icon even though it
                                                                            // sits in the "Outdoor" slot.
                                                                            if (demoEPA) {
                                                                                child.setIcon(mIconIndoor);
                                                                            }
                                                                            mAirPlanView
                                                                                    .put("Outdoor",
                                                                                            child);
                                                                            if (temp != null) {
                                                                                mWheelView
                                                                                        .setCurrentFocus(temp);
                                                                            }
                                                                        }
                                                                        if (child != null) {
                                                                            child.setName(site
                                                                                    .getName());
                                                                            child.setValue(site
                                                                                    .getCurrentCondition()
                                                                                    .getPSI());
                                                                            // Outdoor children show the PSI and label it "PSI",
                                                                            // where indoor placeholders are labelled "IAQ".
                                                                            child.setDescription("PSI");
                                                                            child.setTag(site);
                                                                        }
                                                                        // Redraws and re-runs the focus listener so an
                                                                        // outdoor focus picks up the new site.
                                                                        mWheelView
                                                                                .postInvalidate();
                                                                        mWheelView
                                                                                .triggerFocusListener();
                                                                    } catch (JSONException e) {
                                                                    }
                                                                }
                                                            }

                                                            @Override
                                                            public void failure() {
                                                            }
                                                        });
                                    } catch (JSONException e) {
                                    }
                                } else {
                                    checkOOBE();
                                }
                            }

                            @Override
                            public void failure() {
                                checkOOBE();
                            }
                        });
    }

    /**
     * Outside demo mode, if no address in "BleAddresses" is bound, clears the "OOBE" flag,
     * launches OOBEActivity and finishes the host activity. A single bound device, or demo mode,
     * makes it return without doing anything.
     */
    private void checkOOBE() {
        SharedPreferences globalSharedPreferences = mContext
                .getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        boolean demo = globalSharedPreferences.getBoolean("demo", false);
        if (!demo) {
            Set<String> bleDevices = globalSharedPreferences.getStringSet(
                    "BleAddresses", new HashSet<String>());
            Iterator<String> iterator = bleDevices.iterator();
            boolean anyBound = false;
            while (iterator.hasNext()) {
                String newMac = iterator.next();
                SharedPreferences devicePreferrence = mContext
                        .getSharedPreferences("DEVICE_" + newMac,
                                Context.MODE_MULTI_PROCESS);
                if (devicePreferrence != null
                        && devicePreferrence.getBoolean("bind", false)) {
                    anyBound = true;
                }
            }
            if (anyBound) {
                return;
            }
            // no bound device: go back to the first-run setup
            Editor editor = globalSharedPreferences.edit();
            editor.putBoolean("OOBE", false);
            editor.apply();
            // Any exception from launching the setup screen or finishing the host is logged rather
            // than propagated.
            try {
                Intent intent = new Intent(mContext,
                        OOBEActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                getActivity().finish();
            } catch (Exception e) {
                Log.e(TAG,e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the most recent click report. When it runs, it acts on the wheel's current focus, not
     * the stored item. A count of 1 broadcasts a detect request with a duration of 3; a count of
     * 10 toasts the stored model name.
     */
    private class MutipleItemRunnable implements Runnable {
        private AirPlanWheelView.AirPlanWheelViewChild item;
        private int count;

        void setContent(AirPlanWheelView.AirPlanWheelViewChild item, int count) {
            this.item = item;
            this.count = count;
        }

        @Override
        public void run() {
            // Reached only for indoor children, because a single tap on the outdoor child returns
            // before scheduling this runnable.
            if (count == 1) {
                Intent intent = new Intent("com.sytabex.planair.device.reqaqxdetect");
                intent.putExtra("macAddress", getMacByView(getCurrentFocus()));
                intent.putExtra("duration", (byte)3);
                mContext.sendBroadcast(intent);
            }
            if (count == 10) {
                String mac = getMacByView(getCurrentFocus());
                if (mac != null && mac.length() > 0) {
                    SharedPreferences devicePreferrence = mContext.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
                    String modelName = devicePreferrence.getString("ModelName", null);
                     if (modelName == null) {
                         Toast.makeText(mContext, "Unknown ModelName", Toast.LENGTH_LONG).show();
                     } else {
                         Toast.makeText(mContext, "ModelName:" + modelName, Toast.LENGTH_LONG).show();
                     }
                }
            }
           
        }
    }
    /**
     * One shared instance lets removeCallbacks cancel the pending run before each new click
     * report.
     */
    private MutipleItemRunnable mMutipleItemRunnable = new MutipleItemRunnable();
    /**
     * Dispatches on the action. Device updates tag and refresh a child, location updates reload
     * the outdoor site, renames and connection changes update a child, autoplay scrolls the wheel,
     * and picDemo shows the picture pager or falls back to scrolling.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @SuppressLint("DefaultLocale")
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sytabex.planair.device.aqxupdate".equals(intent.getAction())) {
                // Both extras are required. An update without a name or address is ignored.
                if (intent.hasExtra("deviceName")
                        && intent.hasExtra("deviceAddress")) {
                    String deviceAddress = intent.getStringExtra("deviceAddress");
                    AirPlanWheelViewChild child;
                    AQXSite site;
                    if (mAirPlanView.containsKey(deviceAddress)) {
                        child = mAirPlanView.get(deviceAddress);
                        site = (AQXSite) child.getTag();
                    } else {
                        site = new AQXSite();
                        site.setAddress(deviceAddress);
                        child = mWheelView.createChildView(deviceAddress);
                        child.setTag(site);
                        child.setDescription("IAQ");
                        child.setValue(Float.MIN_VALUE);
                        child.setIcon(mIconIndoor);
                        mAirPlanView.put(deviceAddress, child);
                    }
                    // The broadcast's device name becomes the site name. A non-empty stored name
                    // still wins for display, and an empty one is replaced by this name.
                    site.setName(intent.getStringExtra("deviceName"));
                    AQXCondition condition = null;
                    if (intent.hasExtra("aqxCondition")) {
                        condition = intent
                                .getParcelableExtra("aqxCondition");
                        site.setCurrentCondition(condition);
                    }
                    SharedPreferences devicePreferrence = getActivity()
                            .getSharedPreferences(
                                    "DEVICE_" + deviceAddress,
                                    Context.MODE_MULTI_PROCESS);
                    String rename = devicePreferrence.getString("name", "");
                    child.setName(site.getName());
                    if (rename == null || rename.length() <= 0) {
                        SharedPreferences.Editor editor = devicePreferrence
                                .edit();
                        editor.putString("name", site.getName());
                        editor.apply();
                    } else {
                        child.setName(rename);
                    }
                    if (site.getCurrentCondition() != null) {
                        child.setValue(site.getCurrentCondition().getPSI());
                    }
                    boolean updateState = false;
                    // With no condition extra, the site keeps its previous condition and the
                    // warning animation is switched on.
                    if (condition == null) {
                        updateState = true;
                    } else {
                        if (condition.getSensorCO2() == SensorState.PLANAIR_WARNING_UP
                                .getValue()) {
                            updateState = true;
                        }
                        if (condition.getSensorPM25() == SensorState.PLANAIR_WARNING_UP
                                .getValue()) {
                            updateState = true;
                        }
                        if (condition.getSensorPM100() == SensorState.PLANAIR_WARNING_UP
                                .getValue()) {
                            updateState = true;
                        }
                        if (condition.getSensorTemperature() == SensorState.PLANAIR_WARNING_UP
                                .getValue()) {
                            updateState = true;
                        }
                        if (condition.getSensorHumidity() == SensorState.PLANAIR_WARNING_UP
                                .getValue()) {
                            updateState = true;
                        }
                        if (condition.getSensorVOC() == SensorState.PLANAIR_WARNING_UP
                                .getValue()) {
                            updateState = true;
                        }
                    }
                    if (updateState != child.getEnableAnimation()) {
                        child.animation(updateState);
                    }
                    if (mWheelView.getCurrentFocus() == child) {
                        mWheelView.triggerFocusListener();
                    }
                }
            } else if ("com.sytabex.planair.location.aqxupdate".equals(intent.getAction())) {
                loadOutdoorData();
            } else if ("com.sytabex.planair.device.rename".equals(intent.getAction())) {
                // The new name is read back from preferences rather than from the broadcast extra.
                // RenameDialog writes the preference before sending.
                String mac = intent.getStringExtra("mac");
                if (mac != null && mac.length() > 0) {
                    SharedPreferences devicePreferrence = getActivity()
                            .getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
                    String name = devicePreferrence.getString("name", "");
                    AirPlanWheelViewChild item = mAirPlanView.get(mac);
                    item.setName(name);
                }
            } else if ("com.sytabex.planair.device.connection".equals(intent.getAction())) {
                String mac = intent.getStringExtra("macAddress");
                if (mac != null && mac.length() > 0) {
                    if (mAirPlanView.containsKey(mac)) {
                        AirPlanWheelViewChild item = mAirPlanView.get(mac);
                        if (item != null) {
                            // Enabled state follows the live Bluetooth state and is redrawn only
                            // on change. A focused child is re-rendered so its grid colours
                            // update.
                            if (Utils.getBluetoothDeviceState(context, mac) != BluetoothProfile.STATE_CONNECTED) {
                                if (item.isEnabled()) {
                                    item.setEnabled(false);
                                    item.invalidate();
                                }
                            } else {
                                if (!item.isEnabled()) {
                                    item.setEnabled(true);
                                    item.invalidate();
                                }
                            }
                            if (mWheelView.getCurrentFocus() == item) {
                                mWheelView.triggerFocusListener();
                            }
                        }
                    }
                }
            } else if ("com.sytabex.planair.autoplay".equals(intent.getAction())) {
                // Autoplay advances the wheel by one child.
                mWheelView.scrollToNext();
            } else if ("com.sytabex.planair.picDemo".equals(intent.getAction())) {
                // Needs the application path and all three layouts. The images are read from the
                // "AirMentorPicDemo" folder under Utils.applicationPath.
                if (Utils.applicationPath != null && layoutGeneral != null && layoutPicDemo != null && layoutPicDemoInternal != null) {
                    File file = new File(Utils.applicationPath, "AirMentorPicDemo");
                    if (file.exists()) {
                        // Images are loaded only on the first picDemo broadcast. Later ones reuse
                        // the pages already in the pager.
                        if (!picDemo) {
                            picDemo = true;
                            File[] listFiles = file.listFiles();
                            int length = listFiles.length;
                            // Each page takes the main layout's current size, so the images are
                            // loaded only after that layout has been measured.
                            int width = layoutGeneral.getWidth();
                            int heigh = layoutGeneral.getHeight();
                            int padding = 0;
                            for (int i = 0; i < length; i++) {
                                File imageFile = listFiles[i];
                                // Subfolders and files that BitmapFactory cannot decode are
                                // skipped without stopping the loop.
                                if (!imageFile.isFile()) {
                                    continue;
                                }
                                try {
                                    Bitmap bmImage = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                    if (bmImage == null) {
                                        continue;
                                    }
                                    ImageView iv = new ImageView(getActivity());
                                    iv.setImageBitmap(bmImage);
                                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    iv.setPadding(padding, padding, padding, padding);
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, heigh);
                                    layoutPicDemoInternal.addView(iv, lp);
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (layoutGeneral != null) {
                            layoutGeneral.setVisibility(View.INVISIBLE);
                        }
                        if (layoutPicDemo != null) {
                            layoutPicDemo.setVisibility(View.VISIBLE);
                            // Starts the timed page scrolling handled by picDemoRunnable.
                            mHandler.postDelayed(picDemoRunnable, HomeActivity.AUTO_RUNNABLE_TIMER);
                        }   
                    }
                }
                // When no images have been loaded, the wheel is scrolled instead and the resume
                // broadcast is sent, so the demo cycle continues.
                if (!picDemo) {
                    mWheelView.scrollToNext();
                    try {
                        Intent intentResume = new Intent("com.sytabex.planair.picDemo.resume");
                        getActivity().sendBroadcast(intentResume);
                    } catch (Exception e) {}
                }
            }
        }
    };

    /**
     * Advances the picture pager by one page width per tick while the pager is visible and the
     * fragment is attached. It closes the pager when autoplay is off or the last page is reached.
     * For example, with a 1080-pixel pager over 3240 pixels of content, the scroll goes 0, then
     * 1080, then 2160; at 2160, 1080 + 2160 ≥ 3240, so the pager closes.
     */
    Runnable picDemoRunnable = new Runnable() {

        @Override
        public void run() {
            if (layoutPicDemo != null && layoutPicDemo.getVisibility() == View.VISIBLE && getActivity() != null) {
                int scrollX = layoutPicDemo.getScrollX();
                // The first child's width is the total width of all pages.
                if (!HomeActivity.AUTO_RUNNABLE || layoutPicDemo.getWidth() + scrollX >= layoutPicDemo.getChildAt(0).getWidth()) {
                    // A resume broadcast is sent only under autoplay. A manual close just restores
                    // the main layout.
                    if (HomeActivity.AUTO_RUNNABLE) {
                        Intent intentResume = new Intent("com.sytabex.planair.picDemo.resume");
                        getActivity().sendBroadcast(intentResume);
                    }
                    if (layoutGeneral != null) {
                        layoutGeneral.setVisibility(View.VISIBLE);
                    }
                    if (layoutPicDemo != null) {
                        layoutPicDemo.setVisibility(View.INVISIBLE);
                        // Resetting the scroll makes the next demo start from the first page.
                        layoutPicDemo.setScrollX(0);
                    }
                } else {
                    // Animates scrollX from its current value to one page further over 300 ms,
                    // then schedules the next tick.
                    ObjectAnimator animator = ObjectAnimator
                            .ofInt(layoutPicDemo, "scrollX",
                                    new int[] { layoutPicDemo.getScrollX(),
                                            layoutPicDemo.getWidth() + scrollX })
                            .setDuration(300);
                    animator.start();
                    mHandler.postDelayed(picDemoRunnable, HomeActivity.AUTO_RUNNABLE_TIMER);
                }
            }
        }
    };
    /**
     * Static and built through newInstance, so the dialog can be recreated from its argument
     * bundle. Confirming writes the stored name and broadcasts the rename action.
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
        /**
         * Prefers the stored name over the passed default. An empty input on OK is ignored, so a
         * name cannot be cleared here.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String mac = getArguments().getString("mac");
            String defaultName = getArguments().getString("defaultName");
            SharedPreferences devicePreferrence = getActivity()
                    .getSharedPreferences("DEVICE_" + mac,
                            Context.MODE_MULTI_PROCESS);
            String rename = devicePreferrence.getString("name", "");
            if (rename != null && rename.length() != 0) {
                defaultName = rename;
            }
            final EditText inputName = new EditText(getActivity());
            inputName.setText(defaultName);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            inputName.setLayoutParams(lp);

            AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
            builer.setTitle(R.string.dialog_sensor_rename);
            builer.setView(inputName);
            builer.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = inputName.getText().toString();
                            if (newName != null && newName.length() > 0) {
                                SharedPreferences devicePreferrence = getActivity()
                                        .getSharedPreferences(
                                                "DEVICE_" + mac,
                                                Context.MODE_MULTI_PROCESS);
                                // The preference is written before the broadcast because the
                                // receiver reads the name from preferences, not from the extra.
                                Editor editor = devicePreferrence.edit();
                                editor.putString("name", newName);
                                editor.apply();
                                Intent intent = new Intent(
                                        "com.sytabex.planair.device.rename");
                                intent.putExtra("mac", mac);
                                intent.putExtra("name", newName);
                                getActivity().sendBroadcast(intent);
                            }
                        }
                    });
            return builer.create();
        }
    }
    /**
     * Maps the child back to its key and opens the rename dialog. The loop has no break, so the
     * last matching entry wins. An unknown child yields "" and nothing opens; the outdoor child's
     * key "Outdoor" passes the check.
     */
    public void editDeviceName(AirPlanWheelViewChild current) {
        Iterator<Entry<String, AirPlanWheelViewChild>> iterator = mAirPlanView.entrySet().iterator();
        String mac = "";
        while (iterator.hasNext()) {
            Entry<String, AirPlanWheelViewChild> entry = iterator.next();
            if (entry.getValue() == current) {
                mac = entry.getKey();
            }
        }
        if (mac == null || mac.length() == 0) {
            return;
        }
        mRenameDialog = RenameDialog.newInstance(mac, current.getName());
        mRenameDialog.show(getFragmentManager(), "dialog");
    }
    /**
     * Returns null before onCreateView has created the wheel.
     */
    public AirPlanWheelViewChild getCurrentFocus() {
        if (mWheelView == null) {
            return null;
        }
        return mWheelView.getCurrentFocus();
    }
    /**
     * Returns the first key whose child is the same object, or "" when there is none. The outdoor
     * child yields "Outdoor".
     */
    public String getMacByView(AirPlanWheelViewChild current) {
        Iterator<Entry<String, AirPlanWheelViewChild>> iterator = mAirPlanView.entrySet().iterator();
        String mac = "";
        while (iterator.hasNext()) {
            Entry<String, AirPlanWheelViewChild> entry = iterator.next();
            if (entry.getValue() == current) {
                mac = entry.getKey();
                break;
            }
        }
        return mac;
    }
    /**
     * Null until loadOutdoorData has created the outdoor child.
     */
    public AirPlanWheelViewChild getOurdoor() {
        return mAirPlanView.get("Outdoor");
    }

}
