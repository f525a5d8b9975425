/*
 * Draws an hourly chart of one air-quality measure around a single stored event, and overlays a
 * before/after comparison on the chart's focus area. onCreateView reads the data type, the SKU2
 * flag and the event id from the fragment arguments, then sets the title, unit, colour thresholds,
 * y-axis ticks and history column before calling loadEvent. loadEvent reads the event row
 * asynchronously, fetches conditions on either side of it through EventHomeFragment.getCondition,
 * and then calls refreshHistory. refreshHistory queries hourly averages for the event's device and
 * hands them to the AirPlanChart as series and x labels. The focus callback reads the shared
 * mBefore, mAfter and mDatatype fields, so it draws nothing until the event load has filled both
 * conditions.
 */
package com.sytabex.airmentor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.ui.AirPlanChart;
import com.sytabex.airmentor.ui.AirPlanChart.FocusCustomizeDraw;
import com.sytabex.airmentor.ui.AirPlanChart.LabelFormatter;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its state is filled in by onCreateView and later by the asynchronous database callbacks, which
 * write the event, condition and chart fields.
 */
public class EventChartFragment extends Fragment {
    private static final String TAG = "EventChartFragment";
    private static final Logger LOG = LoggerFactory.getLogger(EventChartFragment.class);

    /**
     * Holds one of the AirPlanChartFragment.TYPE_* constants. It selects the history column, the
     * labels and the AQXCondition getter that the focus drawing compares.
     */
    private int mDatatype = AirPlanChartFragment.TYPE_PM100;
    private View mView = null;
    private String mTitle = "Unknown";
    /**
     * Holds the tblAQXHistory column name. refreshHistory builds it into the SQL text and uses it
     * as the JSON key when reading result rows, so it must be a real column name.
     */
    private String mColumn = "Unknown";
    private Context mContext = null;
    private AirPlanChart mAirPlanChart = null;
    private TextView mViewMeatureDatetime = null;
    private ProgressDialog mProgress = null;
    /**
     * The progress dialog is shown only when this is true or the refresh comes from a user click.
     * A successful query resets it to false.
     */
    private Boolean mFirstLoad = false;
    /**
     * Holds the chart_series colours. It is obtained in onResume and recycled and nulled in
     * onPause, so it is only usable while the fragment is resumed.
     */
    private TypedArray mColorSeries = null;
    private AQXEvent mAQXEvent = null;
    /**
     * These are the conditions on either side of the event, set by loadEvent. drawFocus skips
     * drawing while either one is null.
     */
    private AQXCondition mBefore = null;
    private AQXCondition mAfter = null;
    /**
     * onCreateView overwrites this with the "SKU2" argument, which defaults to false. It changes
     * only the PM100 title and the VOC title and unit.
     */
    private Boolean mSKU2 = true;

    /**
     * Every formatter here treats the chart x value as seconds since the epoch. It multiplies by
     * 1000 to get milliseconds, for example 3600.0 becomes 3,600,000 ms, and formats in the
     * default time zone with US month and AM/PM names.
     */
    private LabelFormatter mHourMinuteFormatter = new LabelFormatter(){
        @Override
        public String formatter(double value) {
            // A new SimpleDateFormat is built on each call, so no formatter instance is shared
            // between calls.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a", Locale.US);
            Date chartDate = new Date();
            chartDate.setTime((long)(value * 1000.0));
            return simpleDateFormat.format(chartDate);
        }
    };

