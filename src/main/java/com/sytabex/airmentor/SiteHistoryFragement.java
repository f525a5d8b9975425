/*
 * Draws a line chart of one air-quality measure from tblAQX, where the measure is chosen by the
 * "datatype" fragment argument. onCreateView turns that argument into a title and a column name.
 * Each onResume calls refreshHistory, which asynchronously loads the newest 600 rows for
 * aqxSite_id "-1". It then builds one series per macAddress, with x values in seconds after the
 * oldest row, and replaces the chart view inside the inflated layout.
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
import java.util.Iterator;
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

public class SiteHistoryFragement extends Fragment {
	private static final String TAG = "SiteHistoryFragement";

	private static final Logger LOG = LoggerFactory.getLogger(SiteHistoryFragement.class);

	/**
	 * Codes for the "datatype" argument, each chosen in onCreateView to set the title and the
	 * column to chart.
	 */
	public static int TYPE_PM100 = 0x0;
	public static int TYPE_CO2 = 0x1;
	public static int TYPE_HUMIDITY = 0x2;
	public static int TYPE_TEMPARATURE = 0x3;
	public static int TYPE_PM25 = 0x4;
	public static int TYPE_VOC = 0x5;

	private int mDatatype = TYPE_PM100;
	private View mView = null;

	private String mTitle = "Unknown";
	/**
	 * Names the tblAQX column that is queried and plotted; it stays "Unknown" if datatype matches
	 * no code.
	 */
	private String mColumn = "Unknown";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View outerView = inflater.inflate(R.layout.fragement_history_chart, null);
		// getArguments must not be null, so the fragment has to be created with an arguments
		// Bundle.
		mDatatype = getArguments().getInt("datatype", TYPE_PM100);

		if (mDatatype == TYPE_PM100) {
			mTitle = getResources().getString(R.string.aqx_condition_data_pm100);
			mColumn = "pm100";
		}
		else if (mDatatype == TYPE_CO2) {
			mTitle = getResources().getString(R.string.aqx_condition_data_co2);
			mColumn = "co2";
		}
		else if (mDatatype == TYPE_HUMIDITY) {
			mTitle = getResources().getString(R.string.aqx_condition_data_humidity);
			mColumn = "humidity";
		}
		else if (mDatatype == TYPE_TEMPARATURE) {
			mTitle = getResources().getString(R.string.aqx_condition_data_temperature);
			mColumn = "temperature";
		}
		else if (mDatatype == TYPE_PM25) {
			mTitle = getResources().getString(R.string.aqx_condition_data_pm25);
			mColumn = "pm25";
		}
		else if (mDatatype == TYPE_VOC) {
			mTitle = getResources().getString(R.string.aqx_condition_data_voc);
			mColumn = "voc";
		}

		TextView txtTitle = (TextView) outerView.findViewById(R.id.text_aqx_history_title);
		txtTitle.setText(mTitle);
		// Kept so the later query callback can find the chart container.
		mView = outerView;

		return outerView;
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

		// Reloads and redraws the chart each time the fragment resumes.
		refreshHistory();
	}

	public void refreshHistory() {

		List<String> results = new ArrayList<String>();
		results.add("aqxSite_id");
		results.add("macAddress");
		results.add("meatureDatetime");
		// Only the key columns, the timestamp and the selected measure are fetched.
		results.add(mColumn);

		List<String> cons = new ArrayList<String>();
		cons.add("-1");
		// Offset 0, at most 600 rows; with the descending order below, these are the 600 newest.
		String limit = "0,600";
		String orderBy = "meatureDatetime";
		// The returned flag only tells whether the query could start, and the callbacks run later.
		boolean isSuccess = AirPlanDatabaseHelper.asyncQuery(getActivity(), "tblAQX", results.toArray(new String[results.size()]), "aqxSite_id=?", cons.toArray(new String[cons.size()]), null, null, orderBy + " DESC", limit,
				new AirPlanDatabaseHelper.AsyncQueryCallback() {

					@Override
					public void success(JSONArray result_) {

						FrameLayout lineChartLayout = (FrameLayout) mView.findViewById(R.id.text_aqx_history_chart);

						XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

						XYMultipleSeriesRenderer multipleSeriesRenderer = new XYMultipleSeriesRenderer();

						// Zoom and pan act on the x axis only, so the value axis stays fixed.
						multipleSeriesRenderer.setZoomEnabled(true, false);
						multipleSeriesRenderer.setPanEnabled(true, false);

						final int backgroundColor = Color.WHITE;
						multipleSeriesRenderer.setMarginsColor(backgroundColor);

						multipleSeriesRenderer.setAxisTitleTextSize(32);
						multipleSeriesRenderer.setChartTitleTextSize(20);
						multipleSeriesRenderer.setLabelsTextSize(26);
						multipleSeriesRenderer.setLegendTextSize(15);

						multipleSeriesRenderer.setXLabelsAngle(30);

						multipleSeriesRenderer.setLabelsColor(Color.BLACK);

						XYSeriesRenderer renderer;

						// With no rows the chart is still drawn, but with an empty dataset.
						if (result_ != null && result_.length() > 0) {

							try {

								final int dataCount = result_.length();

								Map<String, XYSeries> seriesMap = new HashMap<String, XYSeries>();

								String macAddress;
								XYSeries series;
								Date meatureDatetime = new Date();
								// Rows are newest first, so the last one is the oldest and becomes
								// x = 0; for example, with the oldest at 1000 a row at 1600 plots
								// at x = 600.
								meatureDatetime.setTime(result_.getJSONObject(dataCount-1).getLong("meatureDatetime"));
								final long baseIndex = meatureDatetime.getTime();

								for (int index = 0; index < dataCount; index++) {
									JSONObject aqxObject = result_.getJSONObject(index);

									// Rows lacking the timestamp, the macAddress or the measure
									// are skipped.
									if (aqxObject.has("meatureDatetime") && aqxObject.has("macAddress") && aqxObject.has(mColumn)) {

										macAddress = aqxObject.getString("macAddress");

										// Each distinct macAddress gets its own series, and so its
										// own line.
										if (!seriesMap.containsKey(macAddress)) {
											seriesMap.put(macAddress, new XYSeries(macAddress));
										}

										meatureDatetime.setTime(aqxObject.getLong("meatureDatetime"));
										series = seriesMap.get(macAddress);
										series.add(meatureDatetime.getTime() - baseIndex, aqxObject.getDouble(mColumn));

										if (index % 100 == 0) {
											LOG.info("index:" + index);
										}
									}

								}

								Iterator<String> iterator = seriesMap.keySet().iterator();

								// History Color
								int[] historyColorList = { Color.parseColor("#5200A0"), Color.parseColor("#009EA0"), Color.parseColor("#9EA000"), // 보라,녹청,황색
										Color.parseColor("#A00200"), Color.parseColor("#A0009E"),
										Color.parseColor("#55A8FF"), // 진홍,진자, 청색
										Color.parseColor("#FA8000"), Color.parseColor("#FF7573") }; // 주황, 살구색
								int nCount = 0;
								while (iterator.hasNext()) {
									macAddress = iterator.next();

									dataset.addSeries(seriesMap.get(macAddress));
									renderer = new XYSeriesRenderer();
									// Eight colours are cycled by series order, so a ninth series
									// reuses the first colour.
									renderer.setColor(historyColorList[(nCount++) % historyColorList.length]);
									multipleSeriesRenderer.addSeriesRenderer(renderer);
								}

								multipleSeriesRenderer.setXLabelFormat(new NumberFormat() {

									private static final long serialVersionUID = 3348179792169538527L;

									@Override
									public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {

										// Turns an x offset back into an absolute time by adding
										// baseIndex and scaling seconds to milliseconds; x = 600
										// with base 1000 gives 1,600,000 ms.
										return new StringBuffer(Utils.datetimeFormat.format((baseIndex + value) * 1000.0));
									}

									@Override
									public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
										return new StringBuffer(Utils.datetimeFormat.format((baseIndex + value) * 1000.0));
									}

									@Override
									public Number parse(String string, ParsePosition position) {
										Double ret = null;
										try {
											// Inverse of format: the parsed milliseconds become
											// seconds minus baseIndex, or null if the text does
											// not parse.
											ret = Utils.datetimeFormat.parse(string).getTime() / 1000.0 - baseIndex;
										}
										catch (ParseException ex) {
										}
										return ret;
									}
								});

							}
							catch (Exception ex) {
								LOG.error("Parse condition failt." + ex.toString());
							}

						}

						// The fragment may have left its activity before the query returned; then
						// nothing is drawn.
						if (getActivity() != null) {
							View siteConditionChartView = ChartFactory.getLineChartView(getActivity(), dataset, multipleSeriesRenderer);
							lineChartLayout.removeAllViews();
							lineChartLayout.addView(siteConditionChartView);
						}
					}

					@Override
					public void failure() {
						LOG.error("query failed");
					}
				});

		if (!isSuccess) {
			LOG.error("query failed");
		}
	}
}
