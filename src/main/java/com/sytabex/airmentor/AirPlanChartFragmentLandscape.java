/*
 * Shows one measured quantity of one device in landscape: a grid with the latest reading of every
 * sensor, a large current value with status and trend arrow, an hourly chart of averages, a
 * one-hour average sentence and one recommended event. onCreateView reads the device address and
 * data type from the arguments, picks the title, database column, color thresholds and y labels
 * for that type, and posts loadInformationFromDatabase; onResume registers the update receiver and
 * posts refreshHistory, refreshRecommended and refreshAvgStatus at 300, 500 and 1000 ms. Each load
 * runs through AirPlanDatabaseHelper.asyncQuery and writes the views from its callback, so all of
 * them share mColumn, mDatatype, macAddress and mAQXCondition. refreshData must run before
 * refreshTrend, because refreshTrend reads the grid map that createInformationData stores in the
 * container tag, and refreshHistory ends by querying device events over the time range it just
 * loaded.
 */
package com.sytabex.airmentor;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytabex.airmentor.HomeFragmentLandscape.AirPlanGridData;
import com.sytabex.airmentor.database.AirEvent;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.service.AirPlanService;
import com.sytabex.airmentor.ui.AirPlanChart;
import com.sytabex.airmentor.ui.AirPlanChart.AirPlanChartSeries;
import com.sytabex.airmentor.ui.AirPlanChart.LabelFormatter;
import com.sytabex.airmentor.ui.AirPlanConditionView;
import com.sytabex.airmentor.util.ImageLoader;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps its inflated view in mView across onCreateView calls, so the view fields found there stay
 * bound to the same widgets for the fragment's life.
 */
public class AirPlanChartFragmentLandscape extends Fragment {

	private static final String					TAG						= "AirPlanChartFragementLandscape";
	/**
	 * Receives query and parse failures from the database callbacks; only the trend failure goes
	 * to TAG through android.util.Log instead.
	 */
	private static final Logger					LOG						= LoggerFactory.getLogger(AirPlanChartFragmentLandscape.class);

	/**
	 * Static, so it is shared by every instance of this class: built once on the first
	 * onCreateView, it holds six cells keyed by database column, and createInformationData rebinds
	 * their view fields each time the grid is rebuilt.
	 */
	static List<AirPlanGridData>				INDOOR_DATA				= null;
	/**
	 * Built lazily by refreshData, and only when mSku2 is set; its four cells use the dust and gas
	 * titles and are laid out in two columns.
	 */
	static List<AirPlanGridData>				INDOOR_DATA_SKU2		= null;

	private AirPlanConditionView				mAirPlanConditionView	= null;		// header air plan condition view
	private String								mTitle					= "Unknown";// the chart title
	private String								mColumn					= "Unknown";// the column name for drawing line
	private AirPlanChart						mAirPlanChart			= null;		// air plan chart	
	private ProgressDialog						mProgress				= null;		// progress dialog
	/**
	 * One of the AirPlanChartFragment TYPE_ constants, taken from the "datatype" argument; it
	 * selects the column, thresholds, y labels, status text, trend value and recommendation sort
	 * order.
	 */
	private int									mDatatype				= AirPlanChartFragment.TYPE_PM100;
	/**
	 * Starts as the "macAddress" argument, or "" when the argument is absent, and is overwritten
	 * by loadInformationFromDatabase with the address of the row it loads.
	 */
	String										macAddress;
	String										deviceName;
	/**
	 * Latest reading, set by loadInformationFromDatabase or by the update broadcast before
	 * refreshData runs; refreshTrend compares its values with the period averages.
	 */
	AQXCondition mAQXCondition;
	/**
	 * Obtained in onResume and recycled in onPause; the history callback takes its first color for
	 * every series.
	 */
	private TypedArray							mColorSeries			= null;

	View mView;
	/**
	 * Application context set on the first inflate; refreshAvgStatus and refreshHistory do nothing
	 * while it is still null.
	 */
	Context mContext;
	
	/**
	 * Its tag holds the key-to-cell map written by createInformationData, which refreshData and
	 * refreshTrend read back.
	 */
	private GridLayout mConditionContainer;
	private TextView mChartTitleView = null;
	private TextView mChartCurrentValue = null;
	private TextView mChartCurrentStatus = null;
	private ImageView mChartCurrentTrend = null;
	private ViewGroup mChartGroupView;

	/**
	 * True keeps Celsius thresholds and labels; false converts thresholds, labels, chart values
	 * and the unit string to Fahrenheit.
	 */
	private boolean mTemperaturUnit;
	/**
	 * Bound to the main looper, so every delayed load starts on the UI thread.
	 */
	private Handler 							mHandler;
	/**
	 * Shows the one-hour average sentence built by refreshAvgStatus; it is hidden when no status
	 * template matched.
	 */
	private TextView tvDescription=null;

	private LinearLayout						mRecommendScoreContainer;
	private ViewGroup							mRecommendedView;
	private TextView							mRecommendTitle;
	private TextView							mRecommendDescription;
	private ImageView							mRecommendPhoto;
	private ImageLoader							mImageLoader;
	/**
	 * Both drawables are loaded once in onCreateView and shared by every star ImageView that
	 * appendRecommendScore creates.
	 */
	private BitmapDrawable						bdRecommendStar;
	private BitmapDrawable						bdRecommendHalfStar;
	/**
	 * Set when the device preference "SKU" equals "SKU2" ignoring case; it swaps in the dust and
	 * gas titles, the four-cell grid and the gas average status.
	 */
	protected boolean							mSku2;


