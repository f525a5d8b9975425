/*
 * Shows stored events from the "tblEvent" table, oldest issue time first, optionally limited to
 * the IDs passed in the "events" long-array extra. onCreate runs an async query behind a progress
 * dialog and builds an EventListAdapter from the resulting JSONArray. Tapping a row opens
 * EventActivity with that row's "_id". Swiping a row takes it out of the adapter and asks before
 * deleting it from the database, appending it back on cancel. The adapter puts each rising or
 * falling psi trend icon into the shared trendUp or trendDown list, and a self-reposting Runnable,
 * running from onResume to onPause, steps frames through those views.
 */
package com.sytabex.airmentor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.ui.AirPlanActivity;
import com.sytabex.airmentor.ui.SwipeDismissListViewTouchListener;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListActivity extends AirPlanActivity {
	private static final Logger LOG = LoggerFactory.getLogger(EventActivity.class);
	
	/**
	 * Delay in milliseconds between animation ticks, passed to Handler.postDelayed.
	 */
	private static int TREND_ANIMATION = 300;
	
	private Context 		mContext = null;
	private ListView 		mEventListView = null;
	private EventListAdapter mEventListAdapter = null;
	ProgressDialog 		mProgress = null;
	Handler handler = null;
	
	/**
	 * Trend ImageViews that are currently rising or falling. getView fills these lists and
	 * trendAnimation reads them. Because row views are recycled, getView moves a view between the
	 * lists when it is rebound, so each view sits in at most one of them.
	 */
	List<ImageView>  trendUp = new ArrayList<ImageView>();
	List<ImageView>  trendDown = new ArrayList<ImageView>();
	/**
	 * Frame counters into the up and down drawable arrays; trendFrameIndex counts ticks and is
	 * shared by both lists.
	 */
	long animationUpIndex = 0;
	long animationDownIndex = 0;
	long trendFrameIndex = 0;
	
	/**
	 * Each tick redraws one view per list, the one at trendFrameIndex modulo the list size, and
	 * the frame advances after index 0 is drawn. So each view gets a new frame once per full pass:
	 * with 3 up views, every 900 ms. It reposts itself, so the chain runs until onPause removes
	 * it.
	 */
	Runnable trendAnimation = new Runnable() {
		@Override
		public void run() {
			// animate trend up
			int upCount = trendUp.size();
			if (upCount > 0) {
				// The modulo wraps the frame counter around the drawable array, so the counter can
				// grow without bound.
				int k = (int) (animationUpIndex%AQXEvent.EventTrendUp.length());
				Drawable d = AQXEvent.EventTrendUp.getDrawable(k);
				// The modulo uses the list size at this tick, so the index stays in range even
				// after getView shrinks the list between ticks.
				int i = (int) (trendFrameIndex%upCount);
				trendUp.get(i).setImageDrawable(d);
				if (((trendFrameIndex)%upCount)==0) {
					animationUpIndex++;
				}
			}
			
			// animate trend down
			int downCount = trendDown.size();
			if (downCount > 0) {
				int k = (int)(animationDownIndex%AQXEvent.EventTrendDown.length());
				Drawable d = AQXEvent.EventTrendDown.getDrawable(k);
				int i = (int) (trendFrameIndex%downCount);
				trendDown.get(i).setImageDrawable(d);
				if (((trendFrameIndex)%downCount)==0) {
					animationDownIndex++;
				}
			}
			// One tick counter drives both lists, so up and down views are stepped on the same
			// ticks.
			trendFrameIndex++;
			
			handler.postDelayed(trendAnimation, TREND_ANIMATION);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_list);
		mContext = this;
		// The Handler is created on the UI thread, so the animation Runnable runs there and may
		// touch views.
		handler = new Handler();
		// Called before any row is bound or the animation runs; both read AQXEvent's static
		// EventTypeImages, EventTypeNames, EventTrendUp and EventTrendDown.
		AQXEvent.loadResource(mContext);
		mEventListView = (ListView) findViewById(R.id.event_list);

		mProgress = new ProgressDialog(this);
		mProgress.setTitle(R.string.dialog_loading);
		
		mEventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EventListAdapter eventListAdapter = (EventListAdapter) parent.getAdapter();
				
				JSONObject jsonEvent = (JSONObject) eventListAdapter.getItem(position);
				// getItem gives null when the position cannot be read as a JSONObject; the click
				// is then ignored. A missing "_id" throws and is only logged.
				if (jsonEvent != null) {
					try {
						long eventId = jsonEvent.getLong("_id");
						Intent i = new Intent(EventListActivity.this, EventActivity.class);
						i.putExtra("event_id", eventId);
						startActivity(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// Reading events list
		long[] events = getIntent().getLongArrayExtra("events");
		// Shown before the query starts; both the success and failure callbacks dismiss it.
		mProgress.show();
		
		StringBuffer selection = new StringBuffer();
		List<String> selectionArgs = new ArrayList<String>();
		// A base condition that is always present, so the IN clause below can be appended with
		// AND.
		selection.append(" _id<> -1 ");
		
		if (events != null) {
			LOG.info("Start with events");
			
			// The IN list is sized by events.length, and the IDs go into selectionArgs as strings
			// in the same order, so they are bound as arguments rather than written into the SQL.
			selection.append(" AND _id IN (" + AirPlanDatabaseHelper.makePlaceholders(events.length) + ")");
			for (long n : events)
				selectionArgs.add(String.valueOf(n));
		}
		
		// Results arrive as a JSONArray ordered by issueDatetime ascending; the callback decides
		// whether the list gets an adapter.
		AirPlanDatabaseHelper.asyncQuery(EventListActivity.this, 
				"tblEvent", null, 
				selection.toString(), 
				selectionArgs.toArray(new String[selectionArgs.size()]), 
				null, null, "issueDatetime ASC", null, 
				new AirPlanDatabaseHelper.AsyncQueryCallback() {
			
			@Override
			public void success(JSONArray results) {
				// mEventListAdapter is assigned only here; the cancel handlers below call
				// notifyDataSetChanged on it.
				mEventListAdapter = new EventListAdapter(mContext, results);
				mEventListView.setAdapter(mEventListAdapter);
				mProgress.dismiss();
			}

			@Override
			public void failure() {
				// On failure no adapter is set, so the list stays empty.
				mProgress.dismiss();
			}
		});
		
		SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                		mEventListView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Every row can be swiped away.
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                            	EventListAdapter adaptor = (EventListAdapter) listView.getAdapter();
                            	if (adaptor != null) {
	                                // Positions arrive highest first, so removing one row does not
	                                // shift the positions still to be removed.
	                                for(final int position : reverseSortedPositions) {
	                                	final JSONObject jsonEvent = (JSONObject) adaptor.getItem(position);
	                                	if (jsonEvent != null) {
		                                	try {
				                            	// The row is removed at once, before the user
				                            	// confirms. The database row is deleted only on the
				                            	// positive button, and jsonEvent is kept so cancel
				                            	// can put it back.
				                            	adaptor.remove(position);
				                            	int type = jsonEvent.getInt("type");
				                            	// The event's type is an index into EventTypeNames
				                            	// and names the event in the confirmation message.
				                            	String typeName = AQXEvent.EventTypeNames.getString(type);
				                            	
				                            	String msgFormat = mContext.getString(R.string.confirm_delete_event_message);
				                            	final String message = String.format(msgFormat, typeName);
				                            	
				                            	new AlertDialog.Builder(mContext)
				                                .setIcon(android.R.drawable.ic_dialog_alert)
				                                .setTitle(R.string.confirm_delete_event_title)
				                                .setMessage(message)
				                                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
				
				                                    @Override
				                                    public void onClick(DialogInterface dialog, int which) {
				                                    	dialog.dismiss();
				                                    	try {
				                                    		AQXEvent aqxEvent = new AQXEvent();
				                                    		// Deletion needs only the row's "_id". A
				                                    		// JSONException here is swallowed, and the event is
				                                    		// then neither deleted nor shown.
				                                    		aqxEvent.setId(jsonEvent.getLong("_id"));
				                                    		aqxEvent.deleteFromDatabaseAsync(mContext);
				                                    	} catch (JSONException ex) {
				                                    	}
				                                    }
				                                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				                                	
				                                	@Override
				                                	public void onClick(DialogInterface dialog, int which) {
				                                		// add appends to the end of the array, so a restored
				                                		// event shows up last, not at its old position.
				                                		adaptor.add(jsonEvent);
				                                		mEventListAdapter.notifyDataSetChanged();
				                                	}
				                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
				                                	// back key or a touch outside: as cancel
				                                	@Override
				                                	public void onCancel(DialogInterface dialog) {
				                                		// Back key or a touch outside restores the row the
				                                		// same way as the cancel button.
				                                		adaptor.add(jsonEvent);
				                                		mEventListAdapter.notifyDataSetChanged();
				                                	}
				                                }).show();
			                            } catch (JSONException e) {
											e.printStackTrace();
										}
	                                }
	                            }
                            }
                            }
                        });
		// The same listener handles the touch swipes and supplies the scroll listener below, which
		// pauses swipe detection while scrolling.
		mEventListView.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
		mEventListView.setOnScrollListener(touchListener.makeScrollListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// start the trend icon animation
		handler.postDelayed(trendAnimation, TREND_ANIMATION);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops the self-reposting animation chain while the activity is not in front; onResume
		// starts it again.
		handler.removeCallbacks(trendAnimation);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}


	/**
	 * Adapter over the JSONArray of event rows. It caches decoded photos by event id, and it
	 * registers the trend views of bound rows with the activity's animation lists.
	 */
	class EventListAdapter extends BaseAdapter {
		
		/**
		 * Keyed by the row's "_id", so each base64 photo is decoded at most once per adapter as
		 * rows scroll in and out.
		 */
		private LongSparseArray<Bitmap>		mPhotos = new LongSparseArray<Bitmap>();
		/**
		 * Keys -1, 0 and 1 mean falling, flat and rising, matching the branches in getView.
		 */
		private LongSparseArray<Drawable> 	mTrendIcon = new LongSparseArray<Drawable>();
		
		private JSONArray mList = null;

		Context mContext;
		
		EventListAdapter(Context ctx, JSONArray results) {
			mContext = ctx;
			
			mTrendIcon.put(-1, ctx.getResources().getDrawable(R.drawable.home_trend_down));
			mTrendIcon.put(0, ctx.getResources().getDrawable(R.drawable.home_trend_no));
			mTrendIcon.put(1, ctx.getResources().getDrawable(R.drawable.home_trend_up));
			
			mList = results;
		}
		
		public void add(JSONObject jsonEvent) {
			mList.put(jsonEvent);
		}
		
		/**
		 * Builds a new array holding every element except index position. An element that cannot
		 * be read as a JSONObject is dropped from the copy. Listeners are notified in every case.
		 */
		public void remove(int position) {
			if (position <= mList.length()) {
				JSONArray newList = new JSONArray();
				int len = mList.length();
				for (int i = 0; i < len; i++) {
					if (i != position) {
						try {
							newList.put(mList.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				mList = newList;
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty.
			return mList == null ? 0 : mList.length();
		}

		@Override
		public Object getItem(int pos) {
			// Returns null if the element at pos is missing or is not a JSONObject, because the
			// JSONException is swallowed.
			JSONObject item = null;
			if (pos <= mList.length()) {
				try {
					item = mList.getJSONObject(pos);
				} catch (JSONException e) { }
			}
			return item;
		}

		@Override
		public long getItemId(int pos) {
			long id = -1;
			JSONObject jsonItem = (JSONObject) getItem(pos);
			
			if (jsonItem != null) {
				try {
					// The id is read with getInt and widened to long; -1 means no readable id.
					id = jsonItem.getInt("_id");
				} catch (JSONException ex) { }
			}
			
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// New row views are inflated once, and their child views are looked up once and stored
			// in a PlaceHolder tag for reuse.
			if (convertView == null) {
				
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_event_list, parent, false);
			
				PlaceHolder holder = new PlaceHolder();
				holder.tvTypeName = (TextView) convertView.findViewById(R.id.list_event_type_name);
				holder.tvIssueDatetime = (TextView) convertView.findViewById(R.id.list_event_issueDatetime);
				holder.tvTrend = (TextView) convertView.findViewById(R.id.list_event_trend_text);
				holder.ivTypeIcon = (ImageView) convertView.findViewById(R.id.list_event_type_icon);
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.list_event_photo);
				holder.ivTrend = (ImageView) convertView.findViewById(R.id.list_event_trend_icon);
				
				convertView.setTag(holder);
			}

			PlaceHolder holder = (PlaceHolder) convertView.getTag();
			JSONObject jsonItem = (JSONObject) getItem(position);
			
			try {
				if (holder != null && jsonItem != null) {
					long eventId = jsonItem.getLong("_id");
					int type = jsonItem.getInt("type"); 
					long issueDatetime = jsonItem.getLong("issueDatetime");
					
					holder.ivTypeIcon.setImageDrawable(AQXEvent.EventTypeImages.getDrawable(type));
					holder.tvTypeName.setText(jsonItem.getString("description"));
					// issueDatetime is stored in seconds and Date wants milliseconds; for example,
					// 60 becomes 60000.
					holder.tvIssueDatetime.setText(Utils.eventListDatetimeFormat.format(new Date(issueDatetime*1000)));
					
					// Decodes only on a cache miss. Bad base64 throws and is caught. If
					// BitmapFactory cannot decode the bytes it returns null, so nothing usable is
					// cached and the decode runs again on the next bind.
					if (mPhotos.get(eventId) == null) {
						if (jsonItem.has("photo")) {
							try {
								byte[] decoded = Base64.decode(jsonItem.getString("photo"), Base64.DEFAULT);
								if (decoded != null && decoded.length > 0) {
									Bitmap decodedByte = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
									mPhotos.put(eventId, decodedByte);
								}
							} catch (Exception exDecode) {
								exDecode.printStackTrace();
							}
						}
					}

					// GONE collapses the photo's space, and clearing the drawable stops a recycled
					// view from showing the previous row's photo.
					if (mPhotos.get(eventId) == null) {
						holder.ivPhoto.setVisibility(View.INVISIBLE);
						holder.ivPhoto.setVisibility(View.GONE);
						holder.ivPhoto.setImageDrawable(null);
					} else {
						holder.ivPhoto.setVisibility(View.VISIBLE);
						holder.ivPhoto.setImageBitmap(mPhotos.get(eventId));
					}
					
					boolean bShowTrend = false;
					
					// Compares psi with psi_n. If psi_n < psi, the row shows the down colour and
					// (psi - psi_n) * 100 / psi_n; psi 120 and psi_n 100 show "20%". If psi_n is
					// 0, the infinity string is shown instead of dividing by zero.
					if (jsonItem.has("psi") && jsonItem.has("psi_n")) {
						float psi = (float) jsonItem.getDouble("psi");
						float psi_n = (float) jsonItem.getDouble("psi_n");
						
						// When both values are zero or negative, bShowTrend stays false and the
						// flat, hidden branch below runs.
						if (psi > 0 || psi_n > 0) {
							
							if (psi_n < psi) {
								holder.tvTrend.setTextColor(mContext.getResources().getColor(R.color.condition_trend_down));
								if (psi_n > 0)
									holder.tvTrend.setText(String.format("%.0f%%", (psi - psi_n) * 100.0 / psi_n));
								else
									holder.tvTrend.setText(R.string.event_percentage_infinity);
								
								holder.ivTrend.setImageDrawable(mTrendIcon.get(-1));
								
								// A recycled view may still be in the other list from a previous
								// row. Moving it, and skipping the add when it is already present,
								// keeps each view in one list at most once, so the animation never
								// steps it twice per pass.
								if (trendUp.contains(holder.ivTrend)) {
									trendUp.remove(holder.ivTrend);
								}
								if (!trendDown.contains(holder.ivTrend)) {
									trendDown.add(holder.ivTrend);
								}
							} else if (psi_n > psi) {
								holder.tvTrend.setTextColor(mContext.getResources().getColor(R.color.condition_trend_up));
								if (psi > 0)
									holder.tvTrend.setText(String.format("%.0f%%", (psi_n - psi) * 100.0 / psi));
								else
									holder.tvTrend.setText(R.string.event_percentage_infinity);
								
								holder.ivTrend.setImageDrawable(mTrendIcon.get(1));
								
								if (trendDown.contains(holder.ivTrend)) {
									trendDown.remove(holder.ivTrend);
								}
								if (!trendUp.contains(holder.ivTrend)) {
									trendUp.add(holder.ivTrend);
								}
							} else {
								holder.tvTrend.setTextColor(mContext.getResources().getColor(R.color.condition_trend_no));
								// Equal values show a flat 0% trend, and the view leaves both
								// animation lists so the animation stops changing its icon.
								holder.tvTrend.setText("0%");
								holder.ivTrend.setImageDrawable(mTrendIcon.get(0));
								
								if (trendUp.contains(holder.ivTrend)) {
									trendUp.remove(holder.ivTrend);
								}
								if (trendDown.contains(holder.ivTrend)) {
									trendDown.remove(holder.ivTrend);
								}
							}
							
							holder.ivTrend.setVisibility(View.VISIBLE);
							holder.tvTrend.setVisibility(View.VISIBLE);
							
							bShowTrend = true;
						}						
					}
					
					// With no usable psi data, the trend views are reset to flat and taken out of
					// both lists, so a recycled view keeps no icon or animation from its previous
					// row.
					if (!bShowTrend) {
						holder.tvTrend.setTextColor(mContext.getResources().getColor(R.color.condition_trend_no));
						holder.tvTrend.setText("0%");
						holder.ivTrend.setImageDrawable(mTrendIcon.get(0));
						
						if (trendUp.contains(holder.ivTrend)) {
							trendUp.remove(holder.ivTrend);
						}
						if (trendDown.contains(holder.ivTrend)) {
							trendDown.remove(holder.ivTrend);
						}
						
						// INVISIBLE rather than GONE keeps the trend's space, so the row layout
						// does not shift.
						holder.ivTrend.setVisibility(View.INVISIBLE);
						holder.tvTrend.setVisibility(View.INVISIBLE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		/**
		 * Holds a row's child views so that rebinding a recycled view needs no findViewById calls.
		 */
		class PlaceHolder {
			TextView 	tvTypeName;
			TextView 	tvIssueDatetime;
			TextView 	tvTrend;
			ImageView 	ivPhoto;
			ImageView 	ivTypeIcon;
			ImageView 	ivTrend;
		}
	}
}
