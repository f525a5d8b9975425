/*
 * Shows one stored event as vertically paged screens: a home page followed by one chart page per
 * measurement type. onCreate reads the event id from the intent, shows a progress dialog and
 * asynchronously queries the tblEvent row with that _id. On success the first row fills mAQXEvent,
 * and only then is the pager given an EventPagerAdapter; a query failure or a conversion error
 * closes the activity. The adapter sets the page count from the device's SKU preference. It passes
 * every page the event id, the SKU2 flag and, for chart pages, a data type through an arguments
 * bundle.
 */
package com.sytabex.airmentor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.ui.AirPlanActivity;
import com.sytabex.airmentor.ui.AirPlanPagerAdapter;
import com.sytabex.airmentor.ui.VerticalViewPager;
import com.sytabex.data.provider.AQXEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventActivity extends FragmentActivity {
	private final static Logger LOG = LoggerFactory.getLogger(EventActivity.class);
	
	private VerticalViewPager mViewPager = null;
	private EventPagerAdapter mPagerAdapter = null;
	/**
	 * toObject fills this object in place inside the query callback. The adapter reads its MAC
	 * address, so the adapter must be built only after that callback has run.
	 */
	private AQXEvent mAQXEvent = new AQXEvent();
	
	private long mEventId;
    private Context mContext;
    private ProgressDialog mProgress;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event);
		
		AirPlanActivity.initTitleBar(this);
        
        AQXEvent.loadResource(this);

		// This is -1 when the intent carries no event_id, and that value is queried as it is.
		mEventId = getIntent().getLongExtra("event_id", -1);
        mContext = EventActivity.this;
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading...");
        mProgress.show();
        
        LOG.info("loadEvent:"+String.valueOf(mEventId));
        List<String> whereValues = new ArrayList<String>();
        String whereClause = "_id=?";
        whereValues.add(String.valueOf(mEventId));
        
        // The id is bound to the ? placeholder as a selection argument rather than concatenated
        // into the clause.
        AirPlanDatabaseHelper.asyncQuery(mContext, "tblEvent", null, whereClause, whereValues.toArray(new String[whereValues.size()]), null, null, null, null, new AirPlanDatabaseHelper.AsyncQueryCallback(){
            @Override
            public void success(JSONArray jsonArray) {
            	// The dialog is dismissed first on both paths, so it does not outlive the activity
            	// when finish is called.
            	mProgress.dismiss();
                try {
                	// Only the first row is used. An empty array makes get(0) throw, and that
                	// lands in the catch, which closes the screen.
                	AirPlanDatabaseHelper.toObject((JSONObject) jsonArray.get(0), mAQXEvent);
                    mViewPager = (VerticalViewPager) findViewById(R.id.event_pager);
			    	mPagerAdapter = new EventPagerAdapter(getSupportFragmentManager(), mAQXEvent);
			        mViewPager.setAdapter(mPagerAdapter);
                } catch (Exception e) {
                    finish();
                }
            }

            @Override
            public void failure() {
            	mProgress.dismiss();
                finish();
            }
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
    public class EventPagerAdapter extends FragmentPagerAdapter implements AirPlanPagerAdapter {
        /**
         * Only the home page receives these durations. The callback below stores its changes, so a
         * home page the pager recreates starts from the latest values.
         */
        private long mPerformacneDurationBefore = AQXEvent.EventPerformancePeriod;
        private long mPerformacneDurationAfter = AQXEvent.EventPerformancePeriod;
    	private List<AirPlanChartFragment> mFragements = new ArrayList<AirPlanChartFragment>();
    	private int mCount = 8; // 8 pages for the standard SKU, 6 for SKU2
		private Fragment mCurrentFragment;
		private View mCurrentViewPage;
		private boolean mSKU2 = false;
            
		
        public EventPagerAdapter(FragmentManager fm, AQXEvent aqxEvent) {
            super(fm);
            // Each device has its own preference file named "DEVICE_" plus its MAC address. A
            // missing SKU key defaults to SKU1 and keeps 8 pages. Only a value equal to SKU2,
            // ignoring case, drops the count to 6, and that mapping leaves out TYPE_PM25 and
            // TYPE_CO2.
            if (aqxEvent!=null) {
            	mSKU2 = false;
                SharedPreferences preferences = EventActivity.this.getSharedPreferences("DEVICE_"+aqxEvent.getMacAddress(), Activity.MODE_MULTI_PROCESS);
                String deviceSKU = preferences.getString("SKU", "SKU1");
                if (deviceSKU.equalsIgnoreCase("SKU2")) {
                	mSKU2 = true;
                	mCount = 6;
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
        	Fragment fragment;
    		
    		// Position 0 is always the home page. Every other position is a chart page whose type
    		// comes from the mapping below.
    		if (position == 0)
    			fragment = new EventHomeFragment(mPerformacneDurationBefore, mPerformacneDurationAfter, new EventHomeFragment.EventHomeDurationChanged(){

					@Override
					public void changed(long performacneDurationBefore, long performacneDurationAfter) {
						mPerformacneDurationBefore = performacneDurationBefore;
						mPerformacneDurationAfter = performacneDurationAfter;
					}
    				
    			});
    		else
    	    	fragment = new EventChartFragment();

            Bundle args = new Bundle();
            args.putLong("event_id", mEventId);
    		// Position 0 gets no datatype in either layout. Example: position 2 is TYPE_PM25 in
    		// the standard layout but TYPE_PM100 on SKU2.
    		if (!mSKU2) {
	        	if(position==1) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_AQI);
	        	} else if(position==2) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_PM25);
	    		} else if(position==3) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_PM100);
	        	} else if(position==4) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_CO2);
	        	} else if(position==5) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_VOC);
	        	} else if(position==6) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_HUMIDITY);
	        	} else if(position==7) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_TEMPARATURE);
	        	}
    		} else {
	        	if(position==1) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_AQI);
	        	}
	        	else if(position==2) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_PM100);
	        	}
	        	else if(position==3) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_VOC);
	        	}
	        	else if(position==4) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_HUMIDITY);
	        	}
	        	else if(position==5) {
	                args.putInt("datatype", AirPlanChartFragment.TYPE_TEMPARATURE);
	        	}
    		}
    		// Every page, the home page included, receives the SKU2 flag and the event id.
    		args.putBoolean("SKU2", mSKU2);
    		
    		fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return mCount;
        }
        
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			View view = null;
			// The pager passes whatever the adapter instantiated, which for a FragmentPagerAdapter
			// is a Fragment. The view is taken from it and the fragment is remembered for
			// getCurrentFragment.
			if(object instanceof View){
				view = (View) object;
	        }else if(object instanceof Fragment){
	        	Fragment f = (Fragment)object;
		        view = f.getView();
		        mCurrentFragment = (Fragment)object;
	        }
		    if (mCurrentViewPage!=view) {
		    	mCurrentViewPage = view;
		    }
		}

		@Override
		public View getCurrentView() {
			// Returns the view of the last primary page. This can be null if that fragment has not
			// created its view yet.
			return mCurrentViewPage;
		}        
		
		public Fragment getCurrentFragment() {
			return mCurrentFragment;
		}
    }
}