	/**
	 * Fragments are re-created through a public no-argument constructor, so the device and data
	 * type travel in the arguments Bundle instead.
	 */
	public AirPlanChartFragmentLandscape() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new handler on each call; the runnables posted below then touch views on the main
		// thread.
		mHandler = new Handler(getActivity().getMainLooper());
		// The layout is inflated only once; on later calls the kept view is detached from its old
		// parent, because Android will not add a view that still has a parent to a new container.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_air_plan_chart_landscape, null, false);
			mContext = getActivity().getApplicationContext();
		} else {
			if (mView.getParent() != null) {
				((ViewGroup) mView.getParent()).removeView(mView);
			}
		} 

		// getArguments() must not be null here; a missing address gives "", which makes
		// loadInformationFromDatabase fall back to the newest row of any device.
		macAddress = getArguments().getString("macAddress","");
		mDatatype = getArguments().getInt("datatype", AirPlanChartFragment.TYPE_PM100);
		// Each device keeps its own preference file, "DEVICE_" followed by its address; the
		// display name falls back to the address.
		SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
		deviceName = devicePreference.getString("name", macAddress);

		TextView tv = (TextView) mView.findViewById(R.id.fragement_air_plan_name);
		tv.setText(deviceName);

		if (getActivity()!=null) getActivity().setTitle(deviceName);

		mAirPlanConditionView = (AirPlanConditionView) mView.findViewById(R.id.airplan_condition_view_landscape);
		mConditionContainer = (GridLayout) mView.findViewById(R.id.airplan_condition_container); 

		mChartGroupView = (ViewGroup) mView.findViewById(R.id.airplan_chart_chart_group); 
		// The chart group stays hidden until refreshData fills it, and the recommendation stays
		// hidden until refreshRecommended finds an event.
		mChartGroupView.setVisibility(View.INVISIBLE);
		mAirPlanChart = (AirPlanChart) mChartGroupView.findViewById(R.id.airplan_chart); 
		mChartTitleView = (TextView) mChartGroupView.findViewById(R.id.home_landscape_item_title);
		mChartCurrentValue = (TextView) mChartGroupView.findViewById(R.id.home_landscape_item_value);
		mChartCurrentStatus = (TextView) mChartGroupView.findViewById(R.id.home_landscape_item_status);
		mChartCurrentTrend = (ImageView) mChartGroupView.findViewById(R.id.home_landscape_item_trend);
		tvDescription = (TextView) mChartGroupView.findViewById(R.id.status_description);

		mRecommendedView = (ViewGroup) mView.findViewById(R.id.airplan_chart_recommend); 
		mRecommendedView.setVisibility(View.INVISIBLE);
		mRecommendTitle = (TextView) mRecommendedView.findViewById(R.id.airplan_chart_recommend_title);
		mRecommendDescription = (TextView) mRecommendedView.findViewById(R.id.airplan_chart_recommend_description);
		mRecommendPhoto= (ImageView) mRecommendedView.findViewById(R.id.airplan_chart_recommend_photo);
		mRecommendScoreContainer = (LinearLayout) mRecommendedView.findViewById(R.id.airplan_chart_recommend_score_container);

		// Needs mContext, which is set by the first inflate above, so this call must stay after
		// that block.
		initChart();

		String title = "Unknown";
		String column = "Unknown";
		Map<Integer, Integer> standards = null;
		double[] targetValues = null;

		mSku2=false;
		if (macAddress!=null) {
			if (devicePreference.getString("SKU", "SKU1").equalsIgnoreCase("SKU2")) mSku2=true;
		}

		// Each branch sets the title, the threshold map (keys go to addValueColor as values, map
		// values as colors), the database column and the y-axis label values; an unmatched type
		// keeps "Unknown" and adds no thresholds.
		if (mDatatype == AirPlanChartFragment.TYPE_PM100) {
			title = getResources().getString(R.string.aqx_condition_data_pm100);
			if (mSku2) title = getResources().getString(R.string.aqx_condition_data_dust);
			standards = Utils.getPM100Standard(getActivity());
			column = "pm100";
			targetValues = new double[] {0, 55, 155, 255, 355, 425, 1000};
		} else if (mDatatype == AirPlanChartFragment.TYPE_CO2) {
			title = getResources().getString(R.string.aqx_condition_data_co2);
			standards = Utils.getCO2Standard(getActivity());
			column = "co2";
			targetValues = new double[] {0, 300, 500, 800, 1000, 1200, 2000, 3000};
		} else if (mDatatype == AirPlanChartFragment.TYPE_HUMIDITY) {
			title = getResources().getString(R.string.aqx_condition_data_humidity);
			standards = Utils.getHumidityStandard(getActivity());
			column = "humidity";
			targetValues = new double[] {0, 20, 40, 60, 80, 100};
		} else if (mDatatype == AirPlanChartFragment.TYPE_TEMPARATURE) {
			title = getResources().getString(R.string.aqx_condition_data_temperature);
			standards = Utils.getTemperatureStandard(getActivity());
			column = "temperature";
			mTemperaturUnit = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TemperaturUnit", true);
			targetValues = new double[] {-10, 0, 10, 20, 30, 40};
			// For Fahrenheit, each Celsius threshold key is converted with Utils.temperatureC2F
			// and rounded to an int while its color is kept; the TreeMap keeps the new keys in
			// ascending order.
			if (mTemperaturUnit == false) {
				targetValues = new double[] {0, 20, 40, 60, 80, 110};
				Map<Integer, Integer> standard = new TreeMap<Integer, Integer>();
				for (Map.Entry<Integer, Integer> entry : standards.entrySet()) {
					standard.put((int) Math.round(Utils.temperatureC2F(entry.getKey())), entry.getValue());
				}
				standards = standard;
			}
		} else if (mDatatype == AirPlanChartFragment.TYPE_PM25) {
			title = getResources().getString(R.string.aqx_condition_data_pm25);
			standards = Utils.getPM25Standard(getActivity());
			column = "pm25";
			targetValues = new double[] {0, 15.4, 40.5, 65.5, 150.5, 250.5, 500};
		} else if (mDatatype == AirPlanChartFragment.TYPE_VOC) {
			title = getResources().getString(R.string.aqx_condition_data_voc);

			if (mSku2) {
				title = getResources().getString(R.string.aqx_condition_data_gas);
			}

			standards = Utils.getVOCStandard(getActivity());
			column = "voc";
			targetValues = new double[] {0, 200, 500, 1000, 1500, 2000, 2500, 3000};
		}

		// mColumn is later put directly into SQL text by refreshAvgStatus and refreshHistory, so
		// it must stay one of the column names set above.
		mTitle = title;
		mColumn = column;

		mChartTitleView.setText(mTitle);

		// The dialog is created once and reused; refreshHistory shows it only when a progress bar
		// is requested or a page is loaded.
		if (mProgress == null) {
			mProgress = new ProgressDialog(getActivity());
			mProgress.setTitle("Loading...");
		}

		// Strings are read from resources once and kept for every later instance.
		if (INDOOR_DATA == null) {
			INDOOR_DATA = new ArrayList<AirPlanGridData>();
			INDOOR_DATA.add(new AirPlanGridData("pm25", getResources().getString(R.string.aqx_condition_data_pm25), getResources().getString(R.string.aqx_condition_formatter)));
			INDOOR_DATA.add(new AirPlanGridData("co2", getResources().getString(R.string.aqx_condition_data_co2), getResources().getString(R.string.aqx_condition_formatter)));
			INDOOR_DATA.add(new AirPlanGridData("temperature", getResources().getString(R.string.aqx_condition_data_temperature), getResources().getString(R.string.aqx_condition_formatter_temperature)));
			INDOOR_DATA.add(new AirPlanGridData("pm100", getResources().getString(R.string.aqx_condition_data_pm100), getResources().getString(R.string.aqx_condition_formatter)));
			INDOOR_DATA.add(new AirPlanGridData("voc", getResources().getString(R.string.aqx_condition_data_voc), getResources().getString(R.string.aqx_condition_formatter)));
			INDOOR_DATA.add(new AirPlanGridData("humidity", getResources().getString(R.string.aqx_condition_data_humidity), getResources().getString(R.string.aqx_condition_formatter_humidity)));
		}

		if (standards != null) {
			for (Map.Entry<Integer, Integer> entry : standards.entrySet()) {
				mAirPlanChart.addValueColor(entry.getKey(), entry.getValue());
			}
		}

		if (targetValues != null)
			mAirPlanChart.setLabelYValues(targetValues);

		mAirPlanConditionView.setDescription(getActivity().getString(R.string.aqx_condition_data_aiq));

		// Delayed 300 ms; the callback fills the grid and the current value, then starts
		// refreshTrend.
		mHandler.postDelayed(new Runnable() { 
			public void run() { 
				loadInformationFromDatabase();
			} 
		}, 300);

		// The casts require both star resources to decode as bitmap drawables.
		bdRecommendStar = (BitmapDrawable) getResources().getDrawable(R.drawable.recommend_star);
		bdRecommendHalfStar = (BitmapDrawable) getResources().getDrawable(R.drawable.recommend_half_star);

		return mView;
	}

	/**
	 * Sizes are converted from dp to pixels before being handed to the chart; only the top margin
	 * is non-zero, while "enable_focus_formation" and "chart_label_y" are passed as plain numbers.
	 */
	private void initChart() {
		Map<String, Float> layoutParams = new HashMap<String, Float>();
		layoutParams.put("chart_legend_height", Utils.convertDpToPixel(0, mContext));
		layoutParams.put("chart_legend_width_margin", Utils.convertDpToPixel(0, mContext));
		layoutParams.put("chart_title_width_margin", Utils.convertDpToPixel(0, mContext));
		layoutParams.put("chart_margin_top", Utils.convertDpToPixel(24, mContext));
		layoutParams.put("focus_height", Utils.convertDpToPixel(0, mContext));
		layoutParams.put("enable_focus_formation", 0f);
		layoutParams.put("chart_label_y", Float.valueOf(20));
		mAirPlanChart.setDisplayOption(layoutParams);
	}

	/**
	 * Adds nothing to the saved state: everything the fragment shows is rebuilt from its arguments
	 * and the database.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Undoes the registration made in onResume, and releases the typed array, which onResume
	 * obtains again.
	 */
	@Override
	public void onPause() {
		getActivity().unregisterReceiver(mBroadcast);
		super.onPause();

		if (mColorSeries != null)
			mColorSeries.recycle();
	}

	@Override
	public void onResume() {
		super.onResume();

		// All three actions reach the same receiver, but its onReceive acts only on the first one,
		// the device update.
		getActivity().registerReceiver(mBroadcast, new IntentFilter("com.sytabex.planair.device.aqxupdate"));
		getActivity().registerReceiver(mBroadcast, new IntentFilter("com.sytabex.planair.location.aqxupdate"));
		getActivity().registerReceiver(mBroadcast, new IntentFilter("com.sytabex.planair.device.rename"));

		// Must be obtained before the history callback posted below runs, since that callback
		// reads its first color.
		mColorSeries = mContext.getResources().obtainTypedArray(R.array.chart_series);

		// The unit may have changed in settings while paused. The y labels and color thresholds
		// are reset and the old series are dropped, and the history reload posted below draws
		// them again in the new unit.
		if (mDatatype == AirPlanChartFragment.TYPE_TEMPARATURE) {
			boolean unit = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TemperaturUnit", true);
			if (unit != mTemperaturUnit) {
				mTemperaturUnit = unit;
				double[] targetValues = new double[] {-10, 0, 10, 20, 30, 40};
				if (mTemperaturUnit == false) {
					targetValues = new double[] {0, 20, 40, 60, 80, 110};
				}
				mAirPlanChart.clearValueColor();
				for (Map.Entry<Integer, Integer> entry : Utils.getTemperatureStandard(getActivity()).entrySet()) {
					// Thresholds are re-added from the Celsius standard, converted and rounded
					// when Fahrenheit is selected, as in onCreateView.
					mAirPlanChart.addValueColor(mTemperaturUnit ? entry.getKey() : Math.round(Utils.temperatureC2F(entry.getKey())), entry.getValue());
				}
				mAirPlanChart.setLabelYValues(targetValues);
				mAirPlanChart.clearSeries();
			}
		}

		// A maxDatetime of -1 asks for the newest 20 hours without a progress dialog and replaces
		// all series.
		mHandler.postDelayed(new Runnable() { 
			public void run() { 
				refreshHistory(false, -1, true);
			} 
		}, 300);

		// The three loads are spread over 300, 500 and 1000 ms rather than started together.
		mHandler.postDelayed(new Runnable() { 
			public void run() { 
				refreshRecommended();
			} 
		}, 500);

		mHandler.postDelayed(new Runnable() { 
			public void run() { 
				refreshAvgStatus();
			} 
		}, 1000);
	}


	@Override
	public void onDestroy() {

		super.onDestroy();
		// Uses the loader given through setImageLoader.
		mImageLoader.clear();
	}

	/**
	 * Averages mColumn over the last hour for this device and shows it as a status sentence under
	 * the current value.
	 */
	private void refreshAvgStatus() {
		if (mContext == null) return;
		final AirPlanDatabaseHelper.AsyncQueryCallback callback = new AirPlanDatabaseHelper.AsyncQueryCallback() {
			@Override
			public void success(JSONArray results) {
				if (getActivity() == null) return;
				try {
					if (results.length() > 0) {
						JSONObject cur = results.getJSONObject(0);
						// With GROUP BY macAddress and a single address, the first row holds the
						// only average.
						float value=(float) cur.getDouble(mColumn); 
						String status=null;
						String unit="";
						// Each type picks a status template and unit; the template is then filled
						// with the rounded average and the unit, for example 42.6 becomes 43.
						if (mDatatype == AirPlanChartFragment.TYPE_PM100) {
							status=Utils.getPM100AvgStatus(mContext, value);
							unit=getResources().getString(R.string.aqx_condition_unit_pm);
						} else if (mDatatype == AirPlanChartFragment.TYPE_CO2) {
							status=Utils.getCO2AvgStatus(mContext, value);
							unit=getResources().getString(R.string.aqx_condition_unit_ppm);
						} else if (mDatatype == AirPlanChartFragment.TYPE_HUMIDITY) {
							status=Utils.getHumidityAvgStatus(mContext, value);
							unit=getResources().getString(R.string.aqx_condition_unit_percentage);
						} else if (mDatatype == AirPlanChartFragment.TYPE_TEMPARATURE) {
							status=Utils.getTemperatureAvgStatus(mContext, value);
							unit=getResources().getString(R.string.aqx_condition_unit_temperature);
							if (mTemperaturUnit == false) unit=getResources().getString(R.string.aqx_condition_unit_temperature_f);
						} else if (mDatatype == AirPlanChartFragment.TYPE_PM25) {
							status=Utils.getPM25AvgStatus(mContext, value);
							unit=getResources().getString(R.string.aqx_condition_unit_pm);
						} else if (mDatatype == AirPlanChartFragment.TYPE_VOC) {
							status=Utils.getVOCAvgStatus(mContext, value);
							unit=getResources().getString(R.string.aqx_condition_unit_ppb);
							// For SKU2 devices the gas template and ppm unit replace the VOC ones.
							if (mSku2){
								status=Utils.getGasAvgStatus(mContext, value);
								unit=getResources().getString(R.string.aqx_condition_unit_ppm);
							}
						} 

						// Status stays null when no type matched, and the sentence is then hidden.
						if (tvDescription!=null && status!=null){
							status = String.format(status, Math.round(value),unit);
							tvDescription.setVisibility(View.VISIBLE);
							tvDescription.setText(status);
						}else tvDescription.setVisibility(View.INVISIBLE);


					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failure() {
				LOG.error("query failed");
			}
		};

		List<String> columns = new ArrayList<String>();
		columns.add("macAddress");
		columns.add("MAX(meatureDatetime)" + " AS " + "lastestMeatureDatetime");
		columns.add(String.format("AVG(%s)", mColumn) + " AS " + mColumn);

		List<String> selectionArgs = new ArrayList<String>();
		// The first term with the "-1" argument leaves out rows whose value is -1.
		String condition = String.format("(%s <> ? OR %s <> null)", mColumn, mColumn);
		selectionArgs.add("-1");

		condition += " AND macAddress=?";
		selectionArgs.add(macAddress);

		condition += " AND meatureDatetime>=?";
		// Timestamps are epoch seconds, so subtracting 3600 keeps only the last hour.
		selectionArgs.add(String.valueOf(Calendar.getInstance().getTimeInMillis()/1000 - 3600));

		// Grouped by address with limit "0,20" (offset 0, at most 20 rows).
		AirPlanDatabaseHelper.asyncQuery(
				getActivity(), 
				"tblAQX", 
				columns.toArray(new String[columns.size()]), condition, 
				selectionArgs.toArray(new String[selectionArgs.size()]), 
				"macAddress", 
				null, 
				null, 
				"0,20", 
				callback);

	}

	/**
	 * Loads up to five events with status 'y', sorted by the score for the shown type, and shows
	 * one picked at random with the top ones favored.
	 */
	private void refreshRecommended() {
		final AirPlanDatabaseHelper.AsyncQueryCallback callback = new AirPlanDatabaseHelper.AsyncQueryCallback() {
			@Override
			public void success(JSONArray results) {
				if (getActivity() == null) return;
				if (getActivity().getFilesDir() == null) return;
				if (getActivity().getFilesDir().getAbsoluteFile() == null) return;
				// With no events the recommendation view stays hidden.
				if (results == null || results.length() <= 0)  return;

				Random random = new Random();
				int len = results.length();
				random.nextGaussian();
				// For 5 events range is 25 and pick is 0..24: picks 12..24 give index 0, 6..11
				// index 1, 3..5 index 2, 1..2 index 3 and 0 index 4, so the chances are 13, 6, 3,
				// 2 and 1 in 25.
				int range = len * len;
				int pick = random.nextInt(range);

				// pick a rank by halving the range: higher ranked events are chosen more often
				int accumulate = 0;
				int threshold = (int) Math.floor(range / 2);

				while (threshold > pick) {
					threshold = (int) Math.floor(threshold / 2);
					++accumulate;
				}
				// The halving can overshoot short lists: with 2 events range is 4, pick 0 yields
				// 2, and it is clamped to index 1.
				if (accumulate >= len) accumulate = len - 1;

				try {
					// A null event leaves the view unchanged and hidden if it was hidden.
					AirEvent ae = AirEvent.loadFromDatabase(results.getJSONObject(accumulate));
					if (ae == null) return;
					mRecommendedView.setVisibility(View.VISIBLE);
					// Title and description hold HTML markup, so they are rendered through
					// Html.fromHtml.
					if (mRecommendTitle != null) mRecommendTitle.setText(Html.fromHtml(ae.getTitle()));
					if (mRecommendDescription != null) mRecommendDescription.setText(Html.fromHtml(ae.getDescription()));

					if (mRecommendPhoto != null) {
						// Thumbnails are cached as files named by event id under "binary/ae" in
						// the app files directory; mkdirs creates the folder first.
						File localPath = new File(getActivity().getFilesDir().getAbsoluteFile() + "/binary/ae");	
						localPath.mkdirs();
						mImageLoader.loadImage(
								mRecommendPhoto, 
								localPath.getAbsolutePath() + "/" + String.valueOf(ae.getId()) + ".png", 
								ae.getBinaryThumbnail());						
					}

					if (mRecommendScoreContainer != null) {
						// Old score rows are removed first; then one row is added for each
						// positive score.
						mRecommendScoreContainer.removeAllViews();
						if (ae.getPmScore() > 0) appendRecommendScore(mRecommendScoreContainer, ae.getPmScore(), R.string.aqx_condition_data_pm);
						if (ae.getCo2Score() > 0) appendRecommendScore(mRecommendScoreContainer, ae.getCo2Score(), R.string.aqx_condition_data_co2);
						if (ae.getVocScore() > 0) appendRecommendScore(mRecommendScoreContainer, ae.getVocScore(), R.string.aqx_condition_data_voc);
						if (ae.getTemperatureScore() > 0) appendRecommendScore(mRecommendScoreContainer, ae.getTemperatureScore(), R.string.aqx_condition_data_temperature);
						if (ae.getHumidityScore() > 0) appendRecommendScore(mRecommendScoreContainer, ae.getHumidityScore(), R.string.aqx_condition_data_humidity);
					}

				} catch (JSONException e) {

				} catch (Exception e) {

				}
			}

			@Override
			public void failure() {

			}
		};

		List<String> selectionArgs = new ArrayList<String>();
		String condition = "status='y'";

		String orderBy = "";
		// PM100 and PM25 both sort by pmScore; an unmatched type gives an empty order.
		if (mDatatype == AirPlanChartFragment.TYPE_PM100) {
			orderBy += "pmScore DESC ";
		} else if (mDatatype == AirPlanChartFragment.TYPE_CO2) {
			orderBy += "co2Score DESC ";
		} else if (mDatatype == AirPlanChartFragment.TYPE_HUMIDITY) {
			orderBy += "humidityScore DESC ";
		} else if (mDatatype == AirPlanChartFragment.TYPE_TEMPARATURE) {
			orderBy += "temperatureScore DESC ";
		} else if (mDatatype == AirPlanChartFragment.TYPE_PM25) {
			orderBy += "pmScore DESC ";
		} else if (mDatatype == AirPlanChartFragment.TYPE_VOC) {
			orderBy += "vocScore DESC ";
		}

		// "0,5" limits the choice to the five highest-scored events.
		AirPlanDatabaseHelper.asyncQuery(
				getActivity(), 
				"tblAirEvent", 
				null, 
				condition, 
				selectionArgs.toArray(new String[selectionArgs.size()]), 
				null, 
				null, 
				orderBy, 
				"0,5", 
				callback);
	}

	private void appendRecommendScore(LinearLayout parent, int score, int typeStringResourceId) {
		// Each row is inflated into mRecommendScoreContainer, not into the given parent.
		LinearLayout ll = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_air_event_score, mRecommendScoreContainer, false);
		((TextView) ll.findViewById(R.id.airplan_effect_title)).setText(typeStringResourceId);

		// one star per two points, a half star for a remaining point
		while (score > 0) {
			ImageView imageView = new ImageView(getActivity());
			// Every star is 12 dp square.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					Math.round(Utils.convertDpToPixel(12, getActivity())), 
					Math.round(Utils.convertDpToPixel(12, getActivity())));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (score >= 2) {
				imageView.setImageDrawable(bdRecommendStar);
			} else {
				imageView.setImageDrawable(bdRecommendHalfStar);
			}
			ll.addView(imageView, lp);
			score -= 2;
		}

		mRecommendScoreContainer.addView(ll);
	}

	/**
	 * Reads the newest stored reading and uses the service's in-memory reading instead when that
	 * one is newer.
	 */
	private void loadInformationFromDatabase() {
		final AirPlanDatabaseHelper.AsyncQueryCallback callback = new AirPlanDatabaseHelper.AsyncQueryCallback() {
			@Override
			public void success(JSONArray results) {
				if (getActivity() == null) return;
				try {
					if (results != null && results.length() > 0) {
						JSONObject result = results.getJSONObject(0);

						mAQXCondition  = new AQXCondition();
						AirPlanDatabaseHelper.toObject(result, mAQXCondition);

						// This replaces the argument address, which matters when it was empty and
						// the newest row of any device was loaded.
						macAddress = result.getString("macAddress");						

						// A reading cached by AirPlanService for this address wins only when its
						// publish tick is strictly newer.
						if (AirPlanService.MAC_AQX_CONDITION != null && AirPlanService.MAC_AQX_CONDITION.containsKey(macAddress)) {
							AQXCondition temp = AirPlanService.MAC_AQX_CONDITION.get(macAddress);
							if ((temp.getPublishTimeTick() > mAQXCondition.getPublishTimeTick())) {
								mAQXCondition = temp;
							}
						}
						refreshData(mAQXCondition);
					}
				} catch (JSONException e) {

				}
			}

			@Override
			public void failure() {
				mProgress.dismiss();
			}
		};

		List<String> selectionArgs = new ArrayList<String>();
		String condition;

		if (macAddress != null && macAddress.length() > 0) {
			condition = "macAddress=?";
			selectionArgs.add(macAddress);
		} else {
			// With no address, any row with a non-empty address can match.
			condition = "macAddress<>''";
		}

		// Newest first, with _id breaking ties, limited to one row.
		AirPlanDatabaseHelper.asyncQuery(
				getActivity(), 
				"tblAQX", 
				null, 
				condition, 
				selectionArgs.toArray(new String[selectionArgs.size()]), 
				null, 
				null, 
				"meatureDatetime DESC,_id DESC", 
				"0,1", 
				callback);
	}

	/**
	 * Rebuilds the sensor grid and fills each cell, fills the large current value for mDatatype,
	 * then starts refreshTrend; callers set mAQXCondition to the same object first, since
	 * refreshTrend reads that field.
	 */
	private void refreshData(AQXCondition aqxCondition) {
		// The header value is the PSI with no decimals.
		mAirPlanConditionView.setValue(String.format("%.0f",aqxCondition.getPSI()));

		if (mSku2){
			if (INDOOR_DATA_SKU2 == null) {
				INDOOR_DATA_SKU2 = new ArrayList<AirPlanGridData>();
				INDOOR_DATA_SKU2.add(new AirPlanGridData("pm100", getResources().getString(R.string.aqx_condition_data_dust), getResources().getString(R.string.aqx_condition_formatter)));
				INDOOR_DATA_SKU2.add(new AirPlanGridData("temperature", getResources().getString(R.string.aqx_condition_data_temperature), getResources().getString(R.string.aqx_condition_formatter_temperature)));
				INDOOR_DATA_SKU2.add(new AirPlanGridData("voc", getResources().getString(R.string.aqx_condition_data_gas), getResources().getString(R.string.aqx_condition_formatter)));
				INDOOR_DATA_SKU2.add(new AirPlanGridData("humidity", getResources().getString(R.string.aqx_condition_data_humidity), getResources().getString(R.string.aqx_condition_formatter_humidity)));
			}	
			// Four cells in two columns make a 2 x 2 grid.
			mConditionContainer.setColumnCount(2);
			createInformationData(INDOOR_DATA_SKU2, mConditionContainer);
		}else{
			createInformationData(INDOOR_DATA, mConditionContainer);	
		}
		

		// The tag was set by createInformationData just above.
		Map<String, AirPlanGridData> mapData = (Map<String, AirPlanGridData>) mConditionContainer.getTag();

		for (Map.Entry<String, AirPlanGridData> entry : mapData.entrySet()) {
			float value = 0f;
			String sValue = null;
			String sStatus = null;
			AirPlanGridData airPlanGridData = entry.getValue();

			// Defaults to ready, so cells without a sensor state show their value normally.
			byte sensorState = AQXCondition.SensorState.PLANAIR_SENSOR_READY.getValue();
			if (airPlanGridData.tvValue != null) {
				// Keys that match no branch print as "0", since Float.MIN_VALUE is a tiny positive
				// number.
				value = Float.MIN_VALUE;
				String name = entry.getKey();
				if (name.equalsIgnoreCase("pm25")) {
					value = aqxCondition.getPM25();
					// Readings below 1 show as "<1" and readings of 500 or more as ">500"; others
					// fall through to number formatting below.
					if (value < 1)
						sValue = "<1";
					else if (value >= 500)
						sValue = ">500";
					sStatus = Utils.getPM25Status(mContext, aqxCondition);
					sensorState = aqxCondition.getSensorPM25();
				} else if (name.equalsIgnoreCase("no2")) {
					value = aqxCondition.getNO2();
				} else if (name.equalsIgnoreCase("temperature")) {
					value = aqxCondition.getTemperature();
					sensorState = aqxCondition.getSensorTemperature();
					sValue = aqxCondition.getFormattedTemperature(mContext, true);
					sStatus = Utils.getTemperatureStatus(mContext, aqxCondition);

					// The temperature text can only shrink to the dimension value, never grow.
					float size = airPlanGridData.tvValue.getTextSize();
					float minSize = getResources().getDimension(R.dimen.home_data_item_font_size_temperature);
					if (minSize < size) airPlanGridData.tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize);
				} else if (name.equalsIgnoreCase("pm100")) {
					value = aqxCondition.getPM100();
					if (value < 1)
						sValue = "<1";
					else if (value >= 1000)
						sValue = ">1000";
					sStatus = Utils.getPM100Status(mContext, aqxCondition);
					sensorState = aqxCondition.getSensorPM100();
				} else if (name.equalsIgnoreCase("co")) {
					value = aqxCondition.getCO();
				} else if (name.equalsIgnoreCase("humidity")) {
					value = aqxCondition.getHumidity();
					sensorState = aqxCondition.getSensorHumidity();
					sStatus = Utils.getHumidityStatus(mContext, aqxCondition);
				} else if (name.equalsIgnoreCase("o3")) {
					value = aqxCondition.getO3();
				} else if (name.equalsIgnoreCase("so2")) {
					value = aqxCondition.getSO2();
				} else if (name.equalsIgnoreCase("co2")) {
					value = aqxCondition.getCO2();
					sensorState = aqxCondition.getSensorCO2();
					sStatus = Utils.getCO2Status(mContext, aqxCondition);
				} else if (name.equalsIgnoreCase("voc")) {
					value = aqxCondition.getVOC();
					sensorState = aqxCondition.getSensorVOC();
					sStatus = Utils.getVOCStatus(mContext, aqxCondition);
				} else if (name.equalsIgnoreCase("battery")) {
					value = aqxCondition.getBatteryLevel();
				}

				// Without a preset string, the cell's format string is used if it has one,
				// otherwise "%.0f".
				if (sValue == null) {
					sValue = String.format("%.0f", value);
					if (airPlanGridData.valueFomater != null)
						sValue = String.format(airPlanGridData.valueFomater, value);
				}

				airPlanGridData.tvValue.setText(sValue);

				if (sStatus != null) {
					airPlanGridData.tvStatus.setText(sStatus);
					airPlanGridData.tvStatus.setVisibility(View.VISIBLE);
				} else {
					airPlanGridData.tvStatus.setVisibility(View.GONE);
				}

				// Any sensor state other than ready or off replaces the value with the not-ready
				// text and hides the status; off is treated like ready.
				Resources resourecs = getActivity().getResources();
				if (sensorState != AQXCondition.SensorState.PLANAIR_SENSOR_READY.getValue() &&
						sensorState != AQXCondition.SensorState.PLANAIR_SENSOR_OFF.getValue()) {
					airPlanGridData.tvValue.setText(resourecs.getString(R.string.airplan_sensor_data_not_ready));
					airPlanGridData.tvValue.setTextColor(resourecs.getColor(R.color.airplan_sensor_data_not_ready));
					if (airPlanGridData.tvStatus != null) airPlanGridData.tvStatus.setVisibility(View.INVISIBLE);
				} else {
					airPlanGridData.tvValue.setTextColor(resourecs.getColor(R.color.airplan_home_label));
				}
			}


			

			// The views are looked up again from the chart group.
			mChartCurrentValue = (TextView) mChartGroupView.findViewById(R.id.home_landscape_item_value);
			mChartCurrentTrend = (ImageView) mChartGroupView.findViewById(R.id.home_landscape_item_trend);			

			mChartGroupView.setVisibility(View.VISIBLE);


			sValue = null;
			value = 0;
			sStatus = null;
			sensorState = AQXCondition.SensorState.PLANAIR_SENSOR_READY.getValue();

			// Same selection and clamping as in the grid, but chosen by mDatatype: PM100 shows
			// "<1" below 1 and ">1000" at 1000 or more.
			if (mDatatype == AirPlanChartFragment.TYPE_PM100) {
				value = aqxCondition.getPM100();
				if (value < 1)
					sValue = "<1";
				else if (value >= 1000)
					sValue = ">1000";
				sStatus = Utils.getPM100Status(mContext, aqxCondition);
				sensorState = aqxCondition.getSensorPM100();
			} else if (mDatatype == AirPlanChartFragment.TYPE_CO2) {
				value = aqxCondition.getCO2();
				sStatus = Utils.getCO2Status(mContext, aqxCondition);
				sensorState = aqxCondition.getSensorCO2();
			} else if (mDatatype == AirPlanChartFragment.TYPE_HUMIDITY) {
				value = aqxCondition.getHumidity();
				sStatus = Utils.getHumidityStatus(mContext, aqxCondition);
				sensorState = aqxCondition.getSensorHumidity();
			} else if (mDatatype == AirPlanChartFragment.TYPE_TEMPARATURE) {
				value = aqxCondition.getTemperature();
				sStatus = Utils.getTemperatureStatus(mContext, aqxCondition);
				// Temperature uses the string formatted by AQXCondition.
				sValue = aqxCondition.getFormattedTemperature(getActivity(), true);
				sensorState = aqxCondition.getSensorTemperature();
			} else if (mDatatype == AirPlanChartFragment.TYPE_PM25) {
				value = aqxCondition.getPM25();
				if (value < 1)
					sValue = "<1";
				else if (value >= 500)
					sValue = ">500";
				sStatus = Utils.getPM25Status(mContext, aqxCondition);
				sensorState = aqxCondition.getSensorPM25();
			} else if (mDatatype == AirPlanChartFragment.TYPE_VOC) {
				value = aqxCondition.getVOC();
				sStatus = Utils.getVOCStatus(mContext, aqxCondition);
				sensorState = aqxCondition.getSensorVOC();
			}

			if (mChartCurrentValue!=null) {
				if (sValue != null) {
					mChartCurrentValue.setText(sValue);
				} else {
					mChartCurrentValue.setText(String.format("%.0f", value));
				}
				Resources resourecs = getActivity().getResources();
				// A not-ready sensor also clears the status, so the status view is hidden below.
				if (sensorState != AQXCondition.SensorState.PLANAIR_SENSOR_READY.getValue() &&
						sensorState != AQXCondition.SensorState.PLANAIR_SENSOR_OFF.getValue()) {
					mChartCurrentValue.setText(resourecs.getString(R.string.airplan_sensor_data_not_ready));
					mChartCurrentValue.setTextColor(resourecs.getColor(R.color.airplan_sensor_data_not_ready));
					sStatus = null;
				} else {
					mChartCurrentValue.setTextColor(resourecs.getColor(R.color.airplan_home_label));
				}		
			}

			if (mChartCurrentStatus!=null) {
				if (sStatus != null) {
					mChartCurrentStatus.setText(sStatus);
					mChartCurrentStatus.setVisibility(View.VISIBLE);
				} else {
					mChartCurrentStatus.setVisibility(View.GONE);
				}
			}

		}

		// Must follow the grid rebuild, because refreshTrend reads the container tag.
		refreshTrend();

	}

	/**
	 * Removes the old cells and inflates one per entry, sized from the parent's current pixel
	 * width and height divided by the column and row counts, then stores a key-to-cell map in the
	 * parent's tag.
	 */
	private void createInformationData(List<AirPlanGridData> list, GridLayout parent) {
		if (parent != null) {
			parent.removeAllViews();
			int nElementCount = list.size();
			Map<String, AirPlanGridData> mapData = new HashMap<String, AirPlanGridData>();

			int columnCount = parent.getColumnCount();
			// Integer division: 4 cells in 2 columns give 2 rows.
			int rowCount = (int) Math.floor(list.size() / columnCount); 

			for (int i = 0; i < nElementCount; i++) {
				RelativeLayout viewGroup;
				AirPlanGridData airPlanGridData = list.get(i);
				LayoutInflater inflater = LayoutInflater.from(mContext);

				viewGroup = (RelativeLayout) inflater.inflate(R.layout.fragment_home_information_data_item_landscape_small, null, false);

				GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
				layoutParams.width = parent.getWidth() / columnCount;
				layoutParams.height = parent.getHeight() / rowCount;
				parent.addView(viewGroup, layoutParams);

				// The splitter is hidden in the last column; with 2 columns, cells 1 and 3.
				if (((i % columnCount) == (columnCount - 1)) || airPlanGridData == null) {
					View splitter = viewGroup.findViewById(R.id.home_landscape_item_splitter);
					splitter.setVisibility(View.INVISIBLE);
				}

				// A null entry keeps its empty cell but gets no map entry.
				if (airPlanGridData == null) continue;

				TextView titleTextView = (TextView) viewGroup.findViewById(R.id.home_landscape_item_title);
				titleTextView.setText(airPlanGridData.name);

				airPlanGridData.tvValue = (TextView) viewGroup.findViewById(R.id.home_landscape_item_value);
				airPlanGridData.ivTrend = (ImageView) viewGroup.findViewById(R.id.home_landscape_item_trend);
				airPlanGridData.tvStatus = (TextView) viewGroup.findViewById(R.id.home_landscape_item_status);
				// The trend and status stay hidden until refreshTrend and refreshData show them.
				airPlanGridData.ivTrend.setVisibility(View.INVISIBLE);
				airPlanGridData.tvStatus.setVisibility(View.INVISIBLE);

				// Entries with the same key overwrite each other, so the map keeps the last one.
				mapData.put(airPlanGridData.key, airPlanGridData); 
			}

			parent.setTag(mapData);
		}
	}

	/**
	 * Averages every column over the last HomeFragment.TREND_PERIOD seconds for this device and
	 * shows an up, down or flat arrow for each cell and for the large value.
	 */
	protected void refreshTrend() {
		final AirPlanDatabaseHelper.AsyncQueryCallback callback = new AirPlanDatabaseHelper.AsyncQueryCallback() {
			@Override
			public void success(JSONArray results) {
				if (results == null)
					return;
				int length = results.length();

				try {
					if (length > 0) {
						JSONObject cur = results.getJSONObject(0);
						Drawable drawable = null;

						Map<String, AirPlanGridData> mapData = (Map<String, AirPlanGridData>) mConditionContainer.getTag();
						for (Map.Entry<String, AirPlanGridData> entry : mapData.entrySet()) {
							AirPlanGridData airPlanGridData = entry.getValue();
							if (airPlanGridData.tvValue != null) {
								String name = entry.getKey();
								drawable = null;
								// Only pm25 checks that the key is present; for the others
								// getDouble throws JSONException when the key is absent, which
								// ends the loop in the catch below.
								if (name.equalsIgnoreCase("pm25") && cur.has("pm25")) {
									drawable = getTrendDrawable(name, cur, mAQXCondition.getPM25());
								} else if (name.equalsIgnoreCase("no2")) {
									drawable = getTrendDrawable(name, cur, mAQXCondition.getNO2());
								} else if (name.equalsIgnoreCase("temperature")) {
									drawable = getTrendDrawable(name, cur, mAQXCondition.getTemperature());
								} else if (name.equalsIgnoreCase("pm100")) {
									drawable = getTrendDrawable(name, cur, mAQXCondition.getPM100());
								} else if (name.equalsIgnoreCase("co")) {
									drawable = getTrendDrawable(name, cur, mAQXCondition.getCO());
								} else if (name.equalsIgnoreCase("humidity")) {
									drawable = getTrendDrawable(name, cur, mAQXCondition.getHumidity());
								} else if (name.equalsIgnoreCase("o3")) {
									drawable = getTrendDrawable(name, cur, mAQXCondition.getO3());
								} else if (name.equalsIgnoreCase("so2")) {
									drawable = getTrendDrawable(name, cur, mAQXCondition.getSO2());
								} else if (name.equalsIgnoreCase("co2")) {
									drawable = getTrendDrawable(name, cur, mAQXCondition.getCO2());
								} else if (name.equalsIgnoreCase("voc")) {
									drawable = getTrendDrawable(name, cur, mAQXCondition.getVOC());
								}
								if (drawable != null) {
									airPlanGridData.ivTrend.setImageDrawable(drawable);
									airPlanGridData.ivTrend.setVisibility(View.VISIBLE);
								}
							}
						}

						// The large arrow is set even when no type matched, which clears it with
						// null.
						if (mChartCurrentTrend != null) {
							drawable = null;

							if (mDatatype == AirPlanChartFragment.TYPE_PM100) {
								drawable = getTrendDrawable(AirPlanChartFragmentLandscape.this.mColumn, cur, mAQXCondition.getPM100());
							} else if (mDatatype == AirPlanChartFragment.TYPE_CO2) {
								drawable = getTrendDrawable(AirPlanChartFragmentLandscape.this.mColumn, cur, mAQXCondition.getCO2());
							} else if (mDatatype == AirPlanChartFragment.TYPE_HUMIDITY) {
								drawable = getTrendDrawable(AirPlanChartFragmentLandscape.this.mColumn, cur, mAQXCondition.getHumidity());
							} else if (mDatatype == AirPlanChartFragment.TYPE_TEMPARATURE) {
								drawable = getTrendDrawable(AirPlanChartFragmentLandscape.this.mColumn, cur, mAQXCondition.getTemperature());
							} else if (mDatatype == AirPlanChartFragment.TYPE_PM25) {
								drawable = getTrendDrawable(AirPlanChartFragmentLandscape.this.mColumn, cur, mAQXCondition.getPM25());
							} else if (mDatatype == AirPlanChartFragment.TYPE_VOC) {
								drawable = getTrendDrawable(AirPlanChartFragmentLandscape.this.mColumn, cur, mAQXCondition.getVOC());
							}

							mChartCurrentTrend.setImageDrawable(drawable);
						}

					} 
				} catch (JSONException e) {

				}
			}

			@Override
			public void failure() {
				Log.i(TAG, "get trend failed");
			}
		};

		List<String> columns = new ArrayList<String>();
		columns.add("AVG(pm25) AS pm25");
		columns.add("AVG(no2) AS no2");
		columns.add("AVG(temperature) AS temperature");
		columns.add("AVG(pm100) AS pm100");
		columns.add("AVG(co) AS co");
		columns.add("AVG(humidity) AS humidity");
		columns.add("AVG(o3) AS o3");
		columns.add("AVG(so2) AS so2");
		columns.add("AVG(co2) AS co2");
		columns.add("AVG(voc) AS voc");

		List<String> selectionArgs = new ArrayList<String>();
		String condition = "macAddress=?";
		selectionArgs.add(macAddress);

		condition += " AND meatureDatetime > ?";
		Calendar calendar = Calendar.getInstance();
		selectionArgs.add(String.valueOf(calendar.getTimeInMillis()/1000 - HomeFragment.TREND_PERIOD));

		// Without GROUP BY the aggregates return a single row.
		AirPlanDatabaseHelper.asyncQuery(
				getActivity(), 
				"tblAQX", 
				columns.toArray(new String[columns.size()]), 
				condition, 
				selectionArgs.toArray(new String[selectionArgs.size()]), 
				null, 
				null, 
				"meatureDatetime DESC", 
				null, 
				callback);
	}

	/**
	 * A current value above the period average gives the up arrow, below it the down arrow, and
	 * equal the flat one; for example, 40 against an average of 35.2 gives up.
	 */
	protected Drawable getTrendDrawable(String name, JSONObject cur, float value) throws JSONException {
		Drawable drawable = null;
		Double  result = cur.getDouble(name);

		if (value > result) {
			drawable = getActivity().getResources().getDrawable(R.drawable.home_trend_up);
		} else if (value < result) {
			drawable = getActivity().getResources().getDrawable(R.drawable.home_trend_down);
		} else {
			drawable = getActivity().getResources().getDrawable(R.drawable.home_trend_no);
		}

		return drawable;
	}


	/**
	 * Loads hourly averages of mColumn for this device, at most 20 hours. With maxDatetime above
	 * zero it pages after that time when ascending, or before it otherwise, and merges into the
	 * existing series; without it, the series are replaced.
	 */
	public void refreshHistory(boolean activeProgress, final long maxDatetime, final boolean ascending) {

		if (mContext == null) return;
		final AirPlanDatabaseHelper.AsyncQueryCallback callback = new AirPlanDatabaseHelper.AsyncQueryCallback() {
			@Override
			public void success(JSONArray results) {
				// An empty page sets the chart's no-more flag.
				if(results.length() == 0){
					mAirPlanChart.setNoMore(true);
				}
				// Starting at MAX and MIN lets the first sample set both ends; with no rows they
				// stay crossed, no x ticks are made, and the event query matches nothing.
				long[] meatureDatetimeRange = new long[2]; 	
				try {
					Map<String, AirPlanChartSeries> listSeries = new HashMap<String, AirPlanChartSeries>();
					int length = results.length();
					meatureDatetimeRange[0] = Long.MAX_VALUE;
					meatureDatetimeRange[1] = Long.MIN_VALUE;
					long lastestMeatureDatetime = Long.MIN_VALUE;
					for (int i = 0; i < length; ++i) {
						JSONObject cur = results.getJSONObject(i);
						if (cur.has("meatureDatetime") && cur.has(mColumn) && cur.has("macAddress")) {
							// The hour string is parsed as UTC and turned into epoch seconds, for
							// example the start of the 14:00 hour.
							long meatureDatetime = (long) (Utils.datetimeFormat_UTC.parse(cur.getString("meatureDatetime")).getTime() / 1e3);
							if (meatureDatetime < meatureDatetimeRange[0]) meatureDatetimeRange[0] = meatureDatetime;
							if (meatureDatetime > meatureDatetimeRange[1]) meatureDatetimeRange[1] = meatureDatetime;
							if (cur.has("lastestMeatureDatetime") && lastestMeatureDatetime < cur.getLong("lastestMeatureDatetime")) {
								lastestMeatureDatetime = cur.getLong("lastestMeatureDatetime");
							}
							AirPlanChartSeries series = null;
							String macAddress = cur.getString("macAddress");

							// One series per address, named from its device preferences and
							// colored with the first chart_series color, or gray if that entry is
							// missing.
							if (listSeries.containsKey(macAddress) == false) {
								series = new AirPlanChartSeries();
								series.setName(macAddress);

								SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
								String name = devicePreference.getString("name", macAddress);
								if (name != null && name.length() > 0)
									series.setName(name);

								series.setFillPreviousData(true);						
								series.setColor(mColorSeries.getColor(0, Color.parseColor("#80808080")));
								listSeries.put(macAddress, series);	
							} else {
								series = listSeries.get(macAddress);		
							}

							Double value = cur.getDouble(AirPlanChartFragmentLandscape.this.mColumn);

							// For Fahrenheit, chart values are converted here to match the
							// converted thresholds and labels.
							if (AirPlanChartFragmentLandscape.this.mDatatype == AirPlanChartFragment.TYPE_TEMPARATURE && AirPlanChartFragmentLandscape.this.mTemperaturUnit == false) {
								value = Utils.temperatureC2F(value);
							}

							series.add(meatureDatetime, value);
						}
					}

					// Updates are locked while the labels and series change and unlocked after the
					// catch, so a parse error still unlocks the chart.
					mAirPlanChart.lockUpdate(true);

					int dateTickerField = Calendar.HOUR;
					int dateTickerValue = -1;
					mAirPlanChart.setLabelXFormatter(mHourFormatter);
					mAirPlanChart.setLabelXLabel2Formatter(mHourLabel2Formatter);
					mAirPlanChart.setLabelFocusFormatter(m24HourFormatter);

					// hourly x-axis ticks from the newest to the oldest sample
					Calendar calendar;
					List<Long> xValues = new ArrayList<Long>();
					// Example: samples from 10:00 to 13:00 give ticks 13, 12, 11 and 10.
					for (long tick = meatureDatetimeRange[1]; 
							!(tick < meatureDatetimeRange[0]);) {
						xValues.add(tick);
						calendar = Calendar.getInstance();
						calendar.setTimeInMillis(tick * 1000);
						calendar.add(dateTickerField, dateTickerValue);
						tick = calendar.getTimeInMillis() / 1000;
					}

					length = xValues.size();
					long[] values = new long[length];
					for (int i = 0; i < length; ++i) {
						values[i] = xValues.get(i);
					}

					// When paging, points are added to the chart's series under the same key, and
					// series the chart does not yet have are put whole.
					if (maxDatetime > 0) {
						for (Map.Entry<String, AirPlanChartSeries> entry : listSeries.entrySet()) {
							AirPlanChartSeries series = mAirPlanChart.getSeries(entry.getKey());
							if (series == null) {
								mAirPlanChart.putSeries(entry.getKey(), entry.getValue());
							} else {
								LongSparseArray<Double> data = entry.getValue().getData();
								for (int i = 0, l = data.size(); i < l; ++i) {
									series.add(data.keyAt(i), data.valueAt(i));
								}
							}
						}
					} else {
						AirPlanChartFragmentLandscape.this.mAirPlanChart.clearSeries();
						for (Map.Entry<String, AirPlanChartSeries> entry : listSeries.entrySet()) {
							mAirPlanChart.putSeries(entry.getKey(), entry.getValue());
						}
					}
					mAirPlanChart.appendLabelXValues(values);

				} catch (Exception ex) {
					if (ex != null) LOG.error("Parse condition failt." + ex.toString());
				}
				// Dismissed after both success and parse failure.
				mProgress.dismiss();

				mAirPlanChart.lockUpdate(false);

				// Loads the events for the hours just shown.
				refreshEvents(meatureDatetimeRange);
			}

			@Override
			public void failure() {
				mProgress.dismiss();
				LOG.error("query failed");
			}
		};

		List<String> columns = new ArrayList<String>();
		columns.add("aqxSite_id");
		columns.add("macAddress");
		// meatureDatetime is in epoch seconds; it is cut to the hour for display and grouped by
		// address and hour.
		columns.add("strftime('%Y-%m-%d %H:00:00',meatureDatetime, 'unixepoch') AS meatureDatetime");
		columns.add("strftime('%Y-%m-%d %H',meatureDatetime, 'unixepoch') AS meatureDatetimeForGroup");	
		columns.add("MAX(meatureDatetime)" + " AS " + "lastestMeatureDatetime");
		columns.add(String.format("AVG(%s)", mColumn) + " AS " + mColumn);

		List<String> selectionArgs = new ArrayList<String>();
		String condition = String.format("(%s <> ? OR %s <> null)", mColumn, mColumn);
		selectionArgs.add("-1");

		// With one term the condition becomes "... AND (macAddress=? )".
		List<String> orCondition = new ArrayList<String>();

		orCondition.add("macAddress=?");
		selectionArgs.add(macAddress);

		if (orCondition.size() > 0) {
			int l = orCondition.size();
			condition += " AND (";

			for (int i = 0; i < l; ++i) {
				if (i > 0)
					condition += " OR ";
				condition += orCondition.get(i);
			}
			condition += " )";
		}
		String orderBy = "meatureDatetime DESC";

		// Paging always shows the progress dialog.
		if (maxDatetime > 0) {
			activeProgress = true;
			if (ascending) {
				condition += " AND meatureDatetime > ?";
				orderBy =  "meatureDatetime ASC";
			}
			else {
				condition += " AND meatureDatetime < ?";
			}

			selectionArgs.add(String.valueOf(maxDatetime));
		}

		if (activeProgress) mProgress.show();

		// A false return means no query ran, so the dialog is dismissed here.
		boolean query = AirPlanDatabaseHelper.asyncQuery(
				getActivity(), 
				"tblAQX", 
				columns.toArray(new String[columns.size()]), 
				condition, 
				selectionArgs.toArray(new String[selectionArgs.size()]), 
				"macAddress, meatureDatetimeForGroup", 
				null, 
				orderBy, 
				"0,20", 
				callback);
		if (query == false) {
			mProgress.dismiss();
			LOG.error("query failed");
		}
	}


	/**
	 * Loads this device's events between the start of the range and one day past its end, and adds
	 * them to the chart.
	 */
	private void refreshEvents(long[] meatureDatetimeRange) {
		if (meatureDatetimeRange == null || meatureDatetimeRange.length < 2) return;
		LOG.info(String.format("refreshEvents:%d~%d", meatureDatetimeRange[0], meatureDatetimeRange[1]));

		final AirPlanDatabaseHelper.AsyncQueryCallback callback = new AirPlanDatabaseHelper.AsyncQueryCallback() {
			@Override
			public void success(JSONArray results) {
				int length = results.length();
				// The chart stays locked while the events are added; a row that fails to convert
				// is skipped.
				mAirPlanChart.lockUpdate(true);
				AQXEvent aqxEvent;
				for (int i = 0; i < length; ++i) {
					aqxEvent = new AQXEvent();
					try {
						AirPlanDatabaseHelper.toObject(results.getJSONObject(i), aqxEvent);
						mAirPlanChart.putEvent(aqxEvent);
					} catch (JSONException e) {

					}
				}
				mAirPlanChart.lockUpdate(false);

			}

			@Override
			public void failure() {
				LOG.error("query failed");
			}
		};

		List<String> columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("type");
		columns.add("macAddress");
		// The issue time is cut to the hour, like the history samples.
		columns.add("strftime('%Y-%m-%d %H:00:00',issueDatetime, 'unixepoch') AS issueDatetime");

		// Changes the caller's array: the end moves 86400 seconds, one day, later.
		meatureDatetimeRange[1] += 24 * 3600;

		List<String> selectionArgs = new ArrayList<String>();
		String condition = "issueDatetime >= ? AND issueDatetime <= ?";
		condition += " AND macAddress=?";
		selectionArgs.add(String.valueOf(meatureDatetimeRange[0]));
		selectionArgs.add(String.valueOf(meatureDatetimeRange[1]));
		selectionArgs.add(macAddress);

		String orderBy = "issueDatetime DESC";

		boolean query = AirPlanDatabaseHelper.asyncQuery(
				getActivity(), 
				"tblEvent", 
				columns.toArray(new String[columns.size()]), 
				condition, 
				selectionArgs.toArray(new String[selectionArgs.size()]), 
				null, 
				null, 
				orderBy, 
				null, 
				callback);
		if (query == false) {
			LOG.error("query failed");
		}
	}

	/**
	 * Acts only on the device update action, when the intent names both a device and an address
	 * and the address matches this fragment's, ignoring case; a parcelled reading then replaces
	 * mAQXCondition and redraws the data.
	 */
	BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sytabex.planair.device.aqxupdate".equals(intent.getAction())) {

				if (intent.hasExtra("deviceName") &&
						intent.hasExtra("deviceAddress")
						) {
					String macAddress = intent.getStringExtra("deviceAddress");
					if (macAddress.equalsIgnoreCase(AirPlanChartFragmentLandscape.this.macAddress)) {
						if (intent.hasExtra("aqxCondition")) {
							mAQXCondition = intent.getParcelableExtra("aqxCondition");
							AirPlanChartFragmentLandscape.this.refreshData(mAQXCondition);
						}
					}

				}
			}
		}
	}; 


	/**
	 * The value is epoch seconds; the hour prints in 24-hour form with zero minutes, for example
	 * 14:00, in the default time zone.
	 */
	private LabelFormatter m24HourFormatter = new LabelFormatter() {
		@Override
		public String formatter(double value) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:00", Locale.US);
			Date date = new Date();
			date.setTime((long) (value * 1000));
			return sdf.format(date);
		}		
	};

	/**
	 * Hour with AM/PM marker in the default time zone, for example 2PM.
	 */
	private LabelFormatter mHourFormatter = new LabelFormatter() {
		@Override
		public String formatter(double value) {
			SimpleDateFormat sdf = new SimpleDateFormat("ha", Locale.US);
			Date date = new Date();
			date.setTime((long) (value * 1000));
			return sdf.format(date);
		}		
	};

	/**
	 * Month and day, for example 03/07.
	 */
	private LabelFormatter mHourLabel2Formatter = new LabelFormatter() {
		@Override
		public String formatter(double value) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.US);
			Date date = new Date();
			date.setTime((long) (value * 1000));
			return sdf.format(date);
		}		
	};

	/**
	 * Must be called before a recommendation is shown and before onDestroy, since both use
	 * mImageLoader without a null check.
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		mImageLoader = imageLoader;
	}

}
