/*
 * Shows a chart of one measured quantity for a sensor, named by the "mac" argument, and for an
 * optional outdoor site passed to setOutdoorAQXSite; the quantity comes from the "datatype"
 * argument. setDataType picks the title, unit, Y-axis labels, colour bands and the tblAQX column
 * to average. refreshHistory runs a grouped, averaged query on tblAQX for the chosen range and
 * turns the rows into chart series, then calls refreshEvents to place tblEvent rows on the chart.
 * When site rows are missing, refreshHistory fetches site history from an AQXProvider, stores it
 * with AirPlanDatabaseHelper, records the covered span in the "SITE_<id>" preferences and queries
 * again. onResume and onPause must stay paired: they set and clear mIsRunning, which gates
 * refreshHistory, refreshAvgStatus and most callbacks, and they obtain and release the colour
 * array and the broadcast receiver.
 */
package com.sytabex.airmentor;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper.AsyncPersistanceCallback;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper.AsyncQueryCallback;
import com.sytabex.airmentor.ui.AirPlanChart;
import com.sytabex.airmentor.ui.AirPlanChart.AirPlanChartData;
import com.sytabex.airmentor.ui.AirPlanChart.AirPlanChartSeries;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXEvent;
import com.sytabex.data.provider.AQXProvider;
import com.sytabex.data.provider.AQXProvider.AQXSiteHistcotyCallback;
import com.sytabex.data.provider.AQXProviderFactory;
import com.sytabex.data.provider.AQXSite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirPlanChartFragment extends Fragment {

    /**
     * slf4j logger for query and parse failures; TAG below is used with android.util.Log for the
     * same messages and for the onCreateView trace.
     */
    private static final Logger LOG = LoggerFactory
            .getLogger(AirPlanChartFragment.class);
    /**
     * Tag for android.util.Log calls, kept as spelled here so existing log filters still match.
     */
    private static final String TAG = "AirPlanChartFragement";
    
    // 48 hours in mills
    private static final Long PREFETCH_LOG = TimeUnit.HOURS.toMillis(48);
    // data type
    public static int TYPE_PM100 = 0;
    /**
     * Each TYPE_ value picks a branch in setDataType, refreshAvgStatus and performAutoPlay.
     * TYPE_AQI matches no branch in setDataType, so that call keeps mTitle and mColumn as they
     * were and shows an empty unit.
     */
    public static int TYPE_CO2 = 1;
    public static int TYPE_HUMIDITY = 2;
    public static int TYPE_TEMPARATURE = 3;
    public static int TYPE_PM25 = 4;
    public static int TYPE_VOC = 5;
    public static int TYPE_AQI = 6;
    public static int TYPE_O3 = 7;
    public static int TYPE_NO2 = 8;
    public static int TYPE_CO = 9;
    public static int TYPE_SO2 = 10;
    // chart data range
    private enum DataRange {
        /**
         * Each range sets how rows are bucketed, which label formatters are used and the X tick
         * step: HOUR uses 15-minute buckets, DAY uses hourly buckets, WEEK uses local days and
         * MONTH uses week-of-year groups.
         */
        HOUR, DAY, WEEK, MONTH;
    }

    /**
     * Outdoor site, or null until setOutdoorAQXSite is called. When it is set, refreshHistory adds
     * site rows to the query and may fetch site history from the server.
     */
    private AQXSite mAQXSite;
    /**
     * Selected quantity, read from the "datatype" argument in onCreateView and reassigned by
     * setDataType.
     */
    private int     mDatatype = TYPE_PM100;

    /**
     * Root view, assigned in onCreateView just before setDataType runs. setDataType, onResume and
     * the event click listener look up views or play sounds through it.
     */
    private View mView = null;
    private String mTitle = "Unknown";
    /**
     * tblAQX column that is averaged and filtered, set only by the setDataType branches. It is
     * pasted into the SQL strings with String.format rather than bound as an argument.
     */
    private String mColumn = "Unknown";

    private Context mContext = null;
    private AirPlanChart mAirPlanChart = null;
    /**
     * Label that shows the time of the newest measurement. refreshHistory fills it only when
     * loading the latest data, not when paging.
     */
    private TextView mViewMeatureDatetime = null;
    /**
     * Row of range buttons, re-laid out in onResume.
     */
    private ViewGroup mVgRange = null;

    private TextView mRangeHour = null;
    private TextView mRangeDay = null;
    private TextView mRangeMonth = null;
    private TextView mRangeWeek = null;
    /**
     * Recommendation line under the chart. It stays INVISIBLE until refreshAvgStatus finds a
     * status string for the last hour.
     */
    private TextView mStatus = null;
    /**
     * Unit label next to the title. It is hidden while mStatus shows a status, because the status
     * text already carries the unit.
     */
    private TextView mTitleUnit = null;

    /**
     * Current bucketing range, HOUR by default. Only mRangeClickListener changes it, and every
     * change clears the series and reloads.
     */
    private DataRange mDataRange = DataRange.HOUR;

    /**
     * Single progress dialog shared by the server fetch and the local queries, so any of their
     * callbacks may hide it.
     */
    private ProgressDialog mProgress = null;

    /**
     * Makes refreshHistory show the progress dialog even on an unforced query. It is cleared by
     * the first successful query and set again by setSensorName.
     */
    private Boolean mFirstLoad = true;

    /**
     * MAC of the sensor, empty when none is set. With an empty value refreshEvents and the status
     * line are skipped, and an empty query result turns to the server instead of marking the chart
     * as having no more data.
     */
    private String mSensor = "";
    /**
     * Series colours. Index 0 colours sensor series and index 1 colours the site series. The array
     * is obtained in onResume and recycled in onPause, so it may only be read between those two
     * calls.
     */
    private TypedArray mColorSeries = null;

    /**
     * Reflects the "TemperaturUnit" preference, which defaults to true. When it is false,
     * temperature values and band keys are converted with Utils.temperatureC2F and the _f unit
     * string is shown.
     */
    private boolean mTemperaturUnit = false;
    /**
     * True between onResume and onPause. refreshHistory and refreshAvgStatus return at once while
     * it is false, and server callbacks stop early.
     */
    private boolean mIsRunning = false;
    /**
     * Asks the next refreshHistory run to fetch older site history. Query callbacks set it, and it
     * is cleared as soon as a fetch window is chosen, so each request is used up by a single run.
     */
    private boolean mLoadFromServer = false;
    /**
     * True when the "DEVICE_<mac>" preferences hold SKU "SKU2". It switches the PM100 title to
     * dust and VOC to gas measured in ppm.
     */
    private boolean mSku2 = false;

    /**
     * Topic sent to RecommendActivity. refreshAvgStatus and performAutoPlay write it, and the
     * status link reads whatever was written last.
     */
    private String recommendTopic = null;
    
    /**
     * Inflates the layout, reads "datatype" and "mac" from the arguments (so getArguments must be
     * non-null), wires the chart and range listeners, then applies the data type and range
     * colours. It loads no data itself, because refreshHistory returns until onResume sets
     * mIsRunning.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_air_plan_chart, container, false);
        // The dialog is built with the activity, since a dialog needs a window context rather than
        // the application context kept in mContext.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setTitle("Loading...");

        // With no "datatype" argument the chart falls back to PM100; with no "mac" the fragment
        // behaves as site-only.
        mDatatype = getArguments().getInt("datatype", TYPE_PM100);
        mSensor = getArguments().getString("mac", "");
        Log.i(TAG, String.format("onCreateView:%s -- %d", mSensor, mDatatype));

        mViewMeatureDatetime = (TextView) view
                .findViewById(R.id.airplan_chart_measure_datetime);
        mAirPlanChart = (AirPlanChart) view.findViewById(R.id.airplan_chart);
        
        // A tap on a chart point that carries events opens the event screens.
        mAirPlanChart
                .setOnEventItemClickListener(new AirPlanChart.OnEventClickListener() {

                    @Override
                    public void onEventClick(View v, AirPlanChartData focus) {
                        // The event keys are passed on as event ids. A point without events does
                        // nothing, and no click sound plays.
                        if (focus != null && focus.getEvents().size() > 0) {

                            AirPlanChartFragment.this.mView.playSoundEffect(SoundEffectConstants.CLICK);

                            // A single event opens EventActivity with its id as a long "event_id".
                            // Two or more copy every key into the "events" long array for
                            // EventListActivity.
                            if (focus.getEvents().size() == 1) {
                                Intent intent = new Intent(AirPlanChartFragment.this.getActivity(),EventActivity.class);
                                intent.putExtra("event_id", focus.getEvents().keyAt(0));
                                AirPlanChartFragment.this.getActivity().startActivity(intent);
                            } else {
                                Intent intent = new Intent(AirPlanChartFragment.this.getActivity(),EventListActivity.class);
                                final int len = focus.getEvents().size();
                                long[] ids = new long[len];
                                for (int i = 0; i < len; i++) {
                                    ids[i] = focus.getEvents().keyAt(i);
                                }
                                intent.putExtra("events", ids);
                                AirPlanChartFragment.this.getActivity().startActivity(intent);
                            }

                        }
                    }
                });
        
        // The chart calls getData when it needs more points beyond valueX; the fragment answers by
        // querying asynchronously and reports false.
        mAirPlanChart
                .setContentProvider(new AirPlanChart.DataProvider() {

                    @Override
                    public boolean getData(long valueX, boolean l_r) {
                        // l_r is inverted into direction. For example, getData(t, false) becomes
                        // refreshHistory(false, t, true), which selects buckets with
                        // meatureDatetime > t in ascending order, while l_r true selects older
                        // buckets below t.
                        AirPlanChartFragment.this.refreshHistory(false, valueX, !l_r);
                        return false;
                    }
                });

        mRangeHour = (TextView) view.findViewById(R.id.airplan_chart_range_hour);
        mRangeDay = (TextView) view.findViewById(R.id.airplan_chart_range_day);
        mRangeMonth = (TextView) view.findViewById(R.id.airplan_chart_range_month);
        mRangeWeek = (TextView) view.findViewById(R.id.airplan_chart_range_week);
        mStatus = (TextView) view.findViewById(R.id.airplan_chart_recommend);
        mTitleUnit = (TextView) view.findViewById(R.id.airplan_chart_title_unit);
        mVgRange = (ViewGroup) view.findViewById(R.id.airplan_chart_range);
                
        // Kept invisible until refreshAvgStatus has a status; INVISIBLE still reserves the line's
        // space in the layout.
        mStatus.setVisibility(View.INVISIBLE);

        // Each range button carries its DataRange as a tag, which mRangeClickListener casts back,
        // so every button given that listener needs such a tag.
        mRangeHour.setTag(DataRange.HOUR);
        mRangeDay.setTag(DataRange.DAY);
        mRangeMonth.setTag(DataRange.MONTH);
        mRangeWeek.setTag(DataRange.WEEK);
        mRangeHour.setOnClickListener(mRangeClickListener);
        mRangeDay.setOnClickListener(mRangeClickListener);
        mRangeMonth.setOnClickListener(mRangeClickListener);
        mRangeWeek.setOnClickListener(mRangeClickListener);

        this.mView = view;
        // The application context is kept for resources, providers and database calls. It outlives
        // the activity, while getActivity() can turn null in later callbacks.
        this.mContext = getActivity().getApplicationContext();

        // Must follow the mView assignment, because setDataType looks up the title views through
        // mView.
        setDataType(mDatatype);

        refreshDataRangeText();

        return view;
    }

    /**
     * Configures the chart for one quantity: title, unit, tblAQX column, colour bands from Utils
     * and Y label values. It does not reload data, and it does nothing while the fragment is
     * detached.
     */
    public void setDataType(int datatype) {

        // getActivity() is needed for preferences and the Utils standards, so a detached call
        // changes nothing, not even mDatatype.
        if (getActivity() == null) {
            return;
        }

        mDatatype = datatype;

        Map<Integer, Integer> mapStandard = null;
        double[] mapLabelYValues = null;
        String unit = "";
        // Reset first so that a sensor whose SKU is not "SKU2" falls back to the default titles.
        mSku2 = false;

        // A missing "SKU" entry defaults to "SKU1". Only "SKU2", compared without regard to case,
        // sets mSku2.
        if (mSensor != null) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("DEVICE_"+ mSensor,Context.MODE_MULTI_PROCESS);
            String sku = sharedPref.getString("SKU", "SKU1");
            if(sku.equalsIgnoreCase("SKU2")) {
                mSku2 = true;
            }
        }
        
        // Each branch sets the same four things: title, unit, band map and column, plus the Y
        // label values handed to setLabelYValues.
        if (mDatatype == TYPE_PM100) {
            mTitle = getResources().getString(R.string.aqx_condition_data_pm100);
            if(mSku2) {
                mTitle = getResources().getString(R.string.aqx_condition_data_dust);
            }
            unit = getResources().getString(R.string.aqx_condition_unit_pm);
            mapStandard = Utils.getPM100Standard(getActivity());
            mColumn = "pm100";
            mapLabelYValues = new double[]{0, 55, 155, 255, 355, 425, 1000};
        } else if (mDatatype == TYPE_CO2) {
            mTitle = getResources().getString(R.string.aqx_condition_data_co2);
            unit = getResources().getString(R.string.aqx_condition_unit_ppm);
            mapStandard = Utils.getCO2Standard(getActivity());
            mColumn = "co2";
            mapLabelYValues = new double[]{0, 300, 500, 800, 1000, 1200, 2000, 3000};
        } else if (mDatatype == TYPE_HUMIDITY) {
            mTitle = getResources().getString(R.string.aqx_condition_data_humidity);
            unit = getResources().getString(R.string.aqx_condition_unit_percentage);
            mapStandard = Utils.getHumidityStandard(getActivity());
            mColumn = "humidity";
            mapLabelYValues = new double[]{0, 20, 40, 60, 80, 100};
        } else if (mDatatype == TYPE_TEMPARATURE) {
            mTitle = getResources().getString(R.string.aqx_condition_data_temperature);
            unit = getResources().getString(R.string.aqx_condition_unit_temperature);
            mapStandard = Utils.getTemperatureStandard(getActivity());
            mColumn = "temperature";

            // Reads the Celsius/Fahrenheit preference here as well, so that onResume can later
            // tell whether it changed while the fragment was paused.
            final SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            mTemperaturUnit = sharedPref.getBoolean("TemperaturUnit", true);

            mapLabelYValues = new double[]{-10, 0, 10, 20, 30, 40};

            // In Fahrenheit mode the band thresholds are converted and rounded with Math.round. If
            // two thresholds round to the same Fahrenheit key, the TreeMap keeps only the entry
            // put last.
            if (!mTemperaturUnit) {
                unit = getResources().getString(
                        R.string.aqx_condition_unit_temperature_f);
                mapLabelYValues = new double[]{0, 20, 40, 60, 80, 110};

                Map<Integer, Integer> mapStandardF = new TreeMap<Integer, Integer>();
                for (Map.Entry<Integer, Integer> e : mapStandard.entrySet()) {
                    Integer key = (int) Math.round(Utils.temperatureC2F(e.getKey()));
                    mapStandardF.put(key, e.getValue());
                }

                mapStandard = mapStandardF;
            }

            // The temperature title is capped at the temperature title dimension. It is only
            // shrunk when larger and never enlarged, and other types leave the label size as it
            // is.
            float titleSize = ((android.widget.TextView) 
            		mView.findViewById(R.id.airplan_chart_title_label)).getTextSize();
            float maxTitleSize = getResources().getDimension(R.dimen.airplan_chart_title_font_size_temperature);
            if ( maxTitleSize < titleSize ) {
            	((android.widget.TextView) 
            			mView.findViewById(R.id.airplan_chart_title_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTitleSize);
            }	
            
        } else if (mDatatype == TYPE_PM25) {
            mTitle = getResources().getString(R.string.aqx_condition_data_pm25);
            unit = getResources().getString(R.string.aqx_condition_unit_pm);
            mapStandard = Utils.getPM25Standard(getActivity());
            mColumn = "pm25";
            mapLabelYValues = new double[]{0, 15.4, 40.5, 65.5, 150.5, 250.5, 500};
        } else if (mDatatype == TYPE_VOC) {
            mTitle = getResources().getString(R.string.aqx_condition_data_voc);
            unit = getResources().getString(R.string.aqx_condition_unit_ppb);
            if(mSku2) {
                mTitle = getResources().getString(R.string.aqx_condition_data_gas);
                unit =  getResources().getString(R.string.aqx_condition_unit_ppm);
            }
            mapStandard = Utils.getVOCStandard(getActivity());
            mColumn = "voc";
            mapLabelYValues = new double[]{0, 200, 500, 1000, 1500, 2000, 2500, 3000};
        } else if (mDatatype == TYPE_O3) {
            mTitle = getResources().getString(R.string.aqx_condition_data_o3);
            unit = getResources().getString(R.string.aqx_condition_unit_ppb);
            mColumn = "o3";
            mapLabelYValues = new double[]{0, 20, 50, 100, 200, 300, 500};
        } else if (mDatatype == TYPE_NO2) {
            mTitle = getResources().getString(R.string.aqx_condition_data_no2);
            unit = getResources().getString(R.string.aqx_condition_unit_ppb);
            mColumn = "no2";
            mapLabelYValues = new double[]{0, 20, 50, 100, 200, 300, 500};
        } else if (mDatatype == TYPE_CO) {
            mTitle = getResources().getString(R.string.aqx_condition_data_co);
            unit = getResources().getString(R.string.aqx_condition_unit_ppb);
            mColumn = "co";
            mapLabelYValues = new double[]{0, 5, 10, 20, 30, 40, 50};
        } else if (mDatatype == TYPE_SO2) {
            mTitle = getResources().getString(R.string.aqx_condition_data_so2);
            unit = getResources().getString(R.string.aqx_condition_unit_ppb);
            mColumn = "so2";
            mapLabelYValues = new double[]{0, 20, 50, 100, 200, 300, 500};
        }

        ((android.widget.TextView) mView.findViewById(R.id.airplan_chart_title_label)).setText(mTitle);
        ((android.widget.TextView) mView.findViewById(R.id.airplan_chart_title_unit)).setText(unit);

        mAirPlanChart.setTitle(mTitle);
        // Old bands are cleared before the new ones are added, so switching type does not mix
        // thresholds; each map key is a threshold and each value a colour.
        mAirPlanChart.clearValueColor();
        if (mapStandard != null) {
            Iterator<Entry<Integer, Integer>> it = mapStandard.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Integer> pairs = it.next();
                mAirPlanChart.addValueColor(pairs.getKey(), pairs.getValue());
            }
        }

        // Only a type that matches no branch leaves this null, and then the chart keeps its
        // previous Y labels.
        if (mapLabelYValues != null) {
            mAirPlanChart.setLabelYValues(mapLabelYValues);
        }

    }

    /**
     * onSaveInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; the type and sensor are read from the fragment arguments again
        // in onCreateView.
        super.onSaveInstanceState(outState);
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        // Clears mIsRunning first so that pending callbacks return early. It then releases the
        // colour array, which must not be read until onResume obtains a new one, and unregisters
        // the receiver registered in onResume.
        super.onPause();
        mIsRunning = false;
        mColorSeries.recycle();
        getActivity().unregisterReceiver(mBroadcast);
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        // Re-obtains the colours and checks the temperature preference, which may have changed
        // while paused. It then refreshes the status line and re-registers the autoplay receiver.
        super.onResume();
        mIsRunning = true;
        mColorSeries = mContext.getResources().obtainTypedArray(R.array.chart_series);

        // The check only matters for temperature: it rebuilds units, labels and bands when the
        // unit preference differs from the one last applied.
        if (mDatatype == AirPlanChartFragment.TYPE_TEMPARATURE) {

            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            final boolean bTM = sharedPref.getBoolean("TemperaturUnit", true);
            if (bTM != mTemperaturUnit) {
                mTemperaturUnit = bTM;

                double[] mapLabelYValues = new double[]{-10, 0, 10, 20, 30, 40};
                String unit = getResources().getString(
                        R.string.aqx_condition_unit_temperature);
                Map<Integer, Integer> mapStandard = Utils.getTemperatureStandard(getActivity());

                if (!mTemperaturUnit) {
                    unit = getResources().getString(
                            R.string.aqx_condition_unit_temperature_f);
                    mapLabelYValues = new double[]{0, 20, 40, 60, 80, 110};

                    Map<Integer, Integer> mapStandardF = new TreeMap<Integer, Integer>();
                    for (Map.Entry<Integer, Integer> e : mapStandard.entrySet()) {
                        Integer key = (int) Math.round(Utils.temperatureC2F(e.getKey()));
                        mapStandardF.put(key, e.getValue());
                    }

                    mapStandard = mapStandardF;
                }

                ((android.widget.TextView) mView
                        .findViewById(R.id.airplan_chart_title_unit)).setText(unit);

                mAirPlanChart.setLabelYValues(mapLabelYValues);
                // Existing points are in the old unit, so the series are dropped and reloaded
                // below instead of being converted.
                mAirPlanChart.clearSeries();

                mAirPlanChart.clearValueColor();
                if (mapStandard != null) {
                    Iterator<Entry<Integer, Integer>> it = mapStandard.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Integer, Integer> pairs = it.next();
                        mAirPlanChart.addValueColor(pairs.getKey(),
                                pairs.getValue());
                    }
                }

                // Forced reload of the latest data (datetime -1), with the progress dialog shown.
                refreshHistory(true, -1, false);
            }
        }

        // The status line is recomputed on every resume, because its value covers only the last
        // hour.
        refreshAvgStatus();

        if (mVgRange != null)
            mVgRange.requestLayout();
        
        // This pairs with unregisterReceiver in onPause. Autoplay broadcasts with this action
        // drive performAutoPlay.
        getActivity().registerReceiver(mBroadcast, new IntentFilter(
                "com.sytabex.planair.autoplay.changemode"));
    }

    // load site history from the server when needed, then query the local database
    public void refreshHistory(boolean force, final long datetime,
                               final boolean direction) {

        // datetime is in epoch seconds. A negative value loads the latest buckets, a positive one
        // pages from that point (newer when direction is true, older otherwise), and force shows
        // the progress dialog. The method returns before the fragment is resumed.
        if (mIsRunning == false || mContext == null) {
            return;
        }

        // Set when the requested point lies more than PREFETCH_LOG (48 hours) before the oldest
        // stored site history, so the query callback does not ask the server again.
        boolean siteNoMoreData = false;
        // Set when a callback asked this run to turn to the server. Its own callbacks then don't
        // ask again, so an empty answer ends the chain.
        final boolean serverTried = mLoadFromServer;

        if(mAQXSite != null) {
            // Per-site preferences: historyTo and historyFrom hold the newest and oldest stored
            // publish times, and historyStartFrom holds the startFrom value last returned by the
            // provider.
            SharedPreferences sharedPref = getActivity().getSharedPreferences("SITE_"+ String.valueOf(mAQXSite.getId()),Context.MODE_MULTI_PROCESS);
            final String aqxTo = sharedPref.getString("historyTo", "");
            final String aqxFrom = sharedPref.getString("historyFrom", "");
            String aqxStartFrom = sharedPref.getString("historyStartFrom", "");

            String from = null;
            String to = null;
            
            // In latest mode, a site with no stored history fetches the last two days. If the
            // newest stored time is more than two hours old, the fetch runs from it to now.
            // Otherwise nothing is fetched. Example: historyTo 10:00 and now 13:00 gives 3 hours >
            // 2, so 10:00 to 13:00 is fetched; at 11:30 nothing is fetched.
            if (datetime < 0) {
                final Calendar calendar = Calendar.getInstance();
                try {
                    if (aqxTo.length() == 0) {
                        to = Utils.ISO8601Format.format(calendar.getTime());
                        calendar.add(Calendar.DATE, -2);
                        from = Utils.ISO8601Format.format(calendar.getTime());
                    } else if(Utils.ISO8601Format.parse(aqxTo).getTime() < (Calendar.getInstance().getTimeInMillis()-2*1000*3600) ) {
                        from = aqxTo;
                        to = Utils.ISO8601Format.format(Calendar.getInstance().getTime());
                    }
                } catch (ParseException e) {
                    // A stored value that cannot be parsed is logged and leaves from and to unset,
                    // so no fetch starts from this branch.
                    e.printStackTrace();
                }

            }

            // Fetches older history when a query callback asked for it. This replaces the window
            // chosen above only when the new check succeeds.
            if(mLoadFromServer) {
                boolean bNeedCheck = true;
                try {
                    // A historyFrom value that cannot be parsed ends up in the empty catch below,
                    // leaving the window as chosen above.
                    Date dtFrom = Utils.ISO8601Format.parse(aqxFrom);
                    // A stored oldest time at or after the provider's startFrom means everything
                    // the provider can give is already stored, so the chart is told there is no
                    // more.
                    if(aqxStartFrom.length() > 0) {
                        Date dtStartFrom = Utils.ISO8601Format.parse(aqxStartFrom);
                        if(dtStartFrom.getTime() >= dtFrom.getTime()) {
                            bNeedCheck = false;
                        }
                    }

                    if(bNeedCheck) {
                        // datetime is converted from seconds to milliseconds. Example: oldest
                        // stored time T and a requested point at T-24h gives a difference of -24h,
                        // which is above -48h, so T-2 days to T is fetched; a point at T-72h sets
                        // siteNoMoreData instead.
                        Date aqxQueryStart = new Date(1000 * datetime);
                        if (aqxQueryStart.getTime() - dtFrom.getTime() > -PREFETCH_LOG) {
                            // The older window ends at the oldest stored time and reaches two days
                            // back from it.
                            to = Utils.ISO8601Format.format(dtFrom);
                            final Calendar calendar = Calendar.getInstance();
                            calendar.setTime(dtFrom);
                            calendar.add(Calendar.DATE, -2);
                            from = Utils.ISO8601Format.format(calendar.getTime());
                        } else {
                            siteNoMoreData = true;
                        }
                    } else {
                        mAirPlanChart.setNoMore(true);
                    }
                } catch (ParseException e) {
                }
            }

            // A fetch starts only when both ends are known. Clearing mLoadFromServer here uses up
            // the request, so the rerun after storing queries locally.
            if (to != null && from != null) {
                mLoadFromServer = false;
                try {
                    // The provider is looked up by the site's provider name. A null provider means
                    // no fetch, and the local query below still runs.
                    AQXProvider provider = AQXProviderFactory.getProvider(mContext, mAQXSite.getProviderName());
                    if (provider != null) {
                        mProgress.show();
                        provider.getSiteHistory(mContext, mAQXSite, from, to,
                                new AQXSiteHistcotyCallback() {

                                    @Override
                                    public void response(final List<AQXCondition> listAQXConditions,
                                                         final String startFrom) {

                                        // A response that arrives after onPause is dropped without
                                        // storing anything.
                                        if (mIsRunning == false) {
                                            return;
                                        }

                                        // A null list stands for a failed fetch: the dialog is
                                        // hidden and the stored span stays as it was.
                                        if (listAQXConditions == null) {
                                            mProgress.hide();
                                            return;
                                        }
                                        
                                        // The provider's earliest-available marker is stored so
                                        // that later runs can stop asking for older data; it is
                                        // compared against historyFrom above.
                                        if(startFrom != null && startFrom.length() > 0) {
                                            SharedPreferences sharedPref = getActivity().getSharedPreferences("SITE_"+ String.valueOf(mAQXSite.getId()),Context.MODE_MULTI_PROCESS);
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putString("historyStartFrom", startFrom);
                                            editor.apply();
                                        }
                                        
                                        // The rows are written to the database first, and the
                                        // stored span is updated only after the write succeeds.
                                        AirPlanDatabaseHelper.persistentAsync(listAQXConditions,
                                                mAQXSite.getId(), mContext,
                                                new AsyncPersistanceCallback() {

                                                    @Override
                                                    public void success() {

                                                        if (getActivity() == null) {
                                                            return;
                                                        }

                                                        // The new span starts from the previously stored
                                                        // ends, so it can only widen. Example: stored 08:00
                                                        // to 12:00 and new rows from 06:00 to 10:00 give
                                                        // historyFrom 06:00 and historyTo 12:00.
                                                        final int len = listAQXConditions.size();
                                                        Date maxDatetime = null;
                                                        Date minDatetime = null;

                                                        try {

                                                            if (aqxTo.length() > 0) {
                                                                maxDatetime = Utils.ISO8601Format
                                                                        .parse(aqxTo);
                                                            }
                                                            if (aqxFrom.length() > 0) {
                                                                minDatetime = Utils.ISO8601Format
                                                                        .parse(aqxFrom);
                                                            }
                                                            
                                                            for (int i = 0; i < len; i++) {
                                                                Date datatmp = Utils.ISO8601Format
                                                                        .parse(listAQXConditions
                                                                                .get(i)
                                                                                .getPublishTime());

                                                                if (maxDatetime == null
                                                                        || datatmp.getTime() > maxDatetime
                                                                        .getTime()) {
                                                                    maxDatetime = datatmp;
                                                                }

                                                                if (minDatetime == null
                                                                        || datatmp.getTime() < minDatetime
                                                                        .getTime()) {
                                                                    minDatetime = datatmp;
                                                                }

                                                            }

                                                            // Any exception while writing the span, such as
                                                            // formatting a null date when nothing was stored or
                                                            // received, is swallowed, and the preferences keep
                                                            // their old values.
                                                            try {
                                                                SharedPreferences sharedPref = getActivity()
                                                                        .getSharedPreferences(
                                                                                "SITE_"+ String.valueOf(mAQXSite.getId()),
                                                                                Context.MODE_MULTI_PROCESS);
                                                                SharedPreferences.Editor editor = sharedPref
                                                                        .edit();
                                                                editor.putString("historyTo",
                                                                        Utils.ISO8601Format
                                                                                .format(maxDatetime));
                                                                editor.putString("historyFrom",
                                                                        Utils.ISO8601Format
                                                                                .format(minDatetime));
                                                                editor.apply();
                                                            } catch (Exception e) {
                                                            }

                                                            // Checked again after the parsing, since the
                                                            // fragment may have paused while the rows were being
                                                            // written.
                                                            if (mIsRunning == false) {
                                                                return;
                                                            }

                                                            mProgress.hide();

                                                            // With more than one new row the method runs again
                                                            // with the same arguments, and mLoadFromServer is
                                                            // now false, so the rerun reads the freshly stored
                                                            // rows from the database. With zero or one row it
                                                            // stops here.
                                                            if (len > 1) {
                                                                refreshHistory(false, datetime,
                                                                        direction);
                                                                return;
                                                            }

                                                        } catch (ParseException e) {
                                                            e.printStackTrace();
                                                        }

                                                    }

                                                    @Override
                                                    public void failure() {
                                                        // A failed write only hides the dialog; the stored
                                                        // span is left unchanged.
                                                        mProgress.hide();
                                                    }
                                                });

                                    }
                                });
                    }

                } catch (Exception e) {
                    // Failures while looking up the provider or starting the fetch are printed,
                    // and the local query below still runs.
                    e.printStackTrace();
                }
            }

        }

        // query
        List<String> columns = new ArrayList<String>();
        // Site id and MAC are selected so that each row can be routed to the site series or to a
        // per-sensor series.
        columns.add("aqxSite_id");
        columns.add("macAddress");
        // Each range emits a display bucket time as meatureDatetime and a grouping key. HOUR and
        // DAY use UTC strings; WEEK and MONTH use local time.
        switch (mDataRange) {
            case DAY: {
                columns.add("strftime('%Y-%m-%d %H:00:00',meatureDatetime, 'unixepoch') AS meatureDatetime");
                columns.add("strftime('%Y-%m-%d %H',meatureDatetime, 'unixepoch') AS meatureDatetimeForGroup");
            }
                break;
            case WEEK: {
                // WEEK buckets by local calendar day, so the parse below uses the local format
                // instead of the UTC one.
                columns.add("strftime('%Y-%m-%d 00:00:00',meatureDatetime, 'unixepoch', 'localtime') AS meatureDatetime");
                columns.add("strftime('%Y-%m-%d',meatureDatetime, 'unixepoch', 'localtime') AS meatureDatetimeForGroup");
            }
                break;
            case MONTH: 
            {
                columns.add("strftime('%Y-%m-%d 00:00:00',meatureDatetime, 'unixepoch', 'localtime') AS meatureDatetime");
                // MONTH groups by year and week number ("%Y-%W"); the callback rebuilds each
                // point's time from this key rather than from meatureDatetime.
                columns.add("strftime('%Y-%W',meatureDatetime, 'unixepoch', 'localtime') AS meatureDatetimeForGroup");
            }
                break;
            default: {
                columns.add("strftime('%Y-%m-%d %H:%M',meatureDatetime, 'unixepoch') AS meatureDatetime_time");

                // Minutes are floored to a quarter hour with integer division. Example: 10:37
                // gives 37/15 = 2, and 2*15 = 30, so the bucket is "…10:30:00" and the group key
                // is "…10:2".
                columns.add("(strftime('%Y-%m-%d %H',meatureDatetime, 'unixepoch') || ':' || (CAST(CAST(strftime('%M',meatureDatetime, 'unixepoch') AS INTEGER)/15 AS INTEGER) * 15) ||':00') AS meatureDatetime");
                columns.add("(strftime('%Y-%m-%d %H',meatureDatetime, 'unixepoch') || ':' || CAST((CAST(strftime('%M',meatureDatetime, 'unixepoch') AS INTEGER)/15) AS INTEGER)) AS meatureDatetimeForGroup");
            }
                break;
        }

        // Newest raw measurement time in each group, in epoch seconds; it feeds the "measured at"
        // label.
        columns.add("MAX(meatureDatetime) AS lastestMeatureDatetime");
        // The average is aliased to the column name, so the JSON rows use mColumn as their key.
        columns.add(String.format("AVG(%s) AS %s", mColumn, mColumn));

        List<String> selectionArgs = new ArrayList<String>();
        // Rows whose value is -1 are excluded through the bound "-1" argument.
        String selection = String.format("(%s <> ? OR %s <> null)",
                mColumn, mColumn);
        selectionArgs.add("-1");

        List<String> conditions = new ArrayList<String>();
        // The site and sensor conditions are joined with OR, so the rows of both sources come back
        // together and are split into series later.
        if (mAQXSite != null) {
            conditions.add("aqxSite_id=?");
            selectionArgs.add(String.valueOf(mAQXSite.getId()));
        }
        if (!"".equals(mSensor)) {
            conditions.add("macAddress=?");
            selectionArgs.add(mSensor);
        }
        
        // Example: with site 7 and sensor "AA" the selection becomes "(… ) AND (aqxSite_id=? OR
        // macAddress=? )" with the arguments "-1", "7", "AA".
        if (conditions.size() > 0) {
            final int len = conditions.size();
            selection += " AND (";
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    selection += " OR ";
                }
                selection += conditions.get(i);
            }
            
            selection += " )";
        }

        String orderby = "meatureDatetime DESC";

        // When paging, direction true selects newer buckets in ascending order and false selects
        // older ones in the default descending order. Paging always shows the progress dialog.
        if (datetime > 0) {
            if (direction) {
                selection += " AND meatureDatetime > ?";
                orderby = "meatureDatetime ASC";
            } else {
                selection += " AND meatureDatetime < ?";
            }
        
            selectionArgs.add(String.valueOf(datetime));
            force = true;
        }

        // siteNoMoreData is copied into a final local so the query callback can read it.
        final boolean finalSiteNoMoreData = siteNoMoreData;

        boolean bRet = true;

        if (force||mFirstLoad) {
            mProgress.show();
        }

        // Rows are grouped by MAC and bucket, and "0,20" returns at most 20 groups per call. For
        // HOUR that is 20 quarter hours, or 5 hours for one source.
        bRet = AirPlanDatabaseHelper.asyncQuery(getActivity(),
                "tblAQX", columns.toArray(new String[columns.size()]), selection,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                "macAddress, meatureDatetimeForGroup", null, orderby, "0,20",
                new AirPlanDatabaseHelper.AsyncQueryCallback() {
                    @Override
                    public void success(JSONArray resultArray) {

                        if (getActivity() == null) {
                            return;
                        }

                        // Both dismiss and hide are called. The dialog is shared with the server
                        // fetch, which may still be running.
                        if (mProgress != null) {
                            mProgress.dismiss();
                            mProgress.hide();
                        }

                        mProgress.hide();

                        // After the first answer, later unforced refreshes no longer show the
                        // dialog.
                        mFirstLoad = false;

                        // When no rows come back, a site-only view (no sensor) turns to the server
                        // and retries once, while a sensor view marks the chart as having no more
                        // data.
                        if (resultArray.length() == 0) {
                            if ("".equals(mSensor)) {
                                // if site then server
                                if (!serverTried) {
                                    mLoadFromServer = true;
                                    refreshHistory(false, datetime, direction);
                                }
                            } else {
                                // A sensor view with no rows tells the chart that there is no more
                                // data in that direction.
                                mAirPlanChart.setNoMore(true);
                            }
                            mProgress.dismiss();
                            return;
                        }

                        // Holds the oldest and newest bucket times in seconds. It sets the X ticks
                        // and is then handed to refreshEvents, which widens the upper end in
                        // place.
                        long meatureDatetimeRange[] = new long[2];

                        try {

                            Map<String, AirPlanChartSeries> listSeries = new HashMap<String, AirPlanChartSeries>();
                            
                            final int len = resultArray.length();
                            // Sentinels: if no row survives the checks, min stays above max, so no
                            // X ticks are made.
                            meatureDatetimeRange[0] = Long.MAX_VALUE;
                            meatureDatetimeRange[1] = Long.MIN_VALUE;
                            long maxmeatureDatetime = Long.MIN_VALUE;
                            long sensorValueCount = 0;
                            long siteValueCount = 0;

                            for (int i = 0; i < len; i++) {

                                final JSONObject condition = resultArray.getJSONObject(i);

                                // Rows lacking the time, the value or the MAC are skipped rather
                                // than failing the whole batch.
                                if (!condition.has("meatureDatetime")
                                        || !condition.has(mColumn)
                                        || !condition.has("macAddress")) {
                                    continue;
                                }

                                long meatureDatetime = 0;
                                // The bucket string matches the UTC strftime used for HOUR and
                                // DAY; the division by 1000.0 turns milliseconds into seconds.
                                meatureDatetime = (long) (Utils.datetimeFormat_UTC
                                        .parse(condition.getString("meatureDatetime"))
                                        .getTime() / 1000.0);

                                // WEEK strings were built with 'localtime', so they are parsed
                                // again in the local zone to get the right instant.
                                if (mDataRange == DataRange.WEEK) {
                                    meatureDatetime = (long) (Utils.datetimeFormat_Local
                                            .parse(condition.getString("meatureDatetime"))
                                            .getTime() / 1000.0);
                                }
                                
                                // The week number from the group key is raised by one before
                                // Utils.datetimeWeekFormat parses it. Example: a key ending in
                                // "-05" becomes "-6". If the number does not parse, the key is
                                // used unchanged.
                                if(mDataRange == DataRange.MONTH) {
                                    String meatureDatetimeForGroup = condition.getString("meatureDatetimeForGroup");
                                    final String[] split = meatureDatetimeForGroup.split("-");
                                    if(split.length >= 2) {
                                        try{
                                            int index = Integer.parseInt(split[1]);
                                            split[1] = String.valueOf(index+1);
                                            StringBuffer sb = new StringBuffer();
                                            for(int k=0;k<split.length;k++) {
                                                sb.append(split[k]);
                                                if(k<split.length-1) {
                                                    sb.append("-");
                                                }
                                            }
                                            meatureDatetimeForGroup = sb.toString();
                                        } catch (Exception e) {}
                                    }
                                    meatureDatetime = (long) (Utils.datetimeWeekFormat.parse(meatureDatetimeForGroup).getTime()/1000.0);
                                }

                                // A time of 0 is treated as missing and its row is skipped.
                                if (meatureDatetime == 0) {
                                    continue;
                                }

                                if (meatureDatetime < meatureDatetimeRange[0]) {
                                    meatureDatetimeRange[0] = meatureDatetime;
                                }
                                if (meatureDatetime > meatureDatetimeRange[1]) {
                                    meatureDatetimeRange[1] = meatureDatetime;
                                }
                                // The newest raw time across all groups is tracked for the label,
                                // apart from the bucket times.
                                if (condition.has("lastestMeatureDatetime")) {
                                    if (maxmeatureDatetime < condition.getLong("lastestMeatureDatetime")) {
                                        maxmeatureDatetime = condition.getLong("lastestMeatureDatetime");
                                    }
                                } 
                                
                                String macAddress = condition.getString("macAddress");
                                // Values are averages in stored units. Temperature is converted to
                                // Fahrenheit here when that unit is selected, to match the
                                // converted bands.
                                Double value = condition.getDouble(mColumn);
                                if (mDatatype == TYPE_TEMPARATURE
                                        && !mTemperaturUnit) {
                                    value = Utils.temperatureC2F(value);
                                }

                                // Rows with a positive site id all go into one series keyed and
                                // named by mAQXSite's name. Sensor rows get one series per MAC.
                                if (condition.getInt("aqxSite_id") > 0) {
                                    AirPlanChartSeries dataSeries = null;
                                    if (!listSeries.containsKey(mAQXSite.getName())) {
                                        dataSeries = new AirPlanChartSeries();
                                        dataSeries.setName(mAQXSite.getName());
                                        // Both kinds of series are set to fill from previous data;
                                        // the site series takes colour index 1.
                                        dataSeries.setFillPreviousData(true);
                                        dataSeries.setColor(mColorSeries.getColor(1,
                                                Color.parseColor("#80808080")));
                                        listSeries.put(mAQXSite.getName(), dataSeries);
                                    } else {
                                        dataSeries = listSeries.get(mAQXSite.getName());
                                    }
                                    dataSeries.add(meatureDatetime, value);
                                    siteValueCount++;
                                } else {

                                    AirPlanChartSeries dataSeries = null;

                                    if (!listSeries.containsKey(macAddress)) {

                                        dataSeries = new AirPlanChartSeries();
                                        dataSeries.setName(macAddress);
                                        dataSeries.setFillPreviousData(true);

                                        // A sensor series shows the "name" stored in the
                                        // "DEVICE_<mac>" preferences when present, and the MAC
                                        // otherwise. It is still keyed by MAC.
                                        SharedPreferences sharedPref = getActivity()
                                                .getSharedPreferences(
                                                        "DEVICE_" + macAddress,
                                                        Context.MODE_MULTI_PROCESS);

                                        String strName = sharedPref.getString("name", "");
                                        if (strName != null && strName.length() > 0) {
                                            dataSeries.setName(strName);
                                        }

                                        dataSeries.setColor(mColorSeries.getColor(0,
                                                Color.parseColor("#80808080")));
                                        listSeries.put(macAddress, dataSeries);
                                    } else {
                                        dataSeries = listSeries.get(macAddress);
                                    }

                                    dataSeries.add(meatureDatetime, value);

                                    sensorValueCount++;
                                }
                            }
                            
                            // no site data in range: load older site history from the server
                            if(siteValueCount == 0 && !finalSiteNoMoreData && !serverTried && !"".equals(mSensor) && meatureDatetimeRange[1] > 0 && mAQXSite != null) {
                                // Only a sensor view with a site and no site points asks the
                                // server, and only when the stored oldest site time is later than
                                // the oldest bucket shown. Example: sensor buckets back to 08:00
                                // and site history from 12:00 trigger a fetch.
                                SharedPreferences sharedPref = getActivity().getSharedPreferences("SITE_"+ String.valueOf(mAQXSite.getId()),Context.MODE_MULTI_PROCESS);
                                String localFrom = sharedPref.getString("historyFrom", "");
                                if(localFrom.length() > 0) {
                                    Date dt = Utils.ISO8601Format.parse(localFrom);
                                    if(dt.getTime()/1000 > meatureDatetimeRange[0]) {
                                        mLoadFromServer = true;
                                        refreshHistory(false, datetime, direction);
                                    }
                                }
                            }
                            
                            // Chart redraws are held until lockUpdate(false) below, so series and
                            // labels change in one step.
                            mAirPlanChart.lockUpdate(true);
                            
                            // type and step set how far each X tick steps back. DAY and WEEK keep
                            // step -1, which is one hour or one day; MONTH steps 7 days and HOUR
                            // steps 15 minutes.
                            int step = -1;
                            int type = -1;
                            switch (mDataRange) {
                                case DAY: {

                                    mAirPlanChart
                                            .setLabelXFormatter(mHourFormatter);
                                    mAirPlanChart
                                            .setLabelXLabel2Formatter(mHourLabel2Formatter);
                                    mAirPlanChart
                                            .setLabelFocusFormatter(m24HourFormatter);
                                    type = Calendar.HOUR;
                                }
                                    break;
                                case WEEK: {
                                    mAirPlanChart
                                            .setLabelXFormatter(mDayFormatter);
                                    mAirPlanChart
                                            .setLabelXLabel2Formatter(mDayLabel2Formatter);
                                    mAirPlanChart
                                            .setLabelFocusFormatter(mHourLabel2Formatter);
                                    type = Calendar.DATE;
                                }
                                    break;
                                case MONTH: {
                                    mAirPlanChart
                                            .setLabelXFormatter(mHourLabel2Formatter);
                                    mAirPlanChart
                                            .setLabelXLabel2Formatter(mMonthLabel2Formatter);
                                    mAirPlanChart
                                            .setLabelFocusFormatter(mHourLabel2Formatter);
                                    type = Calendar.DATE;
                                    step = -7;
                                }
                                    break;
                                default: {
                                    mAirPlanChart
                                            .setLabelXFormatter(mHourMinuteFormatter);
                                    mAirPlanChart
                                            .setLabelXLabel2Formatter(mHourLabel2Formatter);
                                    mAirPlanChart
                                            .setLabelFocusFormatter(mHourMinuteFormatter);
                                    type = Calendar.MINUTE;
                                    step = -15;
                                }
                            }
                            
                            // X ticks run from the newest bucket back to the oldest. Example for
                            // HOUR with a range of 10:00 to 11:00: 11:00, 10:45, 10:30, 10:15,
                            // 10:00.
                            List<Long> xvaules = new ArrayList<Long>();
                            long value = meatureDatetimeRange[1];
                            while(value >= meatureDatetimeRange[0]) {
                                xvaules.add(value);
                                Calendar calendar = Calendar
                                        .getInstance();
                                // Calendar is used for the stepping, so day steps follow the local
                                // calendar rather than adding a fixed count of seconds.
                                calendar.setTimeInMillis(value * 1000);
                                calendar.add(type, step);
                                value = calendar
                                        .getTimeInMillis() / 1000;
                            }
                            
                            long[] xvals = new long[xvaules.size()];
                            for(int i = 0 ; i < xvals.length; i++)
                                xvals[i] = xvaules.get(i);
                            // A paging load merges its points into existing series or adds new
                            // ones. A latest load replaces all series.
                            if (datetime > 0) {
                                for (Map.Entry<String, AirPlanChartSeries> entry : listSeries.entrySet()) {
                                    AirPlanChartSeries airPlanChartSeries = mAirPlanChart.getSeries(entry.getKey());
                                    if (airPlanChartSeries == null) {
                                        mAirPlanChart.putSeries(entry.getKey(),entry.getValue());
                                    } else {
                                        LongSparseArray<Double> data = entry.getValue().getData();
                                        int size = data.size();
                                        for(int i =0; i < size; i++) {
                                            airPlanChartSeries.add(data.keyAt(i), data.valueAt(i));
                                        }
                                    }
                                }
                            } else {
                                mAirPlanChart.clearSeries();
                                for (Map.Entry<String, AirPlanChartSeries> entry : listSeries.entrySet()) {
                                    mAirPlanChart.putSeries(entry.getKey(),entry.getValue());
                                }
                            }

                            // X labels are appended rather than replaced, so paged loads extend
                            // the axis.
                            mAirPlanChart.appendLabelXValues(xvals);
                            
                            // The "measured at" label is updated only for latest loads that found
                            // a newest time.
                            if(datetime <= 0 && maxmeatureDatetime != Long.MIN_VALUE) {
                                if (mViewMeatureDatetime != null) {
                                    Date dt = new Date();
                                    dt.setTime(maxmeatureDatetime * 1000);
                                    String strFormat = mContext.getResources().getString(
                                            R.string.air_plan_chart_meature_format);
                                    mViewMeatureDatetime.setText(String.format(strFormat,
                                            Utils.datetimeFormat_1.format(dt)));
                                }
                            }

                        } catch (Exception ex) {

                            // Parse errors are logged; the dialog is still dismissed and the chart
                            // unlocked below, with whatever series were already put.
                            if (ex != null) {
                                LOG.error("Parse condition failt." + ex.toString());
                                Log.e(TAG, "Parse condition failt." + ex.toString());
                                ex.printStackTrace();
                            }
                        }

                        mProgress.dismiss();

                        mAirPlanChart.lockUpdate(false);
                        // This runs even after a parse error. With the sentinel range unchanged,
                        // the event query matches no times.
                        refreshEvents(meatureDatetimeRange);

                    }

                    @Override
                    public void failure() {

                        // On query failure the chart is left as it was.
                        if (mProgress != null) {
                            mProgress.dismiss();
                            mProgress.hide();
                        }

                        LOG.error("query failed");

                    }
                });

        // asyncQuery returned false, so no callback will arrive, and the dialog opened above is
        // closed here.
        if (bRet == false) {
            mProgress.dismiss();
            LOG.error("query failed");
        }

    }

    /**
     * Loads the sensor's events within the shown bucket range and puts them on the chart at their
     * bucket times. Site-only views skip it, and meatureDatetimeRange is changed in place.
     */
    private void refreshEvents(long[] meatureDatetimeRange) {
        if (mSensor == null || mSensor.length() == 0) {
            return;
        }

        if(meatureDatetimeRange == null || meatureDatetimeRange.length < 2 ) {
            return;
        }

        LOG.info(String.format("refreshEvents:%d~%d",meatureDatetimeRange[0],meatureDatetimeRange[1]));

        // query
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("type");
        columns.add("macAddress");

        switch (mDataRange) {
            case DAY: {
                columns.add("strftime('%Y-%m-%d %H:00:00',issueDatetime, 'unixepoch') AS issueDatetimeFormatted");
                // The upper bound is raised by one bucket width, so events inside the newest
                // bucket are included. Example for DAY: a last bucket at 10:00 gives a bound of
                // 11:00.
                meatureDatetimeRange[1] += 3600;
            }
                break;
            case WEEK: {
                columns.add("strftime('%Y-%m-%d 00:00:00',issueDatetime, 'unixepoch', 'localtime') AS issueDatetimeFormatted");
                meatureDatetimeRange[1] += 3600*24;
            }
                break;
            case MONTH: {
                columns.add("strftime('%Y-%m-%d 00:00:00',issueDatetime, 'unixepoch', 'localtime') AS issueDatetimeFormatted");
                meatureDatetimeRange[1] += 3600*24*7;
            }
                break;
            default: {
                columns.add("(strftime('%Y-%m-%d %H',issueDatetime, 'unixepoch') || ':' || (CAST(CAST(strftime('%M',issueDatetime, 'unixepoch') AS INTEGER)/15 AS INTEGER) * 15) ||':00') AS issueDatetimeFormatted");
                // 3600/4 is 900 seconds, one quarter-hour bucket.
                meatureDatetimeRange[1] += 3600/4;
            }
                break;
        }

        List<String> selectionArgs = new ArrayList<String>();

        // Both ends of the range are inclusive, and only events of the current sensor are
        // selected.
        String selection = "issueDatetime >= ? AND issueDatetime <= ?";
        selection += " AND macAddress=?";
        selectionArgs.add(String.valueOf(meatureDatetimeRange[0]));
        selectionArgs.add(String.valueOf(meatureDatetimeRange[1]));
        selectionArgs.add(mSensor);
        
        // Unlike the history query there is no limit and no grouping, so every matching event row
        // is returned.
        String orderby = "issueDatetimeFormatted DESC";

        boolean bRet = AirPlanDatabaseHelper.asyncQuery(getActivity(),
                "tblEvent", columns.toArray(new String[columns.size()]), selection,
                selectionArgs.toArray(new String[selectionArgs.size()]), null, null, orderby, null,
                new AirPlanDatabaseHelper.AsyncQueryCallback() {
                    @Override
                    public void success(JSONArray resultArray) {

                        if (getActivity() == null) {
                            return;
                        }

                        final int len = resultArray.length();
                        // Redraws are held while events are added one by one.
                        mAirPlanChart.lockUpdate(true);
                        for (int i = 0; i < len; i++) {
                            final AQXEvent data = new AQXEvent();
                            try {

                                final JSONObject condition = resultArray.getJSONObject(i);
                                // Fills the event from the row's columns; the issue time is then
                                // replaced below.
                                AirPlanDatabaseHelper.toObject(condition, data);
                                if (condition.has("issueDatetimeFormatted")) {

                                    try {
                                        // The issue time is snapped to its bucket start so the
                                        // marker sits on a chart point. If the string does not
                                        // parse, the column is read as a long instead.
                                        long issueDatetime = Math.round(Utils.datetimeFormat_UTC
                                                .parse(condition.getString("issueDatetimeFormatted"))
                                                .getTime() / 1000.0);
                                        data.setIssueDatetime(issueDatetime);
                                    } catch (Exception e) {
                                        data.setIssueDatetime(condition.getLong("issueDatetimeFormatted"));
                                    }
                                }
                                
                                // A row that fails JSON access is skipped by the empty catch and
                                // the loop goes on.
                                mAirPlanChart.putEvent(data);
                                
                            } catch (JSONException e) {
                            }

                        }
                        
                        mAirPlanChart.lockUpdate(false);

                    }

                    @Override
                    public void failure() {
                        LOG.error("query failed");
                    }
                });

        if (bRet == false) {
            LOG.error("query failed");
        }

    }

    /**
     * Shows the average of the last hour for the sensor as a clickable status line. Without a
     * sensor it hides the status and shows the unit, even while paused.
     */
    public void refreshAvgStatus() {

        if (mSensor == null || mSensor.length() <= 0) {
            if (mStatus != null) {
                mStatus.setVisibility(View.INVISIBLE);
            }
            if(mTitleUnit != null) {
                mTitleUnit.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (mIsRunning == false || mContext == null) {
            return;
        }

        // query
        List<String> columns = new ArrayList<String>();
        columns.add("macAddress");
        columns.add("MAX(meatureDatetime) AS lastestMeatureDatetime");
        columns.add(String.format("AVG(%s) AS %s", mColumn, mColumn));

        List<String> selectionArgs = new ArrayList<String>();

        String selection = String.format("(%s <> ? OR %s <> null)",
                mColumn, mColumn);
        selectionArgs.add("-1");

        // condition last hour
        selection += " AND macAddress=?";
        selectionArgs.add(mSensor);
        // The last hour is the current time in seconds minus 3600.
        selection += " AND meatureDatetime>=?";
        selectionArgs
                .add(String.valueOf((Calendar.getInstance().getTimeInMillis() / 1000 - 3600)));

        // Grouping by MAC over one MAC gives at most one row, and only row 0 is read.
        AirPlanDatabaseHelper
                .asyncQuery(getActivity(), "tblAQX", columns.toArray(new String[columns.size()]),
                        selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]),
                        "macAddress", null, null, "0,20", new AsyncQueryCallback() {

                            @Override
                            public void success(JSONArray resultArray) {

                                if (getActivity() == null) {
                                    return;
                                }

                                // With no rows in the last hour the status line keeps its current
                                // state.
                                if (resultArray.length() <= 0) {
                                    return;
                                }

                                try {

                                    JSONObject result = resultArray.getJSONObject(0);

                                    // The average is narrowed to float; it is rounded only when
                                    // formatted.
                                    float value = (float) result.getDouble(mColumn);
                                    String strstatus = null;
                                    String unit = "";
                                    if (mDatatype == TYPE_PM100) {
                                        strstatus = Utils.getPM100AvgStatus(mContext,
                                                value);
                                        unit = getResources().getString(
                                                R.string.aqx_condition_unit_pm);
                                        recommendTopic = "PM100";
                                        if(mSku2) {
                                            recommendTopic = "Dust";
                                        }
                                    } else if (mDatatype == TYPE_CO2) {
                                        strstatus = Utils.getCO2AvgStatus(mContext,
                                                value);
                                        unit = getResources().getString(
                                                R.string.aqx_condition_unit_ppm);
                                        recommendTopic = "CO2";
                                    } else if (mDatatype == TYPE_HUMIDITY) {
                                        strstatus = Utils.getHumidityAvgStatus(
                                                mContext, value);
                                        unit = getResources().getString(
                                                R.string.aqx_condition_unit_percentage);
                                        recommendTopic = "Humidity";
                                    } else if (mDatatype == TYPE_TEMPARATURE) {
                                        strstatus = Utils
                                                .getTemperatureAvgStatus(mContext,
                                                        value);
                                        unit = getResources().getString(
                                                R.string.aqx_condition_unit_temperature);
                                        if (!mTemperaturUnit) {
                                            unit = getResources()
                                                    .getString(
                                                            R.string.aqx_condition_unit_temperature_f);
                                            // The status string was chosen from the Celsius value,
                                            // and only the displayed number is converted.
                                            value = (float) Utils.temperatureC2F(value);
                                        }
                                        recommendTopic = "Temperature";
                                    } else if (mDatatype == TYPE_PM25) {
                                        strstatus = Utils.getPM25AvgStatus(mContext,
                                                value);
                                        unit = getResources().getString(
                                                R.string.aqx_condition_unit_pm);
                                        recommendTopic = "PM25";
                                    } else if (mDatatype == TYPE_VOC) {
                                        recommendTopic = "VOC";
                                        strstatus = Utils.getVOCAvgStatus(mContext,
                                                value);
                                        unit = getResources().getString(
                                                R.string.aqx_condition_unit_ppb);
                                        if(mSku2) {
                                            strstatus = Utils.getGasAvgStatus(mContext,
                                                value);
                                            unit = getResources().getString(
                                                R.string.aqx_condition_unit_ppm);
                                            recommendTopic = "Gas";
                                        }
                                    } else if (mDatatype == TYPE_AQI) {
                                    } else if (mDatatype == TYPE_O3) {
                                    } else if (mDatatype == TYPE_CO || mDatatype == TYPE_NO2) {
                                    }

                                    if(mStatus != null && strstatus != null) {
                                        // The status template takes the rounded value and the
                                        // unit. Example: 12.6 becomes 13.
                                        strstatus = String.format(strstatus, Math.round(value), unit);
                                        String more = getResources().getString(R.string.chart_status_more);
                                        // The "more" text follows the status, and only it is
                                        // clickable. Example: a status of 20 characters and a
                                        // "more" of 5 give a span from 20 to 25.
                                        SpannableString ss = new SpannableString(strstatus + more);
                                        final int avgValue = Math.round(value);
                                        ClickableSpan clickableSpan = new ClickableSpan() {
                                            
                                            @Override
                                            public void onClick(View widget) {
                                                if (recommendTopic != null) {
                                                    final Intent intent = new Intent(getActivity(),
                                                            RecommendActivity.class);
                                                    intent.putExtra("recommendTopic", recommendTopic);
                                                    // avgValue is captured now, while recommendTopic is
                                                    // read at click time and may have been changed by
                                                    // performAutoPlay.
                                                    intent.putExtra("avgValue", avgValue);
                                                    getActivity().startActivity(intent);
                                                } 
                                            }
                                        };
                                        ss.setSpan(clickableSpan, strstatus.length(),strstatus.length()+more.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        mStatus.setVisibility(View.VISIBLE);
                                        mStatus.setText(ss);
                                        // Without LinkMovementMethod the ClickableSpan would not
                                        // receive taps.
                                        mStatus.setMovementMethod(LinkMovementMethod.getInstance());
                                        
                                        if(mTitleUnit != null) {
                                            // The unit is hidden because the status already shows
                                            // the value with its unit.
                                            mTitleUnit.setVisibility(View.GONE);
                                        }
                                    } else {
                                        mStatus.setVisibility(View.INVISIBLE);
                                        if(mTitleUnit != null) {
                                            mTitleUnit.setVisibility(View.VISIBLE);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void failure() {
                                LOG.error("query failed");
                            }
                        });

    }

    /**
     * Gives every range button the not-selected colour, then the current range's button the
     * selected colour.
     */
    private void refreshDataRangeText() {

        int selectedColor = mContext.getResources().getColor(R.color.airplan_chart_range_selected);
        int notSelectedColor = mContext.getResources().getColor(
                R.color.airplan_chart_range_not_selected);

        mRangeHour.setTextColor(notSelectedColor);
        mRangeDay.setTextColor(notSelectedColor);
        mRangeWeek.setTextColor(notSelectedColor);
        mRangeMonth.setTextColor(notSelectedColor);

        TextView selcetedTextView = null;
        switch (mDataRange) {
            case HOUR:
                selcetedTextView = mRangeHour;
                break;
            case DAY:
                selcetedTextView = mRangeDay;
                break;
            case WEEK:
                selcetedTextView = mRangeWeek;
                break;
            case MONTH:
                selcetedTextView = mRangeMonth;
                break;
            default:
                break;
        }

        if (selcetedTextView != null) {
            selcetedTextView.setTextColor(selectedColor);
        }

        // postInvalidate is used so the redraw request is queued through the view's message queue.
        mRangeHour.postInvalidate();
        mRangeDay.postInvalidate();
        mRangeWeek.postInvalidate();
        mRangeMonth.postInvalidate();
    }

    /**
     * Only stores the site; data is loaded on the next refreshHistory.
     */
    public void setOutdoorAQXSite(AQXSite aqxSite) {
        mAQXSite = aqxSite;
    }

    /**
     * Needs onCreateView to have run, since it clears the chart. A name equal apart from case is
     * ignored. A new name drops the series and makes the next query show the dialog, but does not
     * reload itself.
     */
    public void setSensorName(String sensorName) {

        if (mSensor.equalsIgnoreCase(sensorName) == false) {
            mSensor = new String(sensorName);
            mFirstLoad = true;
            mAirPlanChart.clearSeries();
        }

    }

    /**
     * 0 selects hour, 1 day, 2 month and 3 week, the same as a tap on those buttons. Any other
     * value opens RecommendActivity for the current type.
     */
    public void performAutoPlay(int rand) {

        switch (rand) {
            case 0:
                mRangeHour.performClick();
                break;
            case 1:
                mRangeDay.performClick();
                break;
            case 2:
                mRangeMonth.performClick();
                break;
            case 3:
                mRangeWeek.performClick();
                break;
            default:
                // Types without a branch here keep the recommendTopic left by an earlier call.
                if (mDatatype == TYPE_PM100) {
                    recommendTopic = "PM100";
                    if(mSku2) {
                        recommendTopic = "Dust";
                    }
                } else if (mDatatype == TYPE_CO2) {
                    recommendTopic = "CO2";
                } else if (mDatatype == TYPE_HUMIDITY) {
                    recommendTopic = "Humidity";
                } else if (mDatatype == TYPE_TEMPARATURE) {
                    recommendTopic = "Temperature";
                } else if (mDatatype == TYPE_PM25) {
                    recommendTopic = "PM25";
                } else if (mDatatype == TYPE_VOC) {
                    recommendTopic = "VOC";
                    if(mSku2) {
                        recommendTopic = "Gas";
                    }
                }
                
                if(recommendTopic != null) {
                    Intent intentRecommend = new Intent(getActivity(),
                            RecommendActivity.class);
                    intentRecommend.putExtra("recommendTopic", recommendTopic);
                    getActivity().startActivity(intentRecommend);
                }
                break;
        }
    }

    /**
     * Switches the range from a button's tag: the chart is cleared and the latest data reloaded.
     * Tapping the current range only recolours the buttons.
     */
    private View.OnClickListener mRangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == null) {
                return;
            }

            if (v.getTag() != null) {

                DataRange dataRange = (DataRange) v.getTag();

                if (dataRange != mDataRange) {
                    mDataRange = dataRange;

                    // The series are cleared before the forced reload, because bucket times differ
                    // between ranges and must not mix.
                    mAirPlanChart.clearSeries();
                    refreshHistory(true, -1, false);

                }

                refreshDataRangeText();

            }
        }
    };

    // chart label formatters

    private AirPlanChart.LabelFormatter mHourMinuteFormatter = new AirPlanChart.LabelFormatter() {

        @Override
        public String formatter(double value) {
            // All formatters take epoch seconds, multiply by 1000 and format in the default time
            // zone; each call builds its own SimpleDateFormat. Example: "h:mm a" gives "3:05 PM".
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
            Date dt = new Date();
            dt.setTime((long) (value * 1000));

            return sdf.format(dt);
        }
    };

    private AirPlanChart.LabelFormatter m24HourFormatter = new AirPlanChart.LabelFormatter() {

        @Override
        public String formatter(double value) {
            // Used as the focus label for DAY; gives hour with zero minutes, for example "15:00".
            SimpleDateFormat sdf = new SimpleDateFormat("HH:00", Locale.US);
            Date dt = new Date();
            dt.setTime((long) (value * 1000));

            return sdf.format(dt);
        }
    };

    private AirPlanChart.LabelFormatter mHourFormatter = new AirPlanChart.LabelFormatter() {

        @Override
        public String formatter(double value) {
            // Tick label for DAY; for example "3PM".
            SimpleDateFormat sdf = new SimpleDateFormat("ha", Locale.US);
            Date dt = new Date();
            dt.setTime((long) (value * 1000));

            return sdf.format(dt);
        }
    };

    private AirPlanChart.LabelFormatter mHourLabel2Formatter = new AirPlanChart.LabelFormatter() {

        @Override
        public String formatter(double value) {
            // Month and day, for example "07/04"; it serves as the second label for HOUR and DAY
            // and as the main label for MONTH.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.US);
            Date dt = new Date();
            dt.setTime((long) (value * 1000));

            return sdf.format(dt);
        }
    };

    private AirPlanChart.LabelFormatter mDayFormatter = new AirPlanChart.LabelFormatter() {

        @Override
        public String formatter(double value) {
            // Two-digit day of the month, used as the tick label for WEEK.
            SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.US);
            Date dt = new Date();
            dt.setTime((long) (value * 1000));

            return sdf.format(dt);
        }
    };

    private AirPlanChart.LabelFormatter mDayLabel2Formatter = new AirPlanChart.LabelFormatter() {

        @Override
        public String formatter(double value) {
            // Year and month, the second label for WEEK.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM", Locale.US);
            Date dt = new Date();
            dt.setTime((long) (value * 1000));

            return sdf.format(dt);
        }
    };

    private AirPlanChart.LabelFormatter mMonthFormatter = new AirPlanChart.LabelFormatter() {

        @Override
        public String formatter(double value) {
            // Two-digit month number.
            SimpleDateFormat sdf = new SimpleDateFormat("MM", Locale.US);
            Date dt = new Date();
            dt.setTime((long) (value * 1000));

            return sdf.format(dt);
        }
    };

    private AirPlanChart.LabelFormatter mMonthLabel2Formatter = new AirPlanChart.LabelFormatter() {

        @Override
        public String formatter(double value) {
            // Four-digit year, the second label for MONTH.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
            Date dt = new Date();
            dt.setTime((long) (value * 1000));

            return sdf.format(dt);
        }
    };

    /**
     * Receives the autoplay action registered in onResume and passes its "rand" value to
     * performAutoPlay.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent i) {
            if (i == null) {
                return;
            }

            if ("com.sytabex.planair.autoplay.changemode".equals(i.getAction())) {
                // A missing "rand" defaults to 9, which falls into performAutoPlay's default case
                // and opens the recommendation screen.
                int rand = i.getIntExtra("rand", 9);
                performAutoPlay(rand);
            }
        }
    };
}
