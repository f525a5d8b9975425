/*
 * Shows one stored event, found through the "event_id" argument, and compares averaged air
 * readings from a window before its issue time with a window after it. onResume calls loadEvent,
 * which queries tblEvent asynchronously, fills the shared mAQXEvent, reads a per-device SKU flag
 * and then calls refreshPerformance. refreshPerformance runs getCondition twice on an AsyncTask,
 * then rebuilds the comparison rows through appendItemEventPerformance. Rows whose value rose or
 * fell register their trend icon in trendUp or trendDown, which a Runnable on the main Handler
 * animates between onResume and onPause. Window lengths are kept in seconds; RangeSelectorDialog
 * lets the user pick hours, and the optional listener receives the new pair.
 */
package com.sytabex.airmentor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirPlanDatabase;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHomeFragment extends Fragment {
	private static final Logger LOG = LoggerFactory.getLogger(EventHomeFragment.class);
	private Context mContext;
	private View mView;
	private ImageView mEventPhoto;
	private ImageView mEventTypeIcon;
	private TextView mEventTypeName;
	private TextView mEventIssueDatetime;
	private TextView mEventDescription;
	private TextView mEventPerformanceDurationBefore;
	private TextView mEventPerformanceDurationAfter;
	private LinearLayout mEventPerformances;

	/**
	 * Read in onCreateView; the formatted issue time is inserted into it as a single string
	 * argument.
	 */
	private String mEventIssueDatetimeFormat;

	/**
	 * One instance is reused for every load: toObject writes the new row into it, and the
	 * aggregated windows are stored back on it by refreshPerformance.
	 */
	private AQXEvent mAQXEvent = new AQXEvent();
	/**
	 * Taken from the arguments in onCreateView; an absent key gives -1, which is still passed to
	 * the query.
	 */
	private long mEvent_id;

	/**
	 * Both windows are in seconds: they are divided by 3600 for display and set as picked hours
	 * times 3600.
	 */
	private long mPerformacneDurationBefore;
	private long mPerformacneDurationAfter;

	private ProgressDialog mProgress = null;

	/**
	 * True only when the device's preferences hold "SKU2", compared ignoring case; it selects
	 * which set of rows refreshPerformance builds.
	 */
	private boolean mSKU2 = false;

	/**
	 * Created on the main thread in each onCreateView; the animation Runnable reposts itself on
	 * it.
	 */
	Handler handler = null;

	/**
	 * Delay in milliseconds used both for the first post and between frames.
	 */
	private static int TREND_ANIMATION = 300; // let's keep it shared both of up
												// and
												// down
	List<ImageView> trendUp = new ArrayList<ImageView>();
	/**
	 * Filled by appendItemEventPerformance with the trend icons of falling rows, next to trendUp
	 * for rising rows; both are cleared before rows are rebuilt.
	 */
	List<ImageView> trendDown = new ArrayList<ImageView>();
	/**
	 * Frame counters for the two drawable arrays; trendFrameIndex picks which registered view is
	 * repainted on a tick.
	 */
	long animationUpIndex = 0;
	long animationDownIndex = 0;
	long trendFrameIndex = 0;

	/**
	 * May be null, as with the no-argument constructor; changeRange checks it before calling.
	 */
	EventHomeDurationChanged mEventHomeDurationChanged = null;

	/**
	 * Each tick repaints only one view per list, at trendFrameIndex modulo the list size, and
	 * advances that list's frame after painting position 0. With three rising icons: tick 0 paints
	 * view 0 with frame 0 and moves to frame 1, ticks 1 and 2 paint views 1 and 2 with frame 1,
	 * and tick 3 paints view 0 with frame 1 and moves to frame 2.
	 */
	Runnable trendAnimation = new Runnable() {
		@Override
		public void run() {
			// up
			{
				int trendUpSize = trendUp.size();
				if (trendUpSize > 0) {
					// Taking the modulo before the int cast keeps the index inside the drawable
					// array however far the long counter has run.
					int index = (int) (animationUpIndex % AQXEvent.EventTrendUp
							.length());
					Drawable drawable = AQXEvent.EventTrendUp.getDrawable(index);
					trendUp.get((int) (trendFrameIndex % trendUpSize))
							.setImageDrawable(drawable);
					if (trendFrameIndex % trendUpSize == 0) {
						animationUpIndex++;
					}
				}
			}
			// down
			{
				int trendDownSize = trendDown.size();
				if (trendDownSize > 0) {
					int index = (int) (animationDownIndex % AQXEvent.EventTrendDown
							.length());
					Drawable drawable = AQXEvent.EventTrendDown
							.getDrawable(index);
					trendDown.get((int) (trendFrameIndex % trendDownSize))
							.setImageDrawable(drawable);
					if (trendFrameIndex % trendDownSize == 0) {
						animationDownIndex++;
					}
				}
			}
			// A single shared counter serves both lists, so lists of different sizes step through
			// their frames at different rates.
			trendFrameIndex++;

			// Reposts itself without end; only the removeCallbacks in onPause stops the loop.
			handler.postDelayed(this, TREND_ANIMATION);
		}
	};

	/**
	 * For the system's recreation: the event id comes back with the arguments, and both windows
	 * start at AQXEvent.EventPerformancePeriod.
	 */
	public EventHomeFragment() {
		this(AQXEvent.EventPerformancePeriod, AQXEvent.EventPerformancePeriod, null);
	}

	/**
	 * Durations are in seconds; the listener may be null.
	 */
	public EventHomeFragment(long performacneDurationBefore,
			long performacneDurationAfter,
			EventHomeDurationChanged eventHomeDurationChanged) {
		mPerformacneDurationBefore = performacneDurationBefore;
		mPerformacneDurationAfter = performacneDurationAfter;
		mEventHomeDurationChanged = eventHomeDurationChanged;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view kept from an earlier onCreateView is detached from its old parent so it can be
		// returned again; mContext is set only when a fresh view is inflated.
		if (mView != null && mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		} else {
			mView = inflater.inflate(R.layout.fragment_event_home, null, false);
			mContext = getActivity().getApplicationContext();
		}

		handler = new Handler();

		// Loaded before the static drawable and string arrays of AQXEvent are used here and in the
		// animation.
		AQXEvent.loadResource(mContext);

		mEventIssueDatetimeFormat = getString(R.string.event_viewer_issueDatetime_format);
		mEventPhoto = (ImageView) mView.findViewById(R.id.event_photo);
		mEventTypeIcon = (ImageView) mView.findViewById(R.id.event_type_icon);
		mEventTypeName = (TextView) mView.findViewById(R.id.event_type_name);
		mEventIssueDatetime = (TextView) mView
				.findViewById(R.id.event_issueDatetime);
		mEventDescription = (TextView) mView
				.findViewById(R.id.event_description);
		mEventPerformanceDurationBefore = (TextView) mView
				.findViewById(R.id.event_before_duration);
		mEventPerformanceDurationAfter = (TextView) mView
				.findViewById(R.id.event_after_duration);
		mEventPerformances = (LinearLayout) mView
				.findViewById(R.id.event_performances);
		// Requires arguments to have been set on the fragment.
		mEvent_id = getArguments().getLong("event_id", -1);
		LOG.info("EventActivity:" + String.valueOf(mEvent_id));

		mProgress = new ProgressDialog(getActivity());
		mProgress.setTitle("Loading...");

		// Seconds divided by 3600 is long division, so the value is truncated before Math.round:
		// 5400 s shows as 1.
		mEventPerformanceDurationBefore
				.setText(String.format(
						getString(R.string.event_performance_duration_formatter),
						Math.round(mPerformacneDurationBefore / 3600)));
		mEventPerformanceDurationAfter
				.setText(String.format(
						getString(R.string.event_performance_duration_formatter),
						Math.round(mPerformacneDurationAfter / 3600)));

		// Both groups open the same picker; changeRange tells the windows apart by which TextView
		// it receives.
		mView.findViewById(R.id.event_before_group).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeRange(mEventPerformanceDurationBefore);
					}
				});
		mView.findViewById(R.id.event_after_group).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeRange(mEventPerformanceDurationAfter);
					}
				});

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so returning to the screen re-queries the event and its windows.
		loadEvent(mEvent_id);

		// Paired with removeCallbacks in onPause so only one animation loop is posted at a time.
		handler.postDelayed(trendAnimation, TREND_ANIMATION);
	}

	@Override
	public void onPause() {
		super.onPause();

		handler.removeCallbacks(trendAnimation);
	}

	/**
	 * Views are matched by identity against the two duration TextViews; any other view leaves the
	 * default at 0.
	 */
	protected void changeRange(final View v) {
		if (v instanceof TextView) {
			int defaultValut = 0;
			if (mEventPerformanceDurationBefore == v) {
				defaultValut = Math.round(mPerformacneDurationBefore / 3600);
			}
			if (mEventPerformanceDurationAfter == v) {
				defaultValut = Math.round(mPerformacneDurationAfter / 3600);
			}

			RangeSelectorDialog rangeSelectorDialog = RangeSelectorDialog
					.newInstance(defaultValut,
							new RangeSelectorDialog.Callback() {
								@Override
								public void done(int value) {
									// The picked hours are turned back into seconds, and the rows
									// are recomputed only when the matching window actually
									// changed.
									if (mEventPerformanceDurationBefore == v
											&& mPerformacneDurationBefore != value * 3600) {
										mPerformacneDurationBefore = value * 3600;
										mEventPerformanceDurationBefore
												.setText(String
														.format(getString(R.string.event_performance_duration_formatter),
																Math.round(mPerformacneDurationBefore / 3600)));
										refreshPerformance();
									}
									if (mEventPerformanceDurationAfter == v
											&& mPerformacneDurationAfter != value * 3600) {
										mPerformacneDurationAfter = value * 3600;
										mEventPerformanceDurationAfter
												.setText(String
														.format(getString(R.string.event_performance_duration_formatter),
																Math.round(mPerformacneDurationAfter / 3600)));
										refreshPerformance();
									}

									// Fires after every OK, even when neither window changed.
									if (mEventHomeDurationChanged != null) {
										mEventHomeDurationChanged.changed(
												mPerformacneDurationBefore,
												mPerformacneDurationAfter);
									}
								}
							});
			rangeSelectorDialog.show(getFragmentManager(), "dialog");
		}
	}

	/**
	 * The progress dialog is dismissed in both callbacks; on success with rows, refreshPerformance
	 * shows it again for the window queries.
	 */
	protected void loadEvent(long event_id) {
		mProgress.show();

		LOG.info("loadEvent:" + String.valueOf(event_id));

		List<String> selectionArgs = new ArrayList<String>();
		String selection = "_id=?";
		selectionArgs.add(String.valueOf(event_id));
		AirPlanDatabaseHelper.asyncQuery(mContext, "tblEvent",
				null, selection,
				selectionArgs.toArray(new String[selectionArgs.size()]), null,
				null, null, null, new AirPlanDatabaseHelper.AsyncQueryCallback() {
					@Override
					public void success(JSONArray results) {
						mProgress.dismiss();
						// An empty result leaves the screen as it was.
						if (results.length() > 0) {
							// Holds the photo from the previous load so it can be recycled after
							// the ImageView has been given the new one.
							Bitmap bmPhoto = null;
							if (mAQXEvent.getPhoto() != null) {
								bmPhoto = mAQXEvent.getPhoto();
							}
							try {
				        		AirPlanDatabaseHelper.toObject(
				        				(JSONObject)results.get(0), mAQXEvent);
				        		
				        		mSKU2 = false;
				        		// Preferences are kept per device, named from the event's MAC
				        		// address; a missing "SKU" key counts as "SKU1".
				        		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DEVICE_" + mAQXEvent.getMacAddress(), Context.MODE_MULTI_PROCESS);
				        		if (sharedPreferences.getString("SKU", "SKU1").equalsIgnoreCase("SKU2")) {
				        			mSKU2 = true;
				        		}
				        		
								mEventTypeIcon.setImageDrawable(AQXEvent.EventTypeImages
										.getDrawable(mAQXEvent.getType()));

								mEventTypeName
										.setText(AQXEvent.EventTypeNames
												.getString(mAQXEvent.getType()));

								mEventDescription.setText(mAQXEvent
										.getDescription());

								// The stored time is in seconds; multiplying by 1000L keeps the
								// product in long for Date's milliseconds.
								Date issueDatetime = new Date(
										mAQXEvent.getIssueDatetime() * 1000L);
								mEventIssueDatetime.setText(String.format(
										mEventIssueDatetimeFormat, Utils.eventDatetimeFormat
												.format(issueDatetime)));

								if (mAQXEvent.getPhoto() != null) {
									mEventPhoto.setImageBitmap(mAQXEvent
											.getPhoto());
									mEventPhoto.setVisibility(View.VISIBLE);
								} else {
									mEventPhoto.setVisibility(View.GONE);
								}

								if (bmPhoto != null) {
									bmPhoto.recycle();
								}
								
								// Runs only after the event fields, including mSKU2, are set,
								// because the row layout depends on them.
								refreshPerformance();
							} catch (Exception e) {
								LOG.info("parse event json failed:"
										+ e.toString());
							}
						}
					}

					@Override
					public void failure() {
						mProgress.dismiss();
					}

				});
	}

	/**
	 * Runs synchronously on the calling thread, here from doInBackground. A negative direction
	 * picks [issue - duration, issue]; any other value picks [issue, issue + duration]. For an
	 * issue time of 10000 and a duration of 3600, direction -1 gives 6400..10000. Both bounds are
	 * inclusive, so a reading taken exactly at the issue time falls into both windows. Returns
	 * null when the database cannot be opened, the query throws or parsing fails.
	 */
	public static AQXCondition getCondition(Context context,
			AQXEvent aqxEvent, long direction, long duration) {
		AQXCondition aqxCondition = new AQXCondition();

		List<String> columns = new ArrayList<String>();
		// Each aggregate is aliased to the plain column name so toObject can map it onto the
		// condition's fields. Aggregates without GROUP BY always give one row, with NULL values
		// when no reading matches.
		columns.add("AVG(psi) AS psi");
		columns.add("AVG(temperature) AS temperature");
		columns.add("AVG(pm100) AS pm100");
		columns.add("AVG(pm25) AS pm25");
		columns.add("AVG(humidity) AS humidity");
		columns.add("AVG(co2) AS co2");
		columns.add("AVG(voc) AS voc");
		columns.add("MAX(meatureDatetime) AS meatureDatetime");

		List<String> selectionArgs = new ArrayList<String>();
		String condition = "macAddress=?";
		selectionArgs.add(aqxEvent.getMacAddress());
		condition += " AND meatureDatetime >= ?";
		condition += " AND meatureDatetime <= ?";
		if (direction < 0) {
			selectionArgs.add(String.valueOf(aqxEvent.getIssueDatetime()
					- duration));
			selectionArgs.add(String.valueOf(aqxEvent.getIssueDatetime()));
		} else {
			selectionArgs.add(String.valueOf(aqxEvent.getIssueDatetime()));
			selectionArgs.add(String.valueOf(aqxEvent.getIssueDatetime()
					+ duration));
		}

		JSONArray results = new JSONArray();

		try {
			AirPlanDatabase airPlanDatabase = AirPlanDatabaseHelper
					.getAirPlanDatabase(context);
			if (airPlanDatabase == null) {
				LOG.error("getAirPlanDatabase failed");
				return null;
			}

			SQLiteDatabase sqLiteDatabase = airPlanDatabase
					.getReadableDatabase();
			if (sqLiteDatabase == null) {
				LOG.error("getReadableDatabase failed");
				return null;
			}

			Cursor cursor = sqLiteDatabase.query("tblAQXHistory",
					columns.toArray(new String[columns.size()]), condition,
					selectionArgs.toArray(new String[selectionArgs.size()]),
					null, null, null, null);

			// Copies each column into JSON by its SQLite type; a NULL average goes through
			// getString and is put as null, which org.json treats as removing the key.
			int nColumnCount = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int index = 0; index < nColumnCount; index++) {
					try {
						switch (cursor.getType(index)) {
						case Cursor.FIELD_TYPE_INTEGER:
							row.put(cursor.getColumnName(index),
									cursor.getInt(index));
							break;
						case Cursor.FIELD_TYPE_NULL:
						case Cursor.FIELD_TYPE_STRING:
							default:
							row.put(cursor.getColumnName(index),
									cursor.getString(index));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							row.put(cursor.getColumnName(index),
									cursor.getFloat(index));
							break;
						case Cursor.FIELD_TYPE_BLOB:
							row.put(cursor.getColumnName(index), Base64
									.encodeToString(cursor.getBlob(index),
											Base64.DEFAULT));
							break;
						}
					} catch (Exception ex) {
						if (ex != null) {
							LOG.error("asyncQuery--Exceptioon:" + ex.toString());
						}
					}
				}
				results.put(row);
			}
			cursor.close();
		} catch (Exception ex) {
			if (ex != null) {
				LOG.error("queryEventPerformance--SQL:" + ex.toString());
			}
			return null;
		}

		// Only the single aggregate row matters; with no rows the empty AQXCondition is returned.
		if (results.length() > 0) {
			try {
				JSONObject result = results.getJSONObject(0);
				AirPlanDatabaseHelper.toObject(result, aqxCondition);
			} catch (JSONException ex) {
				LOG.error("queryEventPerformance--Parse:" + ex.toString());
				aqxCondition = null;
			}
		}

		return aqxCondition;
	}

	/**
	 * Adds one row with weight 1 and height 0, so all rows share the parent's height equally. Null
	 * values show "--" and hide the trend icon. The change is taken relative to the smaller value:
	 * previous 150 and follows 100 gives "50 %" with the down icon, and 100 to 150 gives "50 %"
	 * with the up icon. A divisor of zero or less shows the infinity string.
	 */
	protected ViewGroup appendItemEventPerformance(
			LayoutInflater layoutInflater, LinearLayout parent, String title,
			Long previous, Long follows, String formatter) {
		ViewGroup vg = (ViewGroup) layoutInflater.inflate(
				R.layout.item_event_performance, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		lp.weight = 1;
		vg.setLayoutParams(lp);

		parent.addView(vg);

		((TextView) (vg.findViewById(R.id.event_performance_title)))
				.setText(title);

		if (previous == null) {
			((TextView) (vg.findViewById(R.id.event_performacne_previous_value)))
					.setText("--");
		} else {
			((TextView) (vg.findViewById(R.id.event_performacne_previous_value)))
					.setText(String.format(formatter, (previous.floatValue())));
		}
		if (follows == null) {
			((TextView) (vg.findViewById(R.id.event_performacne_follows_value)))
					.setText("--");
		} else {
			((TextView) (vg.findViewById(R.id.event_performacne_follows_value)))
					.setText(String.format(formatter, (follows.floatValue())));
		}

		if (previous == null || follows == null) {
			((TextView) (vg.findViewById(R.id.event_performacne_percentage)))
					.setText("--");
			(vg.findViewById(R.id.event_performance_trend))
					.setVisibility(View.INVISIBLE);
		} else {
			ImageView tv = ((ImageView) (vg
					.findViewById(R.id.event_performance_trend)));
			String percentage = null;
			Drawable drawable = null;
			// The Long operands are unboxed for the comparisons, so equal values fall through to
			// the last branch, which shows "0%".
			if (previous > follows) {
				if (follows > 0) {
					percentage = String.format("%.0f %%",
							(previous - follows) * 1.0f / follows * 100);
				} else {
					percentage = getResources().getString(
							R.string.event_percentage_infinity);
				}
				drawable = getResources().getDrawable(
						R.drawable.home_trend_down);
				// The icon moves to the list for its current direction, and the contains checks
				// keep it from being added twice.
				if (trendUp.contains(tv)) {
					trendUp.remove(tv);
				}
				if (!trendDown.contains(tv)) {
					trendDown.add(tv);
				}
			} else if (previous < follows) {
				if (previous > 0) {
					percentage = String.format("%.0f %%",
							(follows - previous) * 1.0f / previous * 100);
				} else {
					percentage = getResources().getString(
							R.string.event_percentage_infinity);
				}
				drawable = getResources().getDrawable(R.drawable.home_trend_up);
				if (!trendUp.contains(tv)) {
					trendUp.add(tv);
				}
				if (trendDown.contains(tv)) {
					trendDown.remove(tv);
				}
			} else {
				percentage = "0%";
				drawable = getResources()
						.getDrawable(R.drawable.home_trend_no);
				if (trendUp.contains(tv)) {
					trendUp.remove(tv);
				}
				if (trendDown.contains(tv)) {
					trendDown.remove(tv);
				}
			}
			tv.setImageDrawable(drawable);
			((TextView) (vg.findViewById(R.id.event_performacne_percentage)))
					.setText(percentage);
			(vg.findViewById(R.id.event_performance_trend))
					.setVisibility(View.VISIBLE);
		}

		return vg;
	}

	/**
	 * The window fields are read on the background thread. Every row is rebuilt on the main thread
	 * in onPostExecute.
	 */
	protected void refreshPerformance() {
		mProgress.show();

		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Before an event with a positive id has loaded, no query runs and the rows use
				// whatever windows mAQXEvent already holds.
				if (mAQXEvent != null && mAQXEvent.getId() > 0) {
					mAQXEvent.setPrevios(getCondition(mContext, mAQXEvent, -1,
							mPerformacneDurationBefore));
					mAQXEvent.setFollows(getCondition(mContext, mAQXEvent, 1,
							mPerformacneDurationAfter));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				mProgress.dismiss();

				// Rows and trend lists are cleared together, so the animation never repaints a
				// view that has been removed.
				mEventPerformances.removeAllViews();
				trendUp.clear();
				trendDown.clear();
				LayoutInflater layoutInflater = LayoutInflater.from(mContext);

				// AQI
				String title = getString(R.string.aqx_condition_data_aiq);
				// Averages are cast to long, which truncates them (23.8 becomes 23); a missing
				// window or an average of zero or less shows "--".
				Long previous = null;
				if (mAQXEvent.getPrevios() != null
						&& mAQXEvent.getPrevios().getPSI() > 0) {
					previous = (long) mAQXEvent.getPrevios().getPSI();
				}
				Long follows = null;
				if (mAQXEvent.getFollows() != null
						&& mAQXEvent.getFollows().getPSI() > 0) {
					follows = (long) mAQXEvent.getFollows().getPSI();
				}
				appendItemEventPerformance(layoutInflater, mEventPerformances,
						title, previous, follows, getString(R.string.aqx_condition_formatter));

				// Non-SKU2 devices show PM2.5, PM10, CO2 and VOC rows; SKU2 devices show the PM100
				// average under the dust title and the VOC average under the gas title.
				if (!mSKU2) {
					title = getString(R.string.aqx_condition_data_pm25);
					previous = null;
					if (mAQXEvent.getPrevios() != null
							&& mAQXEvent.getPrevios().getPM25() > 0) {
						previous = (long) mAQXEvent.getPrevios().getPM25();
					}
					follows = null;
					if (mAQXEvent.getFollows() != null
							&& mAQXEvent.getFollows().getPM25() > 0) {
						follows = (long) mAQXEvent.getFollows().getPM25();
					}
					appendItemEventPerformance(layoutInflater,
							mEventPerformances, title, previous, follows,
							getString(R.string.aqx_condition_formatter));
					
					title = getString(R.string.aqx_condition_data_pm100);
					previous = null;
					if (mAQXEvent.getPrevios() != null
							&& mAQXEvent.getPrevios().getPM100() > 0) {
						previous = (long) mAQXEvent.getPrevios().getPM100();
					}
					follows = null;
					if (mAQXEvent.getFollows() != null
							&& mAQXEvent.getFollows().getPM100() > 0) {
						follows = (long) mAQXEvent.getFollows().getPM100();
					}
					appendItemEventPerformance(layoutInflater,
							mEventPerformances, title, previous, follows,
							getString(R.string.aqx_condition_formatter));
					
					title = getString(R.string.aqx_condition_data_co2);
					previous = null;
					if (mAQXEvent.getPrevios() != null
							&& mAQXEvent.getPrevios().getCO2() > 0) {
						previous = (long) mAQXEvent.getPrevios().getCO2();
					}
					follows = null;
					if (mAQXEvent.getFollows() != null
							&& mAQXEvent.getFollows().getCO2() > 0) {
						follows = (long) mAQXEvent.getFollows().getCO2();
					}
					appendItemEventPerformance(layoutInflater,
							mEventPerformances, title, previous, follows,
							getString(R.string.aqx_condition_formatter));
					title = getString(R.string.aqx_condition_data_voc);
					previous = null;
					if (mAQXEvent.getPrevios() != null
							&& mAQXEvent.getPrevios().getVOC() > 0) {
						previous = (long) mAQXEvent.getPrevios().getVOC();
					}
					follows = null;
					if (mAQXEvent.getFollows() != null
							&& mAQXEvent.getFollows().getVOC() > 0) {
						follows = (long) mAQXEvent.getFollows().getVOC();
					}
					appendItemEventPerformance(layoutInflater,
							mEventPerformances, title, previous, follows,
							getString(R.string.aqx_condition_formatter));
				} else {
					title = getString(R.string.aqx_condition_data_dust);
					previous = null;
					if (mAQXEvent.getPrevios() != null
							&& mAQXEvent.getPrevios().getPM100() > 0) {
						previous = (long) mAQXEvent.getPrevios().getPM100();
					}
					follows = null;
					if (mAQXEvent.getFollows() != null
							&& mAQXEvent.getFollows().getPM100() > 0) {
						follows = (long) mAQXEvent.getFollows().getPM100();
					}
					appendItemEventPerformance(layoutInflater,
							mEventPerformances, title, previous, follows,
							getString(R.string.aqx_condition_formatter));
					
					title = getString(R.string.aqx_condition_data_gas);
					previous = null;
					if (mAQXEvent.getPrevios() != null
							&& mAQXEvent.getPrevios().getVOC() > 0) {
						previous = (long) mAQXEvent.getPrevios().getVOC();
					}
					follows = null;
					if (mAQXEvent.getFollows() != null
							&& mAQXEvent.getFollows().getVOC() > 0) {
						follows = (long) mAQXEvent.getFollows().getVOC();
					}
					appendItemEventPerformance(layoutInflater,
							mEventPerformances, title, previous, follows,
							getString(R.string.aqx_condition_formatter));
				}
				
				// Temperature and humidity rows are shown for both SKUs, each with its own
				// formatter.
				title = getString(R.string.aqx_condition_data_temperature);
				previous = null;
				if (mAQXEvent.getPrevios() != null
						&& mAQXEvent.getPrevios().getTemperature() > 0) {
					previous = (long) mAQXEvent.getPrevios().getTemperature();
				}
				follows = null;
				if (mAQXEvent.getFollows() != null
						&& mAQXEvent.getFollows().getTemperature() > 0) {
					follows = (long) mAQXEvent.getFollows().getTemperature();
				}
				appendItemEventPerformance(layoutInflater, mEventPerformances,
						title, previous, follows, getString(R.string.aqx_condition_formatter_temperature));

				title = getString(R.string.aqx_condition_data_humidity);
				previous = null;
				if (mAQXEvent.getPrevios() != null
						&& mAQXEvent.getPrevios().getHumidity() > 0) {
					previous = (long) mAQXEvent.getPrevios().getHumidity();
				}
				follows = null;
				if (mAQXEvent.getFollows() != null
						&& mAQXEvent.getFollows().getHumidity() > 0) {
					follows = (long) mAQXEvent.getFollows().getHumidity();
				}
				appendItemEventPerformance(layoutInflater, mEventPerformances,
						title, previous, follows,  getString(R.string.aqx_condition_formatter_humidity));
			}
		};
		asyncTask.execute();
	}

	/**
	 * The default hours travel in the arguments bundle, while the callback is kept only in a field
	 * set by newInstance.
	 */
	public static class RangeSelectorDialog extends DialogFragment {

		public static RangeSelectorDialog newInstance(int defaultValue,
				Callback callback) {
			RangeSelectorDialog frag = new RangeSelectorDialog();
			Bundle args = new Bundle();
			args.putInt("defaultValue", defaultValue);
			frag.setArguments(args);
			frag.setCallback(callback);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int defaultValue = getArguments().getInt("defaultValue");

			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_event_performance_range_picker, null);

			final NumberPicker numberPicker = (NumberPicker) view
					.findViewById(R.id.event_range_numberpicker);
			// Hours from 1 to 24 * 7, that is up to one week.
			numberPicker.setMaxValue(24 * 7);
			numberPicker.setMinValue(1);
			numberPicker.setValue(defaultValue);

			AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
			builer.setTitle(R.string.dialog_performance_range_picker_title);
			builer.setView(view);
			builer.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the OK button reports a value; dismissing the dialog reports
							// nothing.
							if (mCallback != null) {
								mCallback.done(numberPicker.getValue());
							}
						}
					});

			return builer.create();
		}

		/**
		 * Receives the picked value in hours.
		 */
		public static interface Callback {
			void done(int value);
		}

		Callback mCallback;

		public void setCallback(Callback callback) {
			mCallback = callback;
		}
	}

	/**
	 * Receives both windows in seconds after each OK in the range picker.
	 */
	public static interface EventHomeDurationChanged {
		void changed(long duration_before, long duration_after);
	}
}
