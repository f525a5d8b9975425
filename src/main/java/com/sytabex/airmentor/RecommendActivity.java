/*
 * Shows one knowledge document and up to three suggested air events per event category for a
 * single air-quality topic. The topic comes either from a condition extra, by comparing normalized
 * readings, or directly from a recommendTopic extra together with an average value.
 * refreshDocument queries the knowledge table for that topic and, on success, calls
 * loadRecommended for each of three event types, whose filter and sort columns depend on the
 * topic. A broadcast receiver re-runs the refresh on the sync action and, together with the
 * no-data flag, drives a network warning toast. An optional handler runnable scrolls the page and
 * then closes it.
 */
package com.sytabex.airmentor;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytabex.airmentor.database.AirEvent;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.database.KnowledgeDocument;
import com.sytabex.airmentor.server.AirPlanServer;
import com.sytabex.airmentor.ui.AirPlanActivity;
import com.sytabex.airmentor.util.ImageLoader;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class RecommendActivity extends AirPlanActivity {
	
	/**
	 * Topic key used both to pick the knowledge document (attribute column) and to choose score
	 * columns in loadRecommended; it holds one of the values set in onCreate or any string passed
	 * in the extra.
	 */
	String mRecommendTopic = "";
	RelativeLayout mDocumentTopic = null;
	LinearLayout mRecommends = null;
	ScrollView mViewRoot = null;
	AQXCondition aqxContition;
	
	ImageLoader mImageLoader;
	ProgressDialog mProgress;
	
	/**
	 * Only set on the recommendTopic path; it decides between positive and negative score
	 * direction for the Temperature and Humidity topics.
	 */
	int avgValue = 0;
	/**
	 * noData and noNetwork are set but never cleared here; the warning toast needs both.
	 */
	boolean noData = false;
	boolean noNetwork = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_recommend);
        
        Intent intent = getIntent();
        // Either extra is enough; with neither there is no topic to show, so the screen closes
        // before any view or query is set up.
        if(!(intent.hasExtra("condition") || intent.hasExtra("recommendTopic"))) {
        	finish();
        	return;
        }
        
        
        if(intent.hasExtra("condition")) {
        	aqxContition = intent.getParcelableExtra("condition");
        	String macAddress = intent.getStringExtra("macAddress");
        	
        	// A missing SKU preference defaults to SKU1, which keeps PRO mode; only an SKU2 value
        	// (any case) switches to the two-reading Dust/Gas comparison.
        	Boolean modePRO = true;
			SharedPreferences devicePreference = getSharedPreferences("DEVICE_" + macAddress, MODE_MULTI_PROCESS);
			if(devicePreference.getString("SKU", "SKU1").equalsIgnoreCase("SKU2")) {
				modePRO = false;				
			}
        	
        	// the topic is the measurement with the highest normalized value
        	if(modePRO.booleanValue()) {
	        	Map<Integer, Integer> co2Stanard = Utils.getCO2Standard(this);
		    	Map<Integer, Integer> pm25Stanard = Utils.getPM25Standard(this);
		    	Map<Integer, Integer> pm100Stanard = Utils.getPM100Standard(this);
		    	Map<Integer, Integer> vocStanard = Utils.getVOCStandard(this);
		    	
		    	float co2Normalize = Utils.getNormalizeValue(co2Stanard, aqxContition.getCO2());
		    	float pm25Normalize = Utils.getNormalizeValue(pm25Stanard, aqxContition.getPM25());
		    	float pm100Normalize = Utils.getNormalizeValue(pm100Stanard, aqxContition.getPM100());
		    	float vocNormalize = Utils.getNormalizeValue(vocStanard, aqxContition.getVOC());
		    	
		    	// Comparisons are strict, so on a tie the earlier reading wins: CO2 0.8 and PM25
		    	// 0.8 leave the topic at CO2; only a larger later value replaces it.
		    	mRecommendTopic = "CO2";
		    	float maxValue = co2Normalize;
		    	
		    	if(pm25Normalize > maxValue) {
		    		mRecommendTopic = "PM25";
		    		maxValue = pm25Normalize;
		    	}
		    	
		    	if(pm100Normalize > maxValue) {
		    		mRecommendTopic = "PM100";
		    		maxValue = pm100Normalize;
		    	}
		    	
		    	if(vocNormalize > maxValue) {
		    		mRecommendTopic = "VOC";
		    	}
        	} else {
        		Map<Integer, Integer> pm100Stanard = Utils.getPM100Standard(this);
        		// use VOC as internal gas value
        		Map<Integer, Integer> gasStanard = Utils.getGasStandard(this);
        		
        		float pm100Normalize = Utils.getNormalizeValue(pm100Stanard, aqxContition.getPM100());
        		float gasNormalize = Utils.getNormalizeValue(gasStanard, aqxContition.getVOC());
        		
        		// Same strict comparison: Dust stays unless the gas value is larger.
        		mRecommendTopic = "Dust";
		    	float maxValue = pm100Normalize;
		    	if(gasNormalize > maxValue) {
		    		mRecommendTopic = "Gas";
		    	}
        	}
        } else {
        	// An absent avgValue reads as 0.
        	mRecommendTopic = intent.getStringExtra("recommendTopic");
        	avgValue = intent.getIntExtra("avgValue", 0);
        }
        
        
        mDocumentTopic = (RelativeLayout) findViewById(R.id.recommended_topic);
        mRecommends = (LinearLayout) findViewById(R.id.recommended_events);
        mViewRoot = (ScrollView) findViewById(R.id.recommended_topic_root);
        
        // Must be set before refreshDocument, whose callbacks build thumbnail cache paths under
        // this directory.
        mBinaryPath = new File(getFilesDir().getAbsolutePath() + "/binary");
		mBinaryPath.mkdirs();
		
        refreshDocument();
        mImageLoader = new ImageLoader();
        
        
        AirPlanServer.syncKnowledgeCenterFromServer(getApplicationContext());
        mHandler = new Handler();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        
		// The same receiver serves both actions; the single unregisterReceiver in onPause removes
		// all of its filters, so registrations stay balanced across resume and pause.
		registerReceiver(mBroadCaseReceiver, new IntentFilter("com.sytabex.planair.server.syncknowledge"));
		registerReceiver(mBroadCaseReceiver, new IntentFilter("com.sytabex.planair.server.networkunavailable"));
        
		// Auto play is scheduled on each resume after the configured delay; onPause cancels a
		// pending run.
		if(HomeActivity.AUTO_RUNNABLE) {
			mHandler.postDelayed(runnableAutoPlay, HomeActivity.AUTO_RUNNABLE_TIMER);
		}
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(mBroadCaseReceiver);
		mHandler.removeCallbacks(runnableAutoPlay);
    	super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mImageLoader != null) {
			mImageLoader.clear();
		}
	}
	
	
	
	private Handler mHandler;
	// auto play: scroll to the bottom once, then close the screen
    Runnable runnableAutoPlay = new Runnable() {
		static final int SHORT_DELAY = 1000;
		static final int LONG_DELAY = 10000;
		static final int SCROLL_DELAY = 8000;
    	int steps = 1;
		@Override
		public void run() {
			// First run animates scrollY from 0 to the content height over 8 s, then posts itself
			// again 10 s later; the second run resets the counter and closes the activity, so the
			// page rests at the bottom for about 2 s before finishing.
			if (steps <= 1) {
		        ObjectAnimator animator = ObjectAnimator.ofInt(mViewRoot , "scrollY",0, mViewRoot.getChildAt(0).getHeight()).setDuration(SCROLL_DELAY); 
		        animator.start();
		        mHandler.postDelayed(runnableAutoPlay, LONG_DELAY);
		        steps += 1;
			}
			else {
				steps = 1;
				finish();
			}
		}
    };
    
	public void refreshDocument() {
		
		// Cleared first so a repeat call, for example from the sync broadcast, replaces the
		// document instead of adding a second one.
		mDocumentTopic.removeAllViews();
		
		List<String> selectionArgs = new ArrayList<String>();
		
		selectionArgs.add(mRecommendTopic);
		
		// Only active rows (status 'y') whose attribute equals the topic; the orderIndex sort does
		// not affect which row is shown, because one is picked at random.
		AirPlanDatabaseHelper.asyncQuery(getApplicationContext(), "tblKnowledgeDocument", 
				null,
				"attribute=? AND status='y'",
				selectionArgs.toArray(new String[selectionArgs.size()]),
				null, null,
				"orderIndex ASC", null, new AirPlanDatabaseHelper.AsyncQueryCallback() {

			@Override
			public void success(JSONArray results) {
				if(results != null) {
					int length = results.length();
					if(length > 0) {
						// Math.random() is in [0,1), so with 4 rows the index is the floor of
						// 0..3.99, i.e. 0 to 3, never out of range.
						int randIndex = (int) Math.floor(Math.random() * length);
						
						try {
							KnowledgeDocument kd = KnowledgeDocument.loadFromDatabase(results.getJSONObject(randIndex));
							View convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_knowledge_document, null, false);
							if(convertView != null) {
								convertView.setBackgroundResource(R.color.item_document_background_even);
								TextView tvTitle = (TextView) convertView.findViewById(R.id.catetory_title);
								TextView tvDescription = (TextView) convertView.findViewById(R.id.catetory_description);
								ImageView ivThumbnail = (ImageView) convertView.findViewById(R.id.catetory_binary_thumbnail);
								ImageView ivPlackBack = (ImageView) convertView.findViewById(R.id.home_landscape_app_icon);
								
								if(tvTitle != null) {
									tvTitle.setText(Html.fromHtml(kd.getTitle()));
								}
								
								

								if(tvDescription != null) {
									tvDescription.setText(Html.fromHtml(kd.getDescription()));
								}
								
								// The play overlay is hidden and detached first and is only shown
								// again, with a click handler, for video documents.
								if(ivThumbnail != null) {
									if(ivPlackBack != null) {
										ivPlackBack.setClickable(false);
										ivPlackBack.setOnClickListener(null);
										ivPlackBack.setVisibility(View.INVISIBLE);
									}
									File kdPath = new File(mBinaryPath.getAbsolutePath() + "/kd");
									kdPath.mkdirs();
									mImageLoader.loadImage(ivThumbnail, kdPath + "/" + String.valueOf(kd.getId()) + ".png", kd.getBinaryThumbnail());
									if(kd.getBinaryType().equalsIgnoreCase("video") && ivPlackBack != null) {
										final String videoPath = kd.getBinaryPath();
										
										ivPlackBack.setClickable(false);
										ivPlackBack.setVisibility(View.VISIBLE);
										// setOnClickListener makes the view clickable again, so
										// the preceding setClickable(false) does not block taps.
										ivPlackBack.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(Intent.ACTION_VIEW);
												// The stored binary path is handed to whatever app
												// handles mp4 viewing.
												intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
												startActivity(intent);
											}
										});
									}
								}
								
								mDocumentTopic.addView(convertView);
							}
							
						} catch (JSONException e) {
						}
					} else {
						// An empty result only counts as no data; the warning appears once
						// noNetwork is also set, in either order.
						noData = true;
						checkWarningMessage();
					}
					
					// Event sections are rebuilt whether or not a document was shown, including
					// when the chosen row fails to parse.
					if(mRecommends != null) {
						mRecommends.removeAllViews();
						
						// One query per event category; each adds its own section to mRecommends
						// in its callback, and a category with no matching rows adds nothing.
						loadRecommended("AIR_CONDITION");
						loadRecommended("NUATURE_CONDITION");
						loadRecommended("PLANT");
						
					}
				}
			}

			@Override
			public void failure() {
				if(mProgress != null) {
					mProgress.dismiss();
				}
			}
		});
	}
	
	
	
	/**
	 * Builds a query for active events of one type, with an extra filter and sort on the score
	 * column that fits the topic, and renders up to three of the top five as a titled section.
	 */
	private void loadRecommended(final String type) {
		
		String strCondition = "type=? AND status='y'";
		String orderBy = "score DESC";
		
		List<String> selectionArgs = new ArrayList<String>();
		
		selectionArgs.add(type);
		
		// Topics not matched by any branch here keep the generic "score DESC" order with no extra
		// filter.
		if(mRecommendTopic.equalsIgnoreCase("PM") || mRecommendTopic.equalsIgnoreCase("PM25") || mRecommendTopic.equalsIgnoreCase("PM100") || mRecommendTopic.equalsIgnoreCase("Dust")) {
			// PM, PM25, PM100 and Dust all share the particulate score; only rows with a positive
			// score qualify.
			orderBy = "pmScore DESC";
			strCondition += " AND pmScore > 0";
		}
		else if(mRecommendTopic.equalsIgnoreCase("CO2")) {
			orderBy = "co2Score DESC";
			strCondition += " AND co2Score > 0";
		}
		else if(mRecommendTopic.equalsIgnoreCase("VOC") || mRecommendTopic.equalsIgnoreCase("Gas")) {
			orderBy = "vocScore DESC";
			strCondition += " AND vocScore > 0";
		}
		else if(mRecommendTopic.equalsIgnoreCase("Temperature")) {
			String orderType = " DESC";
			int standard = this.getResources().getInteger(R.integer.standard_temperature); 
			// Above the standard, positive-score rows are sorted highest first; at or below it,
			// negative-score rows are sorted ascending, so the most negative come first. Example:
			// with a standard of 25, an avgValue of 25 takes the negative branch.
			if(avgValue > standard) {
				strCondition += " AND temperatureScore > 0";
			} else {
				strCondition += " AND temperatureScore < 0";
				orderType = " ASC";
			}
			orderBy = "temperatureScore" + orderType;
		}
		else if(mRecommendTopic.equalsIgnoreCase("Humidity")) {
			String orderType = " DESC";
			int standard = this.getResources().getInteger(R.integer.standard_humidity);
			if(avgValue > standard) {
				strCondition += " AND humidityScore > 0";
			} else {
				strCondition += " AND humidityScore < 0";
				orderType = " ASC";
			}
			orderBy = "humidityScore" + orderType;
		}
		
		// Limit "0,5" takes the first five rows after sorting; the shuffle below then decides
		// which of them appear.
		AirPlanDatabaseHelper.asyncQuery(getApplicationContext(), "tblAirEvent", 
				null,
				strCondition,
				selectionArgs.toArray(new String[selectionArgs.size()]),
				null, null,
				orderBy, "0,5", new AirPlanDatabaseHelper.AsyncQueryCallback() {

			@Override
			public void success(JSONArray results) {
				if(results != null) {
					int length = results.length();
					if(length > 0) {
						RelativeLayout convertView = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_recommend_event_category, null, false);
						if(convertView != null) {
							
							TextView tvTitle = (TextView) convertView.findViewById(R.id.event_type_title);
							
							if(tvTitle != null) {
								// The title defaults to the plant string for any other type value.
								String title = getApplicationContext().getString(R.string.event_type_plant);
								if(type.equalsIgnoreCase("AIR_CONDITION")) {
									title = getApplicationContext().getString(R.string.event_type_air_condition);
								} else if(type.equalsIgnoreCase("NUATURE_CONDITION")) {
									title = getApplicationContext().getString(R.string.event_type_nuature);
								} else if(type.equalsIgnoreCase("PLANT")) {
									title = getApplicationContext().getString(R.string.event_type_plant);
								}
								tvTitle.setText(title);
							}
							
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							// The section is attached before its items are built; items then go
							// into its event container.
							mRecommends.addView(convertView, lp);
							
							LinearLayout tvRecommendContainer = (LinearLayout) convertView.findViewById(R.id.event_type_container);
							if(tvRecommendContainer != null) {
								
								ArrayList<AirEvent> aeList = new ArrayList<AirEvent>();
								// Rows that fail to parse are skipped, so the list may be shorter
								// than the result count; length is re-read from the list after
								// shuffling.
								for(int i=0; i < length;i++) {
									try {
										AirEvent ae = AirEvent.loadFromDatabase(results.getJSONObject(i));
										aeList.add(ae);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								
								// show up to three random events of the top results
								long seed = System.nanoTime(); 
		        				Collections.shuffle(aeList,new Random(seed));

								length = aeList.size();
		        				// At most three items: 5 parsed rows show 3, 2 rows show 2.
		        				for(int i=0; i < 3 && i < length;i++) {
		        					AirEvent ae = aeList.get(i);
		        					View aeView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_knowledge_document, null, false);
	        						if(aeView != null) {
	        							aeView.setBackgroundResource(R.color.item_document_background_even);
	        							
	        							TextView tvEventTitle = (TextView) aeView.findViewById(R.id.catetory_title);
	        							TextView tvDescription = (TextView) aeView.findViewById(R.id.catetory_description);
	        							ImageView ivThumbnail = (ImageView) aeView.findViewById(R.id.catetory_binary_thumbnail);
	        							ImageView ivPlackBack = (ImageView) aeView.findViewById(R.id.home_landscape_app_icon);
	        							
	        							if(tvEventTitle != null) {
	        								tvEventTitle.setText(Html.fromHtml(ae.getTitle()));
	        							}

	        							if(tvDescription != null) {
	        								tvDescription.setText(Html.fromHtml(ae.getDescription()));
	        							}
	
	        							if(ivThumbnail != null) {
	        								if(ivPlackBack != null) {
												ivPlackBack.setClickable(false);
												ivPlackBack.setOnClickListener(null);
												ivPlackBack.setVisibility(View.INVISIBLE);
											}
	        								// Event thumbnails are cached apart from documents, as
	        								// binary/ae/<event id>.png, so equal ids in the two
	        								// tables do not collide.
	        								File kdPath = new File(mBinaryPath.getAbsolutePath() + "/ae");
	        								kdPath.mkdirs();
	        								mImageLoader.loadImage(ivThumbnail, kdPath + "/" + String.valueOf(ae.getId()) + ".png", ae.getBinaryThumbnail());
											if(ae.getBinaryType().equalsIgnoreCase("video") && ivPlackBack != null) {
												final String videoPath = ae.getBinaryPath();
												
												ivPlackBack.setClickable(false);
												ivPlackBack.setVisibility(View.VISIBLE);
												ivPlackBack.setOnClickListener(new View.OnClickListener() {
													
													@Override
													public void onClick(View v) {
														Intent intent = new Intent(Intent.ACTION_VIEW);
														intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
														startActivity(intent);
													}
												});
											}
	        							}
	        							
	        							RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        							tvRecommendContainer.addView(aeView, lp1);
	        							
										// Stripe colours follow position after adding: with an
										// empty container the first item makes the count 1 (even
										// colour), the second 2 (ood colour), and so on.
										if(tvRecommendContainer.getChildCount() % 2 == 0) {
											aeView.setBackgroundResource(R.color.item_document_background_ood);
										} else {
											aeView.setBackgroundResource(R.color.item_document_background_even);
										}
	        						}
		        				}
							}
						}
					}
				}
			}

			@Override
			public void failure() {
				if(mProgress != null) {
					mProgress.dismiss();
				}
			}
		});
	}

	protected void checkWarningMessage() {
		// Needs both an empty local result and a network-unavailable broadcast; each path calls
		// this, so whichever arrives second shows the toast.
		if(this.noData && this.noNetwork) {
			if(mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			Toast.makeText(this, getResources().getString(R.string.server_notwork_unavailable), Toast.LENGTH_LONG).show();
		}
	}
	
	private BroadcastReceiver mBroadCaseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The sync action re-runs the whole document query and event rebuild.
			if(intent.getAction().equalsIgnoreCase("com.sytabex.planair.server.syncknowledge")) {
				refreshDocument();
			}
			else if(intent.getAction().equalsIgnoreCase("com.sytabex.planair.server.networkunavailable")) {
				noNetwork = true;
				checkWarningMessage();
			}

		}
		
	};
	private File mBinaryPath;
}
