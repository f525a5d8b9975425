/*
 * Shows the newest air-quality reading for one device, chosen by the macAddress argument, as a
 * large index value and a grid of per-sensor tiles with status text, trend arrows and a battery
 * icon. It also plays a local video once the host calls onFragmentResume. onCreateView keeps a
 * single inflated view and starts an asynchronous database query. Its result, a newer copy held by
 * AirPlanService, or a later aqxupdate broadcast all end in refreshData. refreshData rebuilds the
 * tiles from the static AirPlanGridData lists, fills them, then calls refreshTrend, which compares
 * each value with a recent average. onResume and onPause pair the receiver registration and the
 * delayed video runnable, and broadcasts stop or resume autoplay while the video is showing.
 */
package com.sytabex.airmentor;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.service.AirPlanService;
import com.sytabex.airmentor.ui.AirPlanConditionView;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXCondition.SensorState;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragmentLandscape extends Fragment {
	private static String TAG = "HomeFragement";
	private Context mContext;
	/**
	 * Bound to the main looper and recreated on every onCreateView; it runs videoRunnable after
	 * its two-second delay.
	 */
	private Handler mHandler;
	// True from onFragmentResume until the video runnable runs; onResume posts it again then.
	private boolean mVideoPending = false;
	private ProgressDialog mProgress = null;
	private AirPlanConditionView mAirPlanConditionView = null;
    private String deviceName;
    private String macAddress;
    /**
     * Format string from resources; refreshData passes it the reading's publish time.
     */
    private String formatterFocusMeatureDatetime;
    private ImageView ivBattery;
    private TextView tvBattery;
    private TextView tvFocusMeatureDatetime;
    private View mView;
    private TextView tvConditionStatus;
    private GridLayout mConditionContainer;
    /**
     * The reading on screen. The database row, a newer service copy or a matching broadcast
     * replaces it, and refreshTrend compares its values with the averages.
     */
    private AQXCondition mAQXCondition;
    private VideoView vvVideo;
    
    /**
     * Pairs a data key with a tile label and a value format, and holds the tile views that
     * createInformationData binds, so refreshData and refreshTrend can write into them.
     */
    public static class AirPlanGridData{
    	AirPlanGridData( String key,String name, String valueFormat){
    		this.key = key;
    		this.name = name;
    		this.valueFomater = valueFormat;
    	}
    	protected String key;
    	protected String name;
    	protected TextView tvValue;
    	protected ImageView ivTrend;
    	protected TextView tvStatus;
    	
    	/**
    	 * 格式化屬性
    	 */
    	protected String valueFomater;
    }
    
    /**
     * Built once per process and shared by every instance. Each createInformationData call rebinds
     * their view fields, so the fields point at the most recently built grid.
     */
    static List<AirPlanGridData> INDOOR_DATA = null ;
    static List<AirPlanGridData> INDOOR_DATA_SKU2 = null ;
    
    
	/**
	 * Returns the cached view before any data arrives; the tiles and values are filled later by
	 * the query callback in loadInformationFromDatabase.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mHandler = new Handler(getActivity().getMainLooper());
		// The view is inflated only once and reused. A view can have only one parent, so on later
		// calls it is detached from its old container before being returned. mContext is set only
		// on that first inflation.
		if(mView == null){
			mView = inflater.inflate(R.layout.fragment_home_landscape, null ,false);
			mContext = getActivity().getApplicationContext();
		}else{
			if (mView.getParent() != null) {
				((ViewGroup)mView.getParent()).removeView(mView);
			}
		}

		mAirPlanConditionView = (AirPlanConditionView)mView.findViewById(R.id.airplan_condition_view_landscape);
		mConditionContainer = (GridLayout)mView.findViewById(R.id.airplan_condition_container);
		
		tvConditionStatus = (TextView)mView.findViewById(R.id.airplan_chart_recommend_title);
		
		mAirPlanConditionView.setDescription(getActivity().getString(R.string.aqx_condition_data_aiq));
        tvFocusMeatureDatetime = (TextView)mView.findViewById(R.id.home_information_meature_datetime);
        ivBattery =(ImageView) mView.findViewById(R.id.home_information_image_battery);
        tvBattery = (TextView) mView.findViewById(R.id.home_information_battery);
        if(tvBattery != null)
        	tvBattery.setVisibility(View.GONE);
        formatterFocusMeatureDatetime = getActivity().getString(R.string.air_plan_chart_meature_format);
		vvVideo = (VideoView) mView.findViewById(R.id.airplan_video);
        // The dialog is created once and reused; the query callbacks and onPause only dismiss it.
        if(mProgress ==null){
        	mProgress = new ProgressDialog(getActivity());
        	mProgress.setTitle(R.string.dialog_loading);
        }
        
        if(tvConditionStatus != null)
        	tvConditionStatus.setVisibility(View.INVISIBLE);
        
        // The labels and formats come from the resources of the first instance that runs this. The
        // order here is the tile order: six tiles, laid out in the grid's current column count.
        if(INDOOR_DATA == null){
        	INDOOR_DATA = new ArrayList<HomeFragmentLandscape.AirPlanGridData>();
    		INDOOR_DATA.add(new AirPlanGridData("pm25",getResources().getString(R.string.aqx_condition_data_pm25), getResources().getString(R.string.aqx_condition_formatter)));
    		INDOOR_DATA.add(new AirPlanGridData("co2",getResources().getString(R.string.aqx_condition_data_co2), getResources().getString(R.string.aqx_condition_formatter)));
    		INDOOR_DATA.add(new AirPlanGridData("temperature",getResources().getString(R.string.aqx_condition_data_temperature), getResources().getString(R.string.aqx_condition_formatter_temperature)));
    		INDOOR_DATA.add(new AirPlanGridData("pm100",getResources().getString(R.string.aqx_condition_data_pm100), getResources().getString(R.string.aqx_condition_formatter)));
    		INDOOR_DATA.add(new AirPlanGridData("voc",getResources().getString(R.string.aqx_condition_data_voc), getResources().getString(R.string.aqx_condition_formatter)));
    		INDOOR_DATA.add(new AirPlanGridData("humidity",getResources().getString(R.string.aqx_condition_data_humidity), getResources().getString(R.string.aqx_condition_formatter_humidity)));
        }
        
        // Reset so that missing arguments leave the MAC empty, and the database query then matches
        // any device.
        macAddress = "";
        if(getArguments() !=null)
        	macAddress = getArguments().getString("macAddress", "");

		loadInformationFromDatabase();
        return mView;
	}

	
	/**
	 * Clears the grid and inflates one tile per entry, in list order. It binds each entry's value,
	 * trend and status views, hides the trend and status until data arrives, and stores a
	 * key-to-entry map as the grid's tag for refreshData and refreshTrend. Tile size comes from
	 * the grid's current pixel size.
	 */
	private void createInformationData(List<AirPlanGridData> airPlanGridDatas, GridLayout parent){
		if(parent != null){
			parent.removeAllViews();
			
			int length = airPlanGridDatas.size();
			Map<String, AirPlanGridData> mapData = new HashMap<String, HomeFragmentLandscape.AirPlanGridData>();
			int columnCount = parent.getColumnCount();
			// Integer division already truncates, so floor changes nothing. Six tiles in three
			// columns give 2 rows; the four SKU2 tiles in two columns also give 2.
			int rowCount = (int) Math.floor(airPlanGridDatas.size()/columnCount);
			for(int index = 0; index <length; index++){
				AirPlanGridData airPlanGridData = airPlanGridDatas.get(index);
				
				RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.fragment_home_information_data_item_landscape, null ,false);
				
				GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
				
				// Each tile takes an equal share of the grid's measured width and height, so the
				// tiles fill it evenly.
				layoutParams.width= parent.getWidth() / columnCount;
				layoutParams.height= parent.getHeight() / rowCount;
				
				parent.addView(itemLayout, layoutParams);
				
				// Hides the splitter on the last tile of each row. With three columns, that is
				// indices 2 and 5.
				if(index% columnCount == columnCount-1 || airPlanGridData ==null ){
					itemLayout.findViewById(R.id.home_landscape_item_splitter).setVisibility(View.INVISIBLE);
				}
				
				if(airPlanGridData!=null){
					((TextView)itemLayout.findViewById(R.id.home_landscape_item_title)).setText(airPlanGridData.name);
					airPlanGridData.tvValue = (TextView)itemLayout.findViewById(R.id.home_landscape_item_value);
					airPlanGridData.ivTrend = (ImageView) itemLayout.findViewById(R.id.home_landscape_item_trend);
					airPlanGridData.tvStatus = (TextView) itemLayout.findViewById(R.id.home_landscape_item_status);
					airPlanGridData.ivTrend.setVisibility(View.INVISIBLE);
					airPlanGridData.tvStatus.setVisibility(View.INVISIBLE);
					mapData.put(airPlanGridData.key, airPlanGridData);
				}
			}
			// Entries are keyed by data key, so a duplicate key keeps only the later entry. The
			// map is replaced on every rebuild.
			parent.setTag(mapData);
		}
	}
	
	/**
	 * Queries the newest stored reading for this MAC and hands it to refreshData on success.
	 */
	private void loadInformationFromDatabase() {
		List<String> selectionArgs = new ArrayList<String>();
		String condition;
		// An empty MAC selects rows from any device with a non-empty address, so the newest row
		// across all devices is shown.
		if(macAddress !=null && macAddress.length() > 0){
			condition = "macAddress=?";
			selectionArgs.add(macAddress);
		}
		else
			condition = "macAddress<>''";
		
		// Descending time order with limit "0,1" returns one row, the latest; a time tie goes to
		// the highest _id.
		AirPlanDatabaseHelper.asyncQuery(getActivity(), 
				"tblAQX", 
				null, 
				condition, 
				selectionArgs.toArray(new String[selectionArgs.size()]),
				null, 
				null, 
				"meatureDatetime DESC,_id DESC", 
				"0,1",
				new AirPlanDatabaseHelper.AsyncQueryCallback() {
					@Override
					public void success(JSONArray results) {
						mProgress.dismiss();
						// The callback can arrive after the fragment is detached. The dialog is
						// dismissed first, so it closes either way.
						if(getActivity() == null) return;
						if(results != null && results.length() > 0){
							try{
								JSONObject result = results.getJSONObject(0);
								mAQXCondition = new AQXCondition();
								AirPlanDatabaseHelper.toObject(result, mAQXCondition);
								
								//假如有SERVICE有資料 就用SERVICE的資料
								if(AirPlanService.MAC_AQX_CONDITION != null && 
										AirPlanService.MAC_AQX_CONDITION.containsKey(macAddress)){
					            	AQXCondition temp = AirPlanService.MAC_AQX_CONDITION.get(macAddress);
					            	// The service copy wins only when its publish tick is strictly
					            	// greater. For example, a service tick of 1200 against a
					            	// database tick of 1100 uses the service copy, while equal
					            	// ticks keep the database row.
					            	if(temp.getPublishTimeTick() > mAQXCondition.getPublishTimeTick()){
					            		mAQXCondition = temp;
					            	}
					            }
								// A JSONException while reading the row skips this call, so the
								// screen keeps what it showed before.
								refreshData(mAQXCondition);
							}catch(JSONException ex){
								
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
	 * Registers the update receiver, asks for fresh readings, redraws with the current reading,
	 * and re-posts the video if a pause cancelled it.
	 */
	@Override
	public void onResume() {
		super.onResume();
        // One receiver is registered for two actions, but onReceive acts only on aqxupdate.
        getActivity().registerReceiver(mBroadcast, new IntentFilter("com.sytabex.planair.device.aqxupdate"));
        getActivity().registerReceiver(mBroadcast, new IntentFilter("com.sytabex.planair.device.rename"));
        
        //要求更新AQX值
		Intent i = new Intent("com.sytabex.planair.device.regaqxupdate");
		// Sent after the receiver is registered, so any aqxupdate broadcast that follows is
		// caught.
		getActivity().sendBroadcast(i);
		
		// On the first resume the query may not have returned yet. mAQXCondition is then null and
		// refreshData only builds empty tiles.
		refreshData(mAQXCondition); 
		if (mVideoPending)
			mHandler.postDelayed(videoRunnable, 2000);
	}
	
	/**
	 * The video is posted two seconds after this is called, and again on resume if a pause removed
	 * it first. The title falls back to the MAC when no name is stored.
	 */
	public void onFragmentResume() {
		//要自動播撥
		mVideoPending = true;
		// Uses mHandler and mContext from onCreateView, so the host must call this only after the
		// view has been created.
		mHandler.postDelayed(videoRunnable, 2000); 
        // MODE_MULTI_PROCESS makes the preferences reload values written by another process. The
        // key is "name", with the MAC as the fallback title.
        SharedPreferences devicePreference = mContext.getSharedPreferences("DEVICE_"+macAddress, Context.MODE_MULTI_PROCESS);
        deviceName = devicePreference.getString("name", macAddress);
        if(getActivity() !=null)
        	getActivity().setTitle(deviceName);
	}	
	/**
	 * 播撥影片
	 */
	public Runnable videoRunnable = new Runnable() {
		
		// Plays AirMentor.mp4 from the application path once, if the file exists, and hides the
		// video view when it is missing or finished.
		@Override
		public void run() {
			// Cleared first, so a later onResume does not post the video again.
			mVideoPending = false;
			if(vvVideo !=null){
				File fileVideo = new File(Utils.applicationPath,"AirMentor.mp4");
		    	if(fileVideo.exists()){
		    		vvVideo.setVisibility(View.VISIBLE);
				   vvVideo.setVideoURI(Uri.fromFile(fileVideo));
				   MediaController mc = new MediaController(getActivity()); 
				   vvVideo.setMediaController(mc); 
				   // Starting playback broadcasts stopautoplay, and completion broadcasts
				   // resumeautoplay. The two broadcasts bracket the video so autoplay does not run
				   // while it plays.
				   vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
						mp.setLooping(false);
						
						Intent i= new Intent("com.sytabex.planair.autoplay.stopautoplay");
						getActivity().sendBroadcast(i);
					}
				});
				   vvVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						Intent i= new Intent("com.sytabex.planair.autoplay.resumeautoplay");
						getActivity().sendBroadcast(i);
						
						vvVideo.setVisibility(View.GONE);
					}
				});
		    	}else{
		    		vvVideo.setVisibility(View.GONE);
		    	}
			}
			
		}
	};

	/**
	 * Replaces the reading only for an aqxupdate that carries both name and address extras, whose
	 * address equals this fragment's MAC ignoring case, and that has an aqxCondition parcel.
	 * Updates for other devices are ignored.
	 */
	private BroadcastReceiver mBroadcast =  new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.sytabex.planair.device.aqxupdate".equals(intent.getAction())){
				if(intent.hasExtra("deviceName") && intent.hasExtra("deviceAddress")){
					String deviceAddress = intent.getStringExtra("deviceAddress");
					//只取相關的MAC
					if(deviceAddress.equalsIgnoreCase(macAddress)){
						if(intent.hasExtra("aqxCondition")){
							mAQXCondition = intent.getParcelableExtra("aqxCondition");
			        		refreshData(mAQXCondition);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Undoes onResume. Removing the callback leaves mVideoPending true when the video had not yet
	 * run, so onResume posts it again. A visible video is stopped and resumeautoplay is sent,
	 * because its completion listener will not send it.
	 */
	@Override
	public void onPause() {
        getActivity().unregisterReceiver(mBroadcast);
		mHandler.removeCallbacks(videoRunnable);
		mProgress.dismiss();
		if(vvVideo != null && vvVideo.getVisibility() == View.VISIBLE){
			vvVideo.stopPlayback();
			Intent i= new Intent("com.sytabex.planair.autoplay.resumeautoplay");
			getActivity().sendBroadcast(i);
		}
		super.onPause();
	}
	
	/**
	 * Rebuilds the tiles for the device's SKU, then, when a reading is given, sets the status
	 * text, the index value, each tile's value and status, the publish time and the battery icon,
	 * and finally starts refreshTrend.
	 */
	private void refreshData(AQXCondition aqxCondition) {
        SharedPreferences devicePreference = mContext.getSharedPreferences("DEVICE_"+macAddress, Context.MODE_MULTI_PROCESS);
        // A device without a stored SKU counts as SKU1 and gets the six-tile INDOOR_DATA list.
        String sku = devicePreference.getString("SKU", "SKU1");
        
        boolean isSKU2 = sku.equalsIgnoreCase("SKU2");
        if(isSKU2){
        	
        	// SKU2 reuses the pm100 and voc keys under dust and gas labels, giving four tiles in
        	// two columns.
        	if(INDOOR_DATA_SKU2 == null){
        		INDOOR_DATA_SKU2 = new ArrayList<HomeFragmentLandscape.AirPlanGridData>();
        		INDOOR_DATA_SKU2.add(new AirPlanGridData("pm100",getResources().getString(R.string.aqx_condition_data_dust), getResources().getString(R.string.aqx_condition_formatter)));
        		INDOOR_DATA_SKU2.add(new AirPlanGridData("temperature",getResources().getString(R.string.aqx_condition_data_temperature), getResources().getString(R.string.aqx_condition_formatter_temperature)));
        		INDOOR_DATA_SKU2.add(new AirPlanGridData("voc",getResources().getString(R.string.aqx_condition_data_gas), getResources().getString(R.string.aqx_condition_formatter)));
        		INDOOR_DATA_SKU2.add(new AirPlanGridData("humidity",getResources().getString(R.string.aqx_condition_data_humidity), getResources().getString(R.string.aqx_condition_formatter_humidity)));
            }
        	// Only SKU2 sets the column count. Other SKUs keep whatever count the grid already
        	// has.
        	mConditionContainer.setColumnCount(2);
        	createInformationData(INDOOR_DATA_SKU2, mConditionContainer);
        }else{
        	createInformationData(INDOOR_DATA, mConditionContainer);
        }
		
		// With a null reading, the tiles are rebuilt but left without values.
		if(aqxCondition !=null){
			Map<Integer, String> aqiRecommend = Utils.getAQIRecommend(mContext);
        	if(aqiRecommend.size() >0){
        		Iterator<Entry<Integer, String>> iterator = aqiRecommend.entrySet().iterator();
        		while(iterator.hasNext()){
        			Entry<Integer, String> entity = iterator.next();
        			// Each threshold at or below PSI overwrites the status, and the first higher
        			// key stops the loop, so the map must iterate keys in ascending order. With
        			// thresholds 0, 50 and 100 and a PSI of 75, the entry for 50 sets the final
        			// status.
        			if(entity.getKey() <= aqxCondition.getPSI()){
        				aqxCondition.setStatus(entity.getValue());
        			}else{
        				break;
        			}
        		}
        	}
        	
        	Map<Integer, Integer> aqiRecommendDialog = Utils.getAQIRecommendDialog(mContext);
        	if(aqiRecommendDialog.size() >0){
        		Iterator<Entry<Integer, Integer>> iterator = aqiRecommendDialog.entrySet().iterator();
        		while(iterator.hasNext()){
        			Entry<Integer, Integer> entity = iterator.next();
        			if(entity.getKey() <= aqxCondition.getPSI()){
        				// Uses the same threshold walk: the last threshold at or below PSI
        				// decides, with a positive value turning the recommendation on.
        				if(entity.getValue() > 0){
        					aqxCondition.setShowRecommend(true);
        				}else{
        					aqxCondition.setShowRecommend(false);
        				}
        			}else{
        				break;
        			}
        		}
        	}
			if(tvConditionStatus != null){
				tvConditionStatus.setVisibility(View.VISIBLE);
				tvConditionStatus.setText(aqxCondition.getStatus());
			}
			// The index is rounded to whole numbers; 74.6 shows as "75".
			mAirPlanConditionView.setValue(String.format("%.0f", aqxCondition.getPSI()));
			
			// This is the map createInformationData stored just above, so it matches the tiles now
			// on screen.
			Map<String, AirPlanGridData> mapData = (Map<String, AirPlanGridData>) mConditionContainer.getTag();
			Set<Entry<String,AirPlanGridData>> dataEntities = mapData.entrySet();
			
			Iterator<Entry<String, AirPlanGridData>> iterator = dataEntities.iterator();
			while(iterator.hasNext()){
				Entry<String, AirPlanGridData> entry = iterator.next();
				AirPlanGridData airPlanGridData =entry.getValue();
        		if(airPlanGridData.tvValue != null){
        			// Float.MIN_VALUE is the smallest positive float, so a key with no branch
        			// below formats as "0" under "%.0f".
        			float value=Float.MIN_VALUE;
        			String sValue = null;
        			String name = entry.getKey();
        			String sStatus = null;
        			// Defaults to ready, so tiles without a sensor-state getter never show the
        			// not-ready text.
        			byte sensorState = SensorState.PLANAIR_SENSOR_READY.getValue();
        			if(name.equalsIgnoreCase("pm25")){
        				value = aqxCondition.getPM25();
        				// Values are clamped for display. For example, 0.4 shows "<1", 512 shows
        				// ">500", and 35.6 goes through the tile's format.
        				if(value < 1)
        					sValue = "<1";
        				else if(value >= 500)
        					sValue = ">500";
        				
        				sStatus = Utils.getPM25Status(mContext, aqxCondition);
        				
        				sensorState = aqxCondition.getSensorPM25();
        			}else if(name.equalsIgnoreCase("no2")){
        				value = aqxCondition.getNO2();
        			}else if(name.equalsIgnoreCase("temperature")){
        				value = aqxCondition.getTemperature();
        				
        				sensorState = aqxCondition.getSensorTemperature();
        				
        				// Temperature uses the reading's own formatted string, which bypasses the
        				// tile format below.
        				sValue = aqxCondition.getFormattedTemperature(mContext, true);
        				sStatus = Utils.getTemperatureStatus(mContext, aqxCondition);
        			}else if(name.equalsIgnoreCase("pm100")){
        				value = aqxCondition.getPM100();
        				// PM10 uses a wider range than PM2.5: under 1 shows "<1", and 1000 or more
        				// shows ">1000".
        				if(value < 1)
        					sValue = "<1";
        				else if(value >= 1000)
        					sValue = ">1000";
        				
        				sStatus = Utils.getPM100Status(mContext, aqxCondition);
        				sensorState = aqxCondition.getSensorPM100();
        			}else if(name.equalsIgnoreCase("co")){
        				value = aqxCondition.getCO();
        			}else if(name.equalsIgnoreCase("humidity")){
        				value = aqxCondition.getHumidity();
        				sensorState = aqxCondition.getSensorHumidity();
        				
        				sStatus = Utils.getHumidityStatus(mContext, aqxCondition);
        			}else if(name.equalsIgnoreCase("o3")){
        				value = aqxCondition.getO3();
        			}else if(name.equalsIgnoreCase("so2")){
        				value = aqxCondition.getSO2();
        			}else if(name.equalsIgnoreCase("co2")){
        				value = aqxCondition.getCO2();
        				sensorState = aqxCondition.getSensorCO2();
        				
        				sStatus = Utils.getCO2Status(mContext, aqxCondition);
        			}else if(name.equalsIgnoreCase("voc")){
        				value = aqxCondition.getVOC();
        				sensorState = aqxCondition.getSensorVOC();
        				
        				sStatus = Utils.getVOCStatus(mContext, aqxCondition);
        			}else if(name.equalsIgnoreCase("battery")){
        				value = aqxCondition.getBatteryLevel();
        			}
        			
        			// "%.0f" applies only when the tile has no format; a non-null format replaces
        			// it.
        			if(sValue ==null){
        				sValue = String.format("%.0f",value);
	        			if(airPlanGridData.valueFomater !=null)
	        				sValue = String.format(airPlanGridData.valueFomater, value);
        			}
        			airPlanGridData.tvValue.setText(sValue);
        			if(sStatus != null){
        				airPlanGridData.tvStatus.setText(sStatus);
        				airPlanGridData.tvStatus.setVisibility(View.VISIBLE);
        			}else{
        				airPlanGridData.tvStatus.setVisibility(View.GONE);
        			}
        			
        			if(getActivity()!=null){
                		Resources resourecs = getActivity().getResources();
                        // Runs after the value and status are set, so any state other than ready
                        // or off overrides them with the not-ready text and hides the status. The
                        // colour is set in both branches.
                        if(!(sensorState == SensorState.PLANAIR_SENSOR_READY.getValue() ||sensorState == SensorState.PLANAIR_SENSOR_OFF.getValue())){
                        	airPlanGridData.tvValue.setText(resourecs.getString(R.string.airplan_sensor_data_not_ready));
                        	airPlanGridData.tvValue.setTextColor(resourecs.getColor(R.color.airplan_sensor_data_not_ready));
                        	if(airPlanGridData.tvStatus != null)
                        		airPlanGridData.tvStatus.setVisibility(View.INVISIBLE);
                        }else{
                        	airPlanGridData.tvValue.setTextColor(resourecs.getColor(R.color.airplan_home_label));
                        }
        			}
        		}
        	}
			
			if(tvFocusMeatureDatetime !=null)
				tvFocusMeatureDatetime.setText(String.format(formatterFocusMeatureDatetime, aqxCondition.getPublishTime()));
			
			if(ivBattery !=null){
				// Battery icons are loaded on first use. If loading still leaves them null, the
				// icon is not shown.
				if(Utils.BatteryIcons ==null)
					Utils.loadResource(getActivity());
				
				if(Utils.BatteryIcons != null){
					 ivBattery.setVisibility(View.VISIBLE);
					 // Rounds the battery level; Math.round rounds halves up, so 86.5 becomes 87.
					 int battery = Math.round(aqxCondition.getBatteryLevel());
					 ivBattery.setImageDrawable(Utils.getBatteryIcon(getActivity(),battery));
					 ivBattery.setBackground(null);
					 
					 // When the VOC sensor reports off, the no-power image replaces the level
					 // icon.
					 if(aqxCondition.getSensorVOC() == SensorState.PLANAIR_SENSOR_OFF.getValue()){//未接電
						 ivBattery.setImageResource(R.drawable.battery_no_power);
					 }else if(aqxCondition.getModeDC() ==1){
						 // In DC mode 1, a charging background is drawn behind the icon only below
						 // 100; a full battery shows the plain icon.
						 if(battery <100){
							 ivBattery.setBackgroundResource(R.drawable.battary_dc);
						 }
					 }
					 
					 // Shown only in debug builds of the app. A level of 87 reads "87 %".
					 if(tvBattery !=null && Utils.applicationDebug){
						 tvBattery.setVisibility(View.VISIBLE);
						 tvBattery.setText(String.format("%d %%", Math.round(battery)));
					 }
				}
				
			}
			// Started after the values are set; the arrows arrive later from an asynchronous
			// query.
			refreshTrend();
			
        }
	}
	
	/**
	 * Averages each sensor column for this MAC over the last TREND_PERIOD seconds, then sets each
	 * tile's arrow by comparing the current reading with its average.
	 */
	protected void refreshTrend() {
    	List<String > columns = new ArrayList<String>();
    	// Each alias matches a tile key, so getTrendDrawable finds an average by the tile's own
    	// key.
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
		condition +=" AND meatureDatetime > ?";
		Calendar calendar = Calendar.getInstance();
		// The cutoff is the current epoch time in seconds minus TREND_PERIOD, passed as a string
		// argument.
		selectionArgs.add(calendar.getTimeInMillis()/1000 - HomeFragment.TREND_PERIOD +"");
		// Aggregates without grouping return a single row. When no rows fall in the period, every
		// average is null and no arrow is shown.
		AirPlanDatabaseHelper.asyncQuery(getActivity(), 
				"tblAQX",
				columns.toArray(new String[columns.size()]),
				condition, 
				selectionArgs.toArray(new String[selectionArgs.size()]), 
				null, 
				null, "meatureDatetime DESC",
				null,
				new AirPlanDatabaseHelper.AsyncQueryCallback() {
					
					@Override
					public void success(JSONArray results) {
						if(getActivity() !=null){
							if(results != null && results.length() >0){
								try{
									JSONObject result = results.getJSONObject(0);
									
									// Read when the callback runs, so arrows go onto the tiles of
									// the newest grid, even if refreshData rebuilt it after this
									// query started.
									Map<String, AirPlanGridData> mapData = (Map<String, AirPlanGridData>) mConditionContainer.getTag();
									Set<Entry<String,AirPlanGridData>> dataEntities = mapData.entrySet();
									
									Iterator<Entry<String, AirPlanGridData>> iterator = dataEntities.iterator();
									while(iterator.hasNext()){
										Entry<String, AirPlanGridData> entry = iterator.next();
										AirPlanGridData airPlanGridData =entry.getValue();
				                		if(airPlanGridData.tvValue != null){
				                			String name = entry.getKey();
				                			Drawable drawable = null;
				                			// PM2.5 also checks that the key is present. The other
				                			// keys rely on getTrendDrawable, where isNull is true
				                			// for both absent and null values.
				                			if(name.equalsIgnoreCase("pm25") && result.has("pm25")){
				                				drawable = getTrendDrawable(name ,result, mAQXCondition.getPM25());
			                				}else if(name.equalsIgnoreCase("no2")){
			                					drawable = getTrendDrawable(name,result, mAQXCondition.getNO2());
			                				}else if(name.equalsIgnoreCase("temperature")){
			                					drawable = getTrendDrawable(name,result, mAQXCondition.getTemperature());
			                				}else if(name.equalsIgnoreCase("pm100")){
			                					drawable = getTrendDrawable(name,result, mAQXCondition.getPM100());
			                				}else if(name.equalsIgnoreCase("co")){
			                					drawable = getTrendDrawable(name,result, mAQXCondition.getCO());
			                				}else if(name.equalsIgnoreCase("humidity")){
			                					drawable = getTrendDrawable(name,result, mAQXCondition.getHumidity());
			                				}else if(name.equalsIgnoreCase("o3")){
			                					drawable = getTrendDrawable(name,result, mAQXCondition.getO3());
			                				}else if(name.equalsIgnoreCase("so2")){
			                					drawable = getTrendDrawable(name,result, mAQXCondition.getSO2());
			                				}else if(name.equalsIgnoreCase("co2")){
			                					drawable = getTrendDrawable(name,result, mAQXCondition.getCO2());
			                				}else if(name.equalsIgnoreCase("voc")){
			                					drawable = getTrendDrawable(name,result, mAQXCondition.getVOC());
			                				}
			                				// A null drawable hides the arrow instead of leaving
			                				// one from an earlier value.
			                				if(drawable != null){
			                					airPlanGridData.ivTrend.setImageDrawable(drawable);
			                					airPlanGridData.ivTrend.setVisibility(View.VISIBLE);
			                				}else{
			                					airPlanGridData.ivTrend.setVisibility(View.INVISIBLE);
			                				}
				                		}
									}
									
								}catch(JSONException ex){
									
								}
							}
						}
					}

					@Override
					public void failure() {
						// On failure the arrows stay hidden, as createInformationData left them.
						Log.i(TAG,"get trend failed");
					}
				});
	
	}

	/**
	 * 取出相對應的Trend
	 * @throws JSONException 
	 */
	protected Drawable getTrendDrawable(String name, JSONObject result, float value) throws JSONException {
		Drawable drawable = null;
		// An absent or null average gives no arrow. getDouble throws JSONException when the value
		// is not numeric. In refreshTrend the catch then skips every tile still left in the loop.
		if(result.isNull(name)) return null;
		Double valueResult = result.getDouble(name);
		// A current value above the period average gives the up arrow, and below gives down; for
		// example, a current value of 40 against an average of 32.5 shows up. Equal values give
		// the flat arrow.
		if(value > valueResult){
			drawable = (getActivity().getResources().getDrawable(R.drawable.home_trend_up));
		}else if(value < valueResult){
			drawable = (getActivity().getResources().getDrawable(R.drawable.home_trend_down));
		}else{
			drawable = (getActivity().getResources().getDrawable(R.drawable.home_trend_no));
		}
		
		return drawable;
	}
}