    /**
     * The pattern prints the hour with minutes fixed to 00. refreshHistory installs it as the
     * focus label formatter.
     */
    private LabelFormatter m24HourFormatter = new LabelFormatter(){
        @Override
        public String formatter(double value) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:00", Locale.US);
            Date chartDate = new Date();
            chartDate.setTime((long)(value * 1000.0));
            return simpleDateFormat.format(chartDate);
        }
    };

    /**
     * refreshHistory installs this as the main x-axis label formatter.
     */
    private LabelFormatter mHourFormatter = new LabelFormatter(){
        @Override
        public String formatter(double value) {
            // 3PM
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ha", Locale.US);
            Date chartDate = new Date();
            chartDate.setTime((long)(value * 1000.0));
            return simpleDateFormat.format(chartDate);
        }
    };
    /**
     * refreshHistory installs this as the second x-axis label line, giving month and day under the
     * hour.
     */
    private LabelFormatter mHourLabel2Formatter = new LabelFormatter(){
        @Override
        public String formatter(double value) {
            // 06/14
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd", Locale.US);
            Date chartDate = new Date();
            chartDate.setTime((long)(value * 1000.0));
            return simpleDateFormat.format(chartDate);
        }
    };

    /**
     * Formats the value as the two-digit day of the month.
     */
    private LabelFormatter mDayFormatter = new LabelFormatter(){
        @Override
        public String formatter(double value) {
            // 14
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd", Locale.US);
            Date chartDate = new Date();
            chartDate.setTime((long)(value * 1000.0));
            return simpleDateFormat.format(chartDate);
        }
    };
    /**
     * Formats the value as year and month.
     */
    private LabelFormatter mDayLabel2Formatter = new LabelFormatter(){
        @Override
        public String formatter(double value) {
            // 2016/06
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM", Locale.US);
            Date chartDate = new Date();
            chartDate.setTime((long)(value * 1000.0));
            return simpleDateFormat.format(chartDate);
        }
    };

    /**
     * Formats the value as the two-digit month.
     */
    private LabelFormatter mMonthFormatter = new LabelFormatter(){
        @Override
        public String formatter(double value) {
            // 01
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM", Locale.US);
            Date chartDate = new Date();
            chartDate.setTime((long)(value * 1000.0));
            return simpleDateFormat.format(chartDate);
        }
    };
    /**
     * Formats the value as the four-digit year.
     */
    private LabelFormatter mMonthLabel2Formatter = new LabelFormatter(){
        @Override
        public String formatter(double value) {
            // 2016
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy", Locale.US);
            Date chartDate = new Date();
            chartDate.setTime((long)(value * 1000.0));
            return simpleDateFormat.format(chartDate);
        }
    };

    /**
     * Created lazily on the first drawFocus call and reused on every later draw.
     */
    private Paint mCustomizePaint = null;

    /**
     * Draws the formatted before/after values at the left of the focus rectangle and a trend icon
     * at the right. The percentage change sits just left of the icon. It returns false on every
     * path.
     */
    private FocusCustomizeDraw mFocusCustomizeDraw = new FocusCustomizeDraw(){
        @Override
        public boolean drawFocus(Canvas canvas, RectF rect) {
            // Creating the paint uses getResources, so this needs the fragment to be attached when
            // the chart draws.
            if ( mCustomizePaint == null )
            {
                mCustomizePaint = new Paint();
                mCustomizePaint.setColor(getResources().getColor(R.color.airplan_chart_label));
                mCustomizePaint.setTextSize(40.0f);
            }
            // Returns before drawing anything while either condition is missing, for example
            // before the event query has finished.
            if ( mBefore == null || mAfter == null ) return false;
            String strText = getResources().getString(R.string.event_comparision_formatter);
            float fBefore = 0.0f;
            float fAfter = 0.0f;
            String strPercentage = "0%";
            Drawable imgDrawable = null;
            // If mDatatype matches none of the branches, both values stay 0. That leads to the
            // equal case, which keeps the "0%" text and shows the flat icon.
            if ( mDatatype == AirPlanChartFragment.TYPE_AQI) {
                fBefore = mBefore.getPSI();
                fAfter = mAfter.getPSI();
            }
            else if (mDatatype == AirPlanChartFragment.TYPE_PM100){
                fBefore = mBefore.getPM100();
                fAfter = mAfter.getPM100();
            }
            else if (mDatatype == AirPlanChartFragment.TYPE_CO2 ){
                fBefore = mBefore.getCO2();
                fAfter = mAfter.getCO2();
            }
            else if ( mDatatype == AirPlanChartFragment.TYPE_HUMIDITY ) {
                fBefore = mBefore.getHumidity();
                fAfter = mAfter.getHumidity();
            }
            else if ( mDatatype == AirPlanChartFragment.TYPE_TEMPARATURE ) {
                fBefore = mBefore.getTemperature();
                fAfter = mAfter.getTemperature();
            }
            else if ( mDatatype == AirPlanChartFragment.TYPE_PM25) {
                fBefore = mBefore.getPM25();
                fAfter = mAfter.getPM25();
            }
            else if (mDatatype == AirPlanChartFragment.TYPE_VOC ){
                fBefore = mBefore.getVOC();
                fAfter = mAfter.getVOC();
            }

            // The change is measured against the smaller value. Example: before 80 and after 40
            // give (80 - 40) / 40 * 100 = 100, shown as "100 %" with the down icon.
            if ( fBefore > fAfter ){
                // When the smaller value is zero, negative or Float.MIN_VALUE, the infinity string
                // is shown instead of dividing by it.
                if ( fAfter > 0.0f && fAfter != Float.MIN_VALUE ) {
                    strPercentage = String.format("%.0f %%", (fBefore-fAfter)*1.0f/fAfter*100.0f);
                }
                else {
                    strPercentage = getResources().getString(R.string.event_percentage_infinity);
                }
                imgDrawable = getResources().getDrawable(R.drawable.home_trend_down);
            }
            else if ( fBefore < fAfter ) {
                if ( fBefore > 0.0f && fBefore != Float.MIN_VALUE ){
                    strPercentage = String.format("%.0f %%", (fAfter-fBefore)*1.0f/fBefore*100.0f);
                }
                else {
                    strPercentage = getResources().getString(R.string.event_percentage_infinity);
                }
                imgDrawable = getResources().getDrawable(R.drawable.home_trend_up);
            }
            else {
                imgDrawable = getResources().getDrawable(R.drawable.home_trend_no);
            }

            // The resource string receives the two floats, before first and after second, so it
            // must hold two float format specifiers.
            strText = String.format(strText, fBefore, fAfter);
            Rect outRect = new Rect();
            mCustomizePaint.getTextBounds(strText, 0, strText.length(), outRect);
            // The text starts 20 dp from the left edge. Its baseline is the rectangle's middle
            // plus half the text height. Example: top 100, height 80 and text height 30 give a
            // baseline of 100 + 40 + 15 = 155.
            float fDrawX = rect.left;
            fDrawX += Utils.convertDpToPixel(20.0f, mContext);
            float fDrawY = rect.top;
            fDrawY += rect.height()/2.0f;
            fDrawY += outRect.height()/2;
            canvas.drawText(strText, fDrawX, fDrawY, mCustomizePaint);

            // The icon is a square half the rectangle's height, flush with the right edge and
            // centred vertically. Example: height 80 gives a 40 px icon whose top is 20 px below
            // rect.top.
            float fIconSize = rect.height()/2.0f;
            float fIconX = rect.right;
            fIconX -= fIconSize;
            float fIconY = rect.top;
            fIconY += rect.height()/2.0f;
            fIconY -= fIconSize/2.0f;
            imgDrawable.setBounds(Math.round(fIconX), Math.round(fIconY), Math.round(rect.right), Math.round(fIconY + fIconSize));
            imgDrawable.draw(canvas);

            // The percentage is right-aligned 6 dp left of the icon by subtracting its measured
            // width from that x position. It is centred vertically in the same way as the main
            // text.
            float fDrawX1 = fIconX;
            fDrawX1 -= Utils.convertDpToPixel(6.0f, mContext);
            mCustomizePaint.getTextBounds(strPercentage, 0, strPercentage.length(), outRect);
            float fDrawY1 = rect.top;
            fDrawY1 += rect.height()/2.0f;
            fDrawY1 += outRect.height()/2;
            canvas.drawText(strPercentage, fDrawX1 - outRect.width(), fDrawY1, mCustomizePaint);
            return false;
        }
    };

    /**
     * Builds the chart view from the fragment arguments, which must be present. The event id
     * defaults to -1 when missing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_air_plan_chart, container, false);

        // The dialog must exist before loadEvent runs, because refreshHistory shows and dismisses
        // it.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setTitle(R.string.dialog_loading);

        mDatatype = getArguments().getInt("datatype", AirPlanChartFragment.TYPE_PM100);
        mSKU2 = getArguments().getBoolean("SKU2", false);
        long event_id = getArguments().getLong("event_id", -1);

        Map<Integer, Integer> listStandard = null;
        String strUnit = "";
        double[] yValues = null;
        // Each branch sets the title, unit, colour thresholds, history column and fixed y-axis
        // ticks for one data type. An unmatched type keeps the "Unknown" column and leaves the
        // thresholds and ticks null, so the chart gets neither.
        if ( mDatatype == AirPlanChartFragment.TYPE_AQI) {
            mTitle = getResources().getString(R.string.aqx_condition_data_aiq);
            listStandard = Utils.getAQIStandard(getActivity());
            strUnit = "";
            mColumn = "psi";
            yValues = new double[]{0.0, 20.0, 40.0, 60.0, 80.0, 100.0, 150.0, 200.0, 300.0};
        }
        else if (mDatatype == AirPlanChartFragment.TYPE_PM100){
            mTitle = getResources().getString(R.string.aqx_condition_data_pm100);
            strUnit = getResources().getString(R.string.aqx_condition_unit_pm);
            listStandard = Utils.getPM100Standard(getActivity());
            mColumn = "pm100";
            // With SKU2 the PM100 data gets a different title, but its unit, column and thresholds
            // stay the same.
            if(mSKU2) {
                mTitle = getResources().getString(R.string.aqx_condition_data_dust);
            }
            yValues = new double[]{0.0, 55.0, 155.0, 255.0, 355.0, 425.0, 1000.0};
        }
        else if (mDatatype == AirPlanChartFragment.TYPE_CO2 ){
            mTitle = getResources().getString(R.string.aqx_condition_data_co2);
            strUnit = getResources().getString(R.string.aqx_condition_unit_ppm);
            listStandard = Utils.getCO2Standard(getActivity());
            mColumn = "co2";
            yValues = new double[]{0.0, 300.0, 500.0, 800.0, 1000.0, 1200.0, 2000.0, 3000.0};
        }
        else if ( mDatatype == AirPlanChartFragment.TYPE_HUMIDITY ) {
            mTitle = getResources().getString(R.string.aqx_condition_data_humidity);
            strUnit = getResources().getString(R.string.aqx_condition_unit_percentage);
            listStandard =  Utils.getHumidityStandard(getActivity());
            mColumn = "humidity";
            yValues = new double[]{0.0, 20.0, 40.0, 60.0, 80.0, 100.0};
        }
        else if ( mDatatype == AirPlanChartFragment.TYPE_TEMPARATURE ) {
            mTitle = getResources().getString(R.string.aqx_condition_data_temperature);
            strUnit = getResources().getString(R.string.aqx_condition_unit_temperature);
            listStandard =  Utils.getTemperatureStandard(getActivity());
            mColumn = "temperature";
            double[] default_y_value = {-10.0, 0.0, 10.0, 20.0, 30.0, 40.0};
            // The "TemperaturUnit" preference defaults to true, which keeps the default
            // temperature unit and ticks. False switches to the Fahrenheit unit, ticks and
            // converted thresholds.
            boolean bUnit = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TemperaturUnit", true);
            yValues = new double[] {-10.0, 0.0, 10.0, 20.0, 30.0, 40.0};
            if (!bUnit) {
                strUnit = getResources().getString(R.string.aqx_condition_unit_temperature_f);
                yValues = new double[]{0.0, 20.0, 40.0, 60.0, 80.0, 110.0};

                // Each threshold key is converted with temperatureC2F and rounded, for example 25
                // becomes 77 and 0 becomes 32. The TreeMap keeps the converted keys in ascending
                // order. If two keys round to the same value, the later colour replaces the
                // earlier one.
                Map<Integer, Integer> listSorted = new TreeMap<>();
                Iterator<Map.Entry<Integer, Integer>> data = listStandard.entrySet().iterator();
                while (data.hasNext()) {
                    Map.Entry<Integer, Integer> pairs = data.next();
                    listSorted.put((int)Math.round(Utils.temperatureC2F(pairs.getKey())), pairs.getValue());
                }
                listStandard = listSorted;
            }
        }
        else if ( mDatatype == AirPlanChartFragment.TYPE_PM25) {
            mTitle = getResources().getString(R.string.aqx_condition_data_pm25);
            strUnit = getResources().getString(R.string.aqx_condition_unit_pm);
            listStandard = Utils.getPM25Standard(getActivity());
            mColumn = "pm25";
            yValues = new double[]{0.0, 15.4, 40.5, 65.5, 150.5, 250.5, 500.0};
        }
        else if (mDatatype == AirPlanChartFragment.TYPE_VOC ){
            mTitle = getResources().getString(R.string.aqx_condition_data_voc);
            strUnit = getResources().getString(R.string.aqx_condition_unit_ppb);
            mColumn = "voc";
            // With SKU2 the VOC data gets a different title and switches its unit from ppb to ppm.
            // The column and thresholds do not change.
            if(mSKU2){
                mTitle = getResources().getString(R.string.aqx_condition_data_gas);
                strUnit = getResources().getString(R.string.aqx_condition_unit_ppm);
            }
            listStandard = Utils.getVOCStandard(getActivity());
            yValues = new double[]{0.0, 200.0, 500.0, 1000.0, 1500.0, 2000.0, 2500.0, 3000.0};
        }

        ((TextView)view.findViewById(R.id.airplan_chart_title_label)).setText(mTitle);
        ((TextView) view.findViewById(R.id.airplan_chart_title_unit)).setText(strUnit);
        mViewMeatureDatetime = (TextView)view.findViewById(R.id.airplan_chart_measure_datetime);

        mAirPlanChart = (AirPlanChart)view.findViewById(R.id.airplan_chart);
        mAirPlanChart.setTitle(mTitle);
        mAirPlanChart.setFocusable(false);
        mAirPlanChart.setFocusCustomizeDraw(mFocusCustomizeDraw);

        // Each threshold value and its colour is passed to the chart in the map's iteration order.
        if ( listStandard != null ) {
            Iterator<Map.Entry<Integer, Integer>> data = listStandard.entrySet().iterator();
            while (data.hasNext()) {
                Map.Entry<Integer, Integer> pairs = data.next();
                mAirPlanChart.addValueColor(pairs.getKey(), pairs.getValue());
            }
        }

        if ( yValues != null  ) {
            mAirPlanChart.setLabelYValues(yValues);
        }

        // The range control in the shared layout is hidden on this chart.
        view.findViewById(R.id.airplan_chart_range).setVisibility(View.INVISIBLE);
        mView = view;
        // loadEvent, refreshHistory and drawFocus all use this context. It must be set before
        // loadEvent, and refreshHistory returns early while it is null.
        mContext = getActivity().getApplicationContext();

        // Starts the asynchronous chain of event query, then conditions, then history query.
        loadEvent(event_id);

        // drop the background drawable of the root view
        mView.setBackground(null);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Recycles and nulls the colour array that onResume obtained, so the two calls must stay
     * paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        mColorSeries.recycle();
        mColorSeries = null;
    }

    @Override
    public void onResume() {
        // Obtains the chart_series array again on each resume, replacing the one released in
        // onPause.
        super.onResume();
        mColorSeries = mContext.getResources().obtainTypedArray(R.array.chart_series);



    }

    /**
     * Looks up the tblEvent row whose _id matches, passing the id as a bound argument. On success
     * it fills mAQXEvent, mBefore and mAfter and then loads the history.
     */
    protected void loadEvent(long event_id){
        LOG.info("loadEvent:" + String.valueOf(event_id));
        List<String> lstCondition = new ArrayList<String>();
        String strCondition = "_id=?";

        lstCondition.add(String.valueOf(event_id));
        AirPlanDatabaseHelper.asyncQuery(mContext,
                "tblEvent",
                null,
                strCondition,
                lstCondition.toArray(new String[lstCondition.size()]),
                null, null, null, null,
                new AirPlanDatabaseHelper.AsyncQueryCallback() {
                    public void success(JSONArray arrData){
                        // An empty result leaves the event and the conditions unset, so no history
                        // is loaded and drawFocus draws nothing.
                        if ( arrData.length() > 0 ){
                        try {
                            mAQXEvent = new AQXEvent();
                            JSONObject record = (JSONObject) arrData.get(0);
                            AirPlanDatabaseHelper.toObject(record, mAQXEvent);
                            if ( mAQXEvent != null ){
                                // Direction -1 and 1 ask for the condition before and after the
                                // event, each with a span of 60 * 60 * 3 = 10,800 seconds.
                                mBefore = EventHomeFragment.getCondition(mContext, mAQXEvent, -1, 60 * 60 * 3);
                                mAfter = EventHomeFragment.getCondition(mContext, mAQXEvent, 1, 60 * 60 * 3);
                                // Passing -1 makes refreshHistory derive its start from the
                                // event's issue time and read ascending from there.
                                refreshHistory(false, -1, true);
                            }
                        } catch (Exception ex) {
                            // A parse or lookup failure is only logged, and the chart stays empty.
                            LOG.info("parse event json failed:" + ex.toString());
                        }
                    }
                    }

                    // A failed event query is ignored, so no history is loaded.
                    public void failure() {}
                });
    }

    /**
     * Queries per-hour averages of mColumn for the event's device and merges them into the chart
     * or replaces its series. A finalSince of 0 or less becomes three hours before the event when
     * an event is loaded. bAscent then chooses rows after that time in ascending order or rows
     * before it in descending order.
     */
    public void refreshHistory(boolean bUserClick, long finalSince, boolean bAscent) {
        if ( mContext == null ) return;
        long finalSince_history = finalSince;
        List<String> lstColumn = new ArrayList<String>();
        lstColumn.add("macAddress");
        // SQLite's strftime turns the epoch seconds into a UTC hour. A reading at 14:37:12 is
        // labelled with 14:00:00 and grouped under hour 14, so each row of the result is one
        // device-hour.
        lstColumn.add("strftime('%Y-%m-%d %H:00:00',meatureDatetime, 'unixepoch') AS meatureDatetime");
        lstColumn.add("strftime('%Y-%m-%d %H',meatureDatetime, 'unixepoch') AS meatureDatetimeForGroup");
        // The newest raw timestamp in each hour is kept so that the "measured at" label can show
        // the latest reading.
        lstColumn.add("MAX(meatureDatetime) AS lastestMeatureDatetime");
        lstColumn.add(String.format("AVG(%s) AS %s", mColumn, mColumn));

        // The first bound argument, "-1", fills this placeholder, so rows whose value is -1 are
        // filtered out.
        String strCondition = String.format("(%s <> ? OR %s <> null)", mColumn, mColumn);
        String strOrder = "meatureDatetime DESC";

        List<String> lstArgs = new ArrayList<String>();
        lstArgs.add("-1");

        // Limits rows to the event's device. Example: an issue time of 1,000,000 gives a start of
        // 1,000,000 - 10,800 = 989,200.
        if ( mAQXEvent != null ) {
            strCondition += " AND macAddress=?";
            lstArgs.add(mAQXEvent.getMacAddress());
            if(finalSince_history <= 0)
                finalSince_history = mAQXEvent.getIssueDatetime() - 60 * 60 * 3;
        }


        List<String> orCondition = new ArrayList<String>();
        if ( orCondition.size() > 0 ) {
            int nCount = orCondition.size();
            strCondition += " AND (";
            for (int i=0;i< nCount;i++){
                if ( i > 0 ) strCondition += " OR ";
                strCondition += orCondition.get(i);
            }
            strCondition += " )";
        }

        // The bound arguments follow placeholder order: "-1", then the MAC address when an event
        // is loaded, then this start time.
        if ( finalSince_history > 0 ) {
            if ( bAscent ) {
                strOrder = "meatureDatetime ASC";
                strCondition += " AND meatureDatetime > ?";
            }
            else {
                strCondition += " AND meatureDatetime < ?";
            }
            lstArgs.add(String.valueOf(finalSince_history));
        }



        if(bUserClick || mFirstLoad == true) mProgress.show();
        final long finalSince1 = finalSince_history;
        // The limit "0,7" returns at most seven device-hours from offset 0. Ascending from three
        // hours before the event, that covers at most seven consecutive hours that have data.
        boolean bSuccess = AirPlanDatabaseHelper.asyncQuery(getActivity(),
                "tblAQXHistory",
                lstColumn.toArray(new String[lstColumn.size()]),
                strCondition,
                lstArgs.toArray(new String[lstArgs.size()]),
                "macAddress, meatureDatetimeForGroup",
                null, strOrder, "0,7",
                new AirPlanDatabaseHelper.AsyncQueryCallback() {
                    public void success(JSONArray arrData) {
                        mFirstLoad = false;
                        // An empty result tells the chart there is no more data. The code below
                        // then adds no points and an empty x-label array.
                        if (arrData.length() == 0) mAirPlanChart.setNoMore(true);

                        long[] rangeDatetime = new long[2];
                        try {
                            Map<String, AirPlanChart.AirPlanChartSeries> list = new HashMap<String, AirPlanChart.AirPlanChartSeries>();
                            int nCount = arrData.length();
                            // The extreme start values make the first parsed record set both
                            // bounds of the time range.
                            rangeDatetime[0] = Long.MAX_VALUE;
                            rangeDatetime[1] = Long.MIN_VALUE;

                            long nLatestDatetime = Long.MIN_VALUE;

                            for (int i = 0; i < nCount; i++) {
                                JSONObject record = arrData.getJSONObject(i);
                                // Rows missing the time, the value or the MAC address are skipped.
                                if (record.has("meatureDatetime") && record.has(mColumn) && record.has("macAddress")) {
                                    // The hour string is parsed back as UTC into epoch seconds,
                                    // the unit the formatters and series use.
                                    long metureDatetime = (long) (Utils.datetimeFormat_UTC.parse(record.getString("meatureDatetime")).getTime() / 1000.0);
                                    if (metureDatetime < rangeDatetime[0]) rangeDatetime[0] = metureDatetime;
                                    if (metureDatetime > rangeDatetime[1]) rangeDatetime[1] = metureDatetime;
                                    if (record.has("lastestMeatureDatetime")) {
                                        if (nLatestDatetime < record.getLong("lastestMeatureDatetime"))
                                            nLatestDatetime = record.getLong("lastestMeatureDatetime");
                                    }
                                    String strName = record.getString("macAddress");
                                    AirPlanChart.AirPlanChartSeries serie = null;
                                    // Keeps one series per MAC address. The series is renamed from
                                    // the device's "DEVICE_<mac>" preferences when a non-empty
                                    // name is stored there.
                                    if (list.containsKey(strName) == false) {
                                        serie = new AirPlanChart.AirPlanChartSeries();
                                        serie.setName(strName);

                                        // load name
                                        SharedPreferences preference = getActivity().getSharedPreferences("DEVICE_" + strName, Context.MODE_MULTI_PROCESS);
                                        String strPrefName = preference.getString("name", "");
                                        if (strPrefName != null && strPrefName.length() > 0)
                                            serie.setName(strPrefName);
                                        // Every series takes the first colour of the chart_series
                                        // array, with grey as the fallback. mColorSeries is only
                                        // valid between onResume and onPause (null after it).
                                        serie.setColor(mColorSeries != null ? mColorSeries.getColor(0, Color.parseColor("#80808080")) : Color.parseColor("#80808080"));
                                        list.put(strName, serie);
                                    } else {
                                        serie = list.get(strName);
                                    }
                                    serie.add(metureDatetime, record.getDouble(mColumn));
                                }
                            }

                            // The chart is locked while series and labels change and unlocked
                            // after the progress dialog closes.
                            mAirPlanChart.lockUpdate(true);

                            int dateField = Calendar.HOUR;
                            int dateValue = -1;

                            mAirPlanChart.setLabelXFormatter(mHourFormatter);
                            mAirPlanChart.setLabelXLabel2Formatter(mHourLabel2Formatter);
                            mAirPlanChart.setLabelFocusFormatter(m24HourFormatter);

                            // Steps back one hour at a time from the latest to the earliest hour
                            // to build the x labels. Example: a range of 7200 to 18000 gives
                            // 18000, 14400, 10800 and 7200. With no records the start bound stays
                            // above the end bound, so no labels are built.
                            long last = 0;
                            last = rangeDatetime[1];
                            List<Long> lstXvalue = new ArrayList<Long>();
                            while (last >= rangeDatetime[0]) {
                                Date date1 = new Date();
                                date1.setTime(last * 1000);
                                lstXvalue.add(last);

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(date1.getTime());
                                calendar.add(dateField, dateValue);
                                last = calendar.getTimeInMillis() / 1000;
                            }
                            int nXvalueCount = lstXvalue.size();
                            long szXvalue[] = new long[nXvalueCount];
                            for (int i = 0; i < nXvalueCount; i++) {
                                szXvalue[i] = lstXvalue.get(i);
                            }

                            // A positive start time merges the new points into any series with the
                            // same key and adds the other series as new. Otherwise every existing
                            // series is cleared and replaced.
                            if (finalSince1 > 0) {
                                Iterator<Map.Entry<String, AirPlanChart.AirPlanChartSeries>> it = list.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, AirPlanChart.AirPlanChartSeries> pairs = it.next();
                                    AirPlanChart.AirPlanChartSeries series;
                                    series = mAirPlanChart.getSeries(pairs.getKey());
                                    if (series == null) {
                                        mAirPlanChart.putSeries(pairs.getKey(), pairs.getValue());
                                    }
                                    else
                                    {
                                        LongSparseArray<Double> szData = pairs.getValue().getData();
                                        int nLength = szData.size();
                                        for ( int i=0; i < nLength; i++ )
                                            series.add(szData.keyAt(i), szData.valueAt(i));
                                    }
                                }
                            } else {
                                mAirPlanChart.clearSeries();
                                Iterator<Map.Entry<String, AirPlanChart.AirPlanChartSeries>> it = list.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, AirPlanChart.AirPlanChartSeries> pairs = it.next();
                                    mAirPlanChart.putSeries(pairs.getKey(), pairs.getValue());
                                }
                            }
                            mAirPlanChart.appendLabelXValues(szXvalue);

                            // The "measured at" text is updated only for a query without a start
                            // time that found a latest timestamp.
                            if (finalSince1 <= 0 && nLatestDatetime != Long.MIN_VALUE && mViewMeatureDatetime != null) {
                                Date latest = new Date();
                                latest.setTime(nLatestDatetime * 1000);

                                String strFormat = mContext.getResources().getString(R.string.air_plan_chart_meature_format);
                                mViewMeatureDatetime.setText(String.format(strFormat, Utils.datetimeFormat_1.format(latest)));
                            }

                        } catch (Exception ex) {
                            // Parse errors are logged, and the code below still closes the dialog
                            // and unlocks the chart.
                            if (ex != null) {
                                LOG.error("Parse condition failt." + ex.toString());
                            }
                        }

                        mProgress.dismiss();
                        // Marks the event's issue time as the selected time on the chart. This
                        // reads mAQXEvent, which is set on the path from loadEvent.
                        mAirPlanChart.setSelectedDatetime(mAQXEvent.getIssueDatetime());
                        mAirPlanChart.lockUpdate(false);
                    }

                    // On a failed query the dialog is closed and no chart change is made, so the
                    // chart stays locked only if it was locked before.
                    public void failure() {
                        mProgress.dismiss();
                        LOG.error("query failed");
                    }
                });
        // A false return means the query was not started, so no callback will close the dialog.
        if ( !bSuccess ){
            mProgress.dismiss();
            LOG.error("query failed");
        }
    }
}
