/*
 * Charts one air-quality reading over time from the local tblAQX table, drawing one line per
 * device. onCreateView picks the reading from the "datatype" argument and sets the title. It also
 * stores the root view and column name in fields. onResume then calls refreshHistory, which starts
 * an asynchronous query; its success callback builds the dataset and renderer and swaps the chart
 * into the layout's frame. refreshHistory needs onCreateView to have run first, because the
 * callback reads mView and mColumn.
 */
package com.sytabex.airmentor;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.util.Utils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteHistoryFragment extends Fragment {
	private static final String TAG = "SiteHistoryFragement";
	private static final Logger LOG = LoggerFactory.getLogger(SiteHistoryFragment.class);
	/**
	 * Codes passed in the "datatype" argument to choose what is charted; a value matching none of
	 * them leaves title and column as "Unknown".
	 */
	public static int TYPE_PM100 = 0x00;
	public static int TYPE_CO2 = 0x01;
	public static int TYPE_HUMIDITY = 0x02;
	public static int TYPE_TEMPARATURE = 0x03;
	public static int TYPE_PM25 = 0x04;
	public static int TYPE_VOC = 0x05;
	
	private int mDatatype = TYPE_PM100;
	private View mView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history_chart, null);
		// getArguments() is null for a fragment created without an arguments bundle, so one is
		// required here; a bundle without the key falls back to TYPE_PM100.
		mDatatype = getArguments().getInt("datatype", TYPE_PM100);
		
		String title = "Unknown";
		String unit = "Unknown";
		String column = "Unknown";
		
		if(mDatatype == TYPE_PM100) {
			title = getResources().getString(R.string.aqx_condition_data_pm100);
			unit = getResources().getString(R.string.aqx_condition_unit_pm);
			column = "pm100";
		} else if(mDatatype == TYPE_CO2) {
			title = getResources().getString(R.string.aqx_condition_data_co2);
			unit = getResources().getString(R.string.aqx_condition_unit_ppm);
			column = "co2";
		} else if(mDatatype == TYPE_HUMIDITY) {
			title = getResources().getString(R.string.aqx_condition_data_humidity);
			unit = getResources().getString(R.string.aqx_condition_unit_percentage);
			column = "humidity";
		} else if(mDatatype == TYPE_TEMPARATURE) {
			title = getResources().getString(R.string.aqx_condition_data_temperature);
			unit = getResources().getString(R.string.aqx_condition_data_temperature);
			column = "temperature";
		} else if(mDatatype == TYPE_PM25) {
			title = getResources().getString(R.string.aqx_condition_data_pm25);
			unit = getResources().getString(R.string.aqx_condition_unit_pm);
			column = "pm25";
		} else if(mDatatype == TYPE_VOC) {
			title = getResources().getString(R.string.aqx_condition_data_voc);
			unit = getResources().getString(R.string.aqx_condition_unit_ppb);
			column = "voc";
		}
		
		((TextView)view.findViewById(R.id.text_aqx_history_title)).setText(title);
		
		// Kept for refreshHistory's callback, which finds the chart frame in mView and reads the
		// mColumn value from each row.
		mView = view;
		mTitle = title;
		mColumn = column;
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshHistory();
	}
	
	private String mTitle = "Unknown";
	private String mColumn = "Unknown";
	
	/**
	 * Asks for at most 600 rows ("0,600" is offset 0, limit 600) with aqxSite_id -1, newest first.
	 * A false return from asyncQuery, or the failure callback, only logs an error and leaves the
	 * previous chart in place.
	 */
	public void refreshHistory() {
		List<String> columns = new ArrayList<String>();
		columns.add("aqxSite_id");
		columns.add("macAddress");
		columns.add("meatureDatetime");
		columns.add(mColumn);
		
		List<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add("-1");
				
		boolean queryResult = AirPlanDatabaseHelper.asyncQuery(getActivity(), 		"tblAQX", 
                columns.toArray(new String[columns.size()]), 
                "aqxSite_id=?", 
                selectionArgs.toArray(new String[selectionArgs.size()]), 
                null, null, 
                "meatureDatetime DESC", 
                "0,600",
                new AirPlanDatabaseHelper.AsyncQueryCallback() {
		@Override
		public void success(JSONArray aqxs) {
			final FrameLayout frameLayout = (FrameLayout) mView.findViewById(R.id.text_aqx_history_chart);
			
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			// Renderer
			XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
			// Zoom and pan act on the time axis only; the value axis stays fixed.
			renderer.setZoomEnabled(true, false);
			renderer.setPanEnabled(true, false);
			renderer.setMarginsColor(Color.WHITE);
			
			renderer.setAxisTitleTextSize(32);
			renderer.setChartTitleTextSize(20);
			renderer.setLabelsTextSize(26);
			renderer.setLegendTextSize(15);
			
			renderer.setXLabelsAngle(30f);
			
			renderer.setLabelsColor(Color.BLACK);
			// With no rows the dataset stays empty, and an empty chart still replaces the frame's
			// content below.
			if(aqxs != null && aqxs.length() > 0) {
				try {
					int aqxsLength = aqxs.length();
					
					Map<String, XYSeries> series = new HashMap<String, XYSeries>();
					
					// X values are millisecond offsets from the last (oldest) record
					Date datetime = new Date();
					// Stored times are seconds, scaled by 1000 to milliseconds. If this oldest row
					// lacks meatureDatetime, getLong throws and the catch leaves the chart empty.
					JSONObject aqx = aqxs.getJSONObject(aqxsLength - 1);
					datetime.setTime(aqx.getLong("meatureDatetime") * 1000);
					final long baseIndex = datetime.getTime();
					
					for(int i = 0 ; i < aqxsLength; i ++) {
						aqx = aqxs.getJSONObject(i);
						// Rows missing the time, the device or the chosen reading are skipped
						// rather than plotted.
						if(!aqx.has("meatureDatetime") || !aqx.has("macAddress") || !aqx.has(mColumn)) continue;
						
						String macAddress = aqx.getString("macAddress");
						
						if(!series.containsKey(macAddress))
							series.put(macAddress, new XYSeries(macAddress));
						
						XYSeries seriesChart = series.get(macAddress);
						datetime.setTime(aqx.getLong("meatureDatetime") * 1000);
						// Example: oldest row at 1,000 s gives baseIndex 1,000,000 ms, so a row at
						// 1,060 s plots at x = 60,000.
						seriesChart.add(datetime.getTime() - baseIndex, aqx.getDouble(mColumn));
						if(i % 100 == 0)LOG.info("index:" + i);
					}
					
					int nCount = 0;
					int[] colors = {Color.parseColor("#5200A0"), Color.parseColor("#009EA0"), Color.parseColor("#9EA000"), Color.parseColor("#A00200"), Color.parseColor("#A0009E"), Color.parseColor("#55A8FF"), Color.parseColor("#FA8000"), Color.parseColor("#FF7573")};
					// Devices take colors in HashMap iteration order, which is unspecified, so a
					// device's color can change between refreshes; from the ninth device on, the
					// modulo repeats the eight colors.
					for(String macAddress : series.keySet()) {
						XYSeries aqxSeries = series.get(macAddress);
						dataset.addSeries(aqxSeries);
						
						XYSeriesRenderer r = new XYSeriesRenderer();
						r.setColor(colors[nCount % colors.length]);
						renderer.addSeriesRenderer(r);
						nCount++;
					}

					// Axis labels show absolute times: format adds baseIndex back to the offset
					// and prints it with Utils.datetimeFormat, ignoring the passed buffer. parse
					// does the reverse and returns null when the text does not match.
					renderer.setXLabelFormat(new NumberFormat() {
						private static final long serialVersionUID = 3348179792169538527L;

						@Override
						public Number parse(String string, ParsePosition position) {
							Double offset = null;
							try { 
								Date date = Utils.datetimeFormat.parse(string);
								offset = (double) (date.getTime() - baseIndex);
							} catch (ParseException e) {
							}
							return offset;
						}

						@Override
						public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
							
							Date date = new Date();
							date.setTime((long) (value + baseIndex));
							
							return new StringBuffer(Utils.datetimeFormat.format(date));
						}

						@Override
						public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
							Date date = new Date();
							date.setTime(value + baseIndex);
							
							return new StringBuffer(Utils.datetimeFormat.format(date));
						}
					});
				} catch (Exception e) {
					LOG.error("Parse condition failt." + e.toString());
				}
			}
			// The query is asynchronous, so the fragment may be detached when this runs;
			// getActivity() is then null and nothing is drawn.
			if(getActivity() != null) {
				View chartView = ChartFactory.getLineChartView(getActivity(), 
						dataset, 
						renderer);
				// Clearing first keeps a single chart in the frame across the repeated refreshes
				// from onResume.
				frameLayout.removeAllViews();
				frameLayout.addView(chartView);
			}
		}
		@Override
		public void failure() {
			LOG.error("query failed");
		}
	});
		if(!queryResult) LOG.error("query failed");	
	}
}
