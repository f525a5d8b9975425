/*
 * Runs the main screen: a vertical pager whose first page is a HomeFragment and whose other pages
 * are AirPlanChartFragment charts, plus a drawer menu, location tracking and an optional auto-play
 * loop. onCreate either hands off to OOBEActivity or HomeActivityLandscape, or builds the action
 * bar, drawer and pager and restores the last location and site from the "GLOBAL" preferences.
 * onResume starts location updates, registers the receiver and posts the provider refresh and
 * service watchdog; onPause cancels these and saves location and site. Location fixes, the refresh
 * runnable and onCreate all reach refreshLocationState, whose callback stores sites and rebuilds
 * the pager. The receiver switches the pager between the outdoor site and a device MAC as home
 * focus changes.
 */
package com.sytabex.airmentor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.server.AirPlanServer;
import com.sytabex.airmentor.ui.AirPlanActivity;
import com.sytabex.airmentor.ui.AirPlanPagerAdapter;
import com.sytabex.airmentor.ui.VerticalViewPager;
import com.sytabex.airmentor.util.GeoService;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXProvider;
import com.sytabex.data.provider.AQXProviderFactory;
import com.sytabex.data.provider.AQXSite;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeActivity extends FragmentActivity {
	private static final Logger LOG = LoggerFactory.getLogger(HomeActivity.class);
	private static final String TAG = "HomeActivity";
	/**
	 * Static, so it outlives one activity instance; onCreate reloads it from the "AutoPlay"
	 * preference and the AutoPlay menu command toggles and saves it. While true, mAutoRunner
	 * reposts itself after AUTO_RUNNABLE_TIMER milliseconds.
	 */
	public static boolean AUTO_RUNNABLE = false;
	/**
	 * Delay in milliseconds between auto-play steps, also used when auto-play starts from
	 * onResume, the menu or the picDemo.resume broadcast.
	 */
	public static int AUTO_RUNNABLE_TIMER = 5000;
	/**
	 * When set, onCreate shows the cht_logo view and initSideMenu appends a childless CHT_Proxy
	 * group that opens CHTModBusConfigurationActivity.
	 */
	public static boolean ENABLE_CHT_PROXY = false;
	public static boolean ENABLE_REALTIME_POST = false;
	public static int REALTIME_POST_DURATION = 60000;
	
	/**
	 * Runs before onCreate: resets the debug flag and sets it again only if an AirMentor.debug
	 * file exists under Utils.applicationPath. When that path is still null the flag is left
	 * untouched, which is why onCreate repeats the file check.
	 */
	public HomeActivity(){
		if (Utils.applicationPath!=null) {
			Utils.applicationDebug = false;
			File f = new File(Utils.applicationPath,"AirMentor.debug");
			if (f.exists() == true) {
				Utils.applicationDebug = true;
			} 			
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_home);
		
		
		// 1. read shared preference,is the OOBE shown?
		// 2. if not,show the OOBE
		SharedPreferences pref = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
		// "demo" is written false first, so a launch without a usable demoLocation extra clears
		// demo mode left by an earlier launch; initSideMenu and onResume read this flag.
		mDemoLocation = null;
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("demo", false);
			editor.apply();
		}
		
		// The extra is a JSON string; demo mode starts only when it has both latitude and
		// longitude. For example {"latitude":25.0,"longitude":121.5} gives a demo point (25.0,
		// 121.5) and demo = true. A parse error is swallowed and leaves the normal path.
		if (getIntent().hasExtra("demoLocation")) {
			try {
				JSONObject obj = new JSONObject(getIntent().getStringExtra("demoLocation"));
				
				if (obj.has("latitude") && obj.has("longitude")) {
					mDemoLocation = new GeoService.GeoPoint(obj.getDouble("latitude"), obj.getDouble("longitude"));
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("demo", true);
					editor.apply();
				} 
 
			} catch (Exception ex) {
			}
		}
		
		// show OOBE screen if necessary
		if (mDemoLocation == null && pref.getBoolean("OOBE", false)==false) {
			// Without a demo location and before the OOBE flag is set, OOBEActivity replaces this
			// screen and finish() is called, so none of the action bar, drawer or pager setup
			// below runs.
			try {
				Intent init = new Intent(mContext,OOBEActivity.class);
				init.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(init);
				finish();
			} catch(Exception ex) {
				Log.e(TAG,ex.toString());
				ex.printStackTrace();
			} 
		} else {
			getActionBar().setCustomView(R.layout.title_bar_home);
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_HOME);
			ColorDrawable colorDrawable = new ColorDrawable();
			colorDrawable.setColor(getResources().getColor(R.color.airplan_title_background));
			getActionBar().setBackgroundDrawable(colorDrawable);
			getActionBar().setIcon(R.color.transparent);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			
			
			// The badge starts at zero; onResume replaces it with the real unread count, or keeps
			// zero in demo mode.
			setMessageIndicator(0);
	
			mDrawerLayout = (DrawerLayout) findViewById(R.id.home_drw_layout);
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,GravityCompat.START);
			// The toggle ties the drawer to the action bar home button; onPostCreate,
			// onConfigurationChanged and onOptionsItemSelected forward to it so the indicator
			// stays in step.
			mDrawerToggle = new ActionBarDrawerToggle(this,
					mDrawerLayout,
					R.drawable.ic_drawer,
					R.string.open_left_drawer,
					R.string.close_left_drawer
			);
			
			// Repeated here because the constructor skips the check while Utils.applicationPath is
			// null. It must run before initSideMenu, which reads the flag to decide whether the
			// Others group appears.
			File f = new File(Utils.applicationPath,"AirMentor.debug");
			if (f.exists() == true) {
				Utils.applicationDebug = true;
			} 
			
			// mSideMenu is filled before setDrawerMenu attaches mMenuAdaptor; the adapter's
			// observer methods do nothing, so the list view cannot learn of items added after this
			// point.
			initSideMenu();
			setDrawerMenu();
	
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			
			// init home pager
			mHomePagerAdapter = new AirPlanPagerHomeAdapter(getSupportFragmentManager());
			mHomePager = (VerticalViewPager) this.findViewById(R.id.home_pager);
			mHomePager.setAdapter(mHomePagerAdapter);
			
			// Last position saved by onPause, stored as floats; on a first run both read as 0,
			// which the check further down treats as unknown. A demo location replaces it.
			mCurrentLocation = new GeoService.GeoPoint(pref.getFloat("latitude", 0),pref.getFloat("longitude", 0));
			if (mDemoLocation!=null) {
				mCurrentLocation = mDemoLocation;
			}
			
			// Rebuilds the last site from the aqxSite_* keys that onPause writes; an id of -1
			// means no site was saved.
			if (mAQXSite==null && pref.getLong("aqxSite_id", -1) != -1) {			
				mAQXSite = new AQXSite();
				mAQXSite.setId(pref.getLong("aqxSite_id", -1));
				mAQXSite.setProviderName(pref.getString("aqxSite_providerName", ""));
				mAQXSite.setName(pref.getString("aqxSite_name", ""));
				mAQXSite.setEngName(pref.getString("aqxSite_engName", ""));
				mAQXSite.setAreaName(pref.getString("aqxSite_areaName", ""));
				mAQXSite.setCounty(pref.getString("aqxSite_county", ""));
				mAQXSite.setTownship(pref.getString("aqxSite_township", ""));
				mAQXSite.setLatitude(pref.getFloat("aqxSite_latitude", 0));
				mAQXSite.setLongitude(pref.getFloat("aqxSite_longitude", 0));
				mAQXSite.setType(pref.getString("aqxSite_type", ""));
			}
			
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			// Announces app start; runnableRestartService sends the same action with a
			// restartService extra when the service does not answer.
			try { 
				Intent init = new Intent();
				init.setAction("com.sytabex.airmentor.service.APP_START");
				sendBroadcast(init);
			} catch(Exception ex) {
	    		Log.e(TAG,ex.toString());
	    		ex.printStackTrace();
	    	} 
			
			// Starting in landscape outside demo mode hands off to HomeActivityLandscape. The MAC
			// passed is still the empty string here because the adapter was just created, which
			// selects the outdoor site. FLAG_ACTIVITY_NO_HISTORY keeps the landscape screen out of
			// the back stack.
			if ((mDemoLocation==null) && (Utils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
					Utils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)){
				try {
					Intent init = new Intent(mContext,HomeActivityLandscape.class);
					init.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
					init.putExtra("macAddress",mHomePagerAdapter.getSensor());
					startActivity(init);
					
					finish();
				} catch(Exception ex) {
		    		Log.e(TAG,ex.toString());
		    		ex.printStackTrace();
		    	} 
			}
			
			// The launchBLESetting extra opens DeviceCenterActivity on top of this screen.
			if (getIntent().getBooleanExtra("launchBLESetting", false) == true) {
				Intent siteActivityIntent = new Intent(mContext,DeviceCenterActivity.class);
				mContext.startActivity(siteActivityIntent);
			}
			
			// Both coordinates must be non-zero to query the provider now; otherwise fixes from
			// onResume trigger the first query.
			if (mCurrentLocation.latitude!=0 && mCurrentLocation.longtitude!=0) {
				refreshLocationState();
			} else {
				if (!isFinishing() && pref.getBoolean("LocationSetting", true) == true &&
						mLocationManager != null && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					// Shown only while not finishing (the redirects above may have called finish),
					// when LocationSetting is still true and the network provider is off. This
					// code then clears LocationSetting, so the prompt is not repeated on later
					// launches unless something sets it back.
					AlertDialog.Builder adb=new AlertDialog.Builder(this);
					
					adb.setNegativeButton(mContext.getString(R.string.button_cancel),null);
					adb.setPositiveButton(mContext.getString(R.string.dialog_location_request_confirm), new DialogInterface.OnClickListener(){
						 
					    public void onClick(DialogInterface dialog, int i)
					    {   
					    	// Opens the system location settings so the user can turn a provider
					    	// on.
					    	Intent myIntent = new Intent( 
					    			  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
					    	);

				    		startActivity(myIntent);
					    }
					});
					adb.setNegativeButton(mContext.getString(R.string.button_cancel),null);
					adb.setTitle(mContext.getString(R.string.dialog_location_request_title));
					adb.setMessage(mContext.getString(R.string.dialog_location_request_message));
					adb.show();
					
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("LocationSetting", false);
					editor.apply();
				} 
			}
			
			// Restores auto-play from the preference; the toast tells the user it is on, and
			// onResume schedules the first step.
			AUTO_RUNNABLE = pref.getBoolean("AutoPlay", false);
			if (AUTO_RUNNABLE == true) {
				Toast.makeText(this,"開啟自動撥放", Toast.LENGTH_SHORT).show();
			}
			
			// The logo view may be absent from the layout, hence the null check.
			if (ENABLE_CHT_PROXY) {
				View v = findViewById(R.id.cht_logo);
				if (v!=null) {
					v.setVisibility(View.VISIBLE);
				}
			}
	 	}
	}

	
	/**
	 * The badge logic is shared with AirPlanActivity.
	 */
	private void refreshMessageIndicator() {
		AirPlanActivity.refreshMessageIndicator(this);
	}
	
	private void setMessageIndicator(int unreadCount) {
		AirPlanActivity.setMessageIndicator(this, unreadCount);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unloadResource();
	}
	
	/**
	 * Android calls this only for changes the activity handles itself. The toggle must see the new
	 * configuration; a switch to landscape hands off to HomeActivityLandscape with the selected
	 * MAC and finishes this screen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		mDrawerToggle.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			try {
				Intent init = new Intent(mContext,HomeActivityLandscape.class);
				init.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
				init.putExtra("macAddress",mHomePagerAdapter.getSensor());
				startActivity(init);
				
				finish();
			} catch(Exception ex) {
	    		Log.e(TAG,ex.toString());
	    		ex.printStackTrace();
	    	} 
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home button taps to open or close the drawer; other items go to the
		// default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Synced after restore so the drawer indicator matches whether the drawer is open.
		mDrawerToggle.syncState();
	}
	
	/**
	 * Undoes onResume: stops location updates and pending runnables, saves location and site,
	 * unregisters the receiver and turns real-time notification off.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		
		if (mHandler != null) {
			mHandler.removeCallbacks(mAQXProviderUpdateRunnable);
		}
		
		// Demo points are not saved, so a demo run leaves the last real position intact; a (0,0)
		// point is skipped too. commit() writes synchronously, so the values are stored before the
		// activity may be killed.
		if (mDemoLocation==null) {
			if (mCurrentLocation!=null && (mCurrentLocation.latitude!=0 || mCurrentLocation.longtitude!=0)) {
				SharedPreferences pref = getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putFloat("latitude", (float) mCurrentLocation.latitude);
				editor.putFloat("longitude", (float)mCurrentLocation.longtitude);
				if (mAQXSite != null) {
					editor.putLong("aqxSite_id", mAQXSite.getId());
					editor.putString("aqxSite_providerName", mAQXSite.getProviderName());
					editor.putString("aqxSite_name", mAQXSite.getName());
					editor.putString("aqxSite_engName", mAQXSite.getEngName());
					editor.putString("aqxSite_areaName", mAQXSite.getAreaName());
					editor.putString("aqxSite_county", mAQXSite.getCounty());
					editor.putString("aqxSite_township", mAQXSite.getTownship());
					editor.putString("aqxSite_address", mAQXSite.getAddress());
					editor.putFloat("aqxSite_latitude", mAQXSite.getLatitude());
					editor.putFloat("aqxSite_longitude", mAQXSite.getLongitude());
					editor.putString("aqxSite_type", mAQXSite.getType());
				}
				editor.commit();	
			}
		} 
		
		// Removes every registration onResume made for this receiver.
		unregisterReceiver(mBoradcastReceiver);
		
		// Sets realtimeNotify false in the shared preferences and broadcasts the same value on the
		// aqxnotification action; onResume sends true. Failures are ignored so pausing continues.
		try {
			SharedPreferences pref = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS );
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("realtimeNotify", false);
			editor.apply();
			
			Intent intent = new Intent("com.sytabex.planair.device.aqxnotification");
			intent.putExtra("realtimeNotify", false);
			sendBroadcast(intent);
		} catch(Exception ex) {
			
		}
		
		// Cancels the service watchdog so it cannot fire while the screen is paused.
		if (runnableRestartService!=null && mHandler!=null) {
			mHandler.removeCallbacks(runnableRestartService);
		}
		
		mHandler.removeCallbacks(mAutoRunner);
		
		// A dialog left showing after the activity goes away leaks its window, so it is dismissed
		// and dropped here.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mContext = this;
		
		// set the location update and handler
		if (mLocationManager != null) {
			// Both providers are requested with zero minimum time and distance, so every fix
			// reaches mLocationListener, which filters by distance itself. Each request has its
			// own try so a missing provider or permission does not stop the other.
			try {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);	
			} catch (Exception ex) {
				Log.d(TAG,"onResume: no NETWORK_PROVIDER." + ex.toString());
			}
			
			try {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
			} catch (Exception ex) {
				Log.d(TAG,"onResume: no GPS_PROVIDER." + ex.toString());
			}
			
			
			try {
				// Last known fixes go through the listener at once so the screen need not wait for
				// a fresh fix. GPS is fed second, so it replaces the network point whenever the
				// listener accepts both.
				Location l = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (l != null)
					mLocationListener.onLocationChanged(l);
				else
					Log.d(TAG,"onResume: location unknown");
			} catch (Exception ex) {}
			
			try {
				Location l = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (l != null)
					mLocationListener.onLocationChanged(l);
				else
					Log.d(TAG,"onResume: location unknown");
			} catch (Exception ex) {}
		}
		
		mCurrentMenuItemPosition = 0;
		
		// One receiver is registered under six separate filters; the single unregisterReceiver in
		// onPause removes them all.
		registerReceiver(mBoradcastReceiver, new IntentFilter("com.sytabex.planair.homefocuas.changed"));
		registerReceiver(mBoradcastReceiver, new IntentFilter("com.sytabex.planair.device.regaqxhistory.complete"));
		registerReceiver(mBoradcastReceiver, new IntentFilter("com.sytabex.planair.server.syncmessages"));
		registerReceiver(mBoradcastReceiver, new IntentFilter("com.sytabex.planair.device.modelchanged"));
		registerReceiver(mBoradcastReceiver, new IntentFilter("com.sytabex.planair.server.check.aqk"));
		registerReceiver(mBoradcastReceiver, new IntentFilter("com.sytabex.planair.picDemo.resume"));
		
		SharedPreferences pref = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS );
		
		try {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("realtimeNotify", true);
			editor.apply();
			
			Intent intent = new Intent("com.sytabex.planair.device.aqxnotification");
			intent.putExtra("realtimeNotify", true);
			sendBroadcast(intent);
		} catch(Exception ex) {
			
		}
		
		// In demo mode there is no server sync and the badge stays at zero.
		if (!pref.getBoolean("demo", false)) {
			AirPlanServer.syncMessagesFromServer(mContext);
			refreshMessageIndicator();
		} else {
			setMessageIndicator(0);
		}
		
		// Rebuilds the pager so pages reflect data or device changes made while paused.
		if (mHomePagerAdapter != null) {
			mHomePagerAdapter.notifyDataSetChanged();
		}
		
		// Watchdog: the check broadcast expects a ...check.aqk reply, and the receiver cancels
		// runnableRestartService when it arrives; otherwise after RESPONSE_SERVICE_ACK (10000 ms)
		// the runnable rebroadcasts APP_START with restartService set.
		try { 
			Intent init = new Intent();
			init.setAction("com.sytabex.planair.server.check");
			sendBroadcast(init);
			
			mHandler.postDelayed(runnableRestartService, RESPONSE_SERVICE_ACK);
		} catch(Exception ex) {
    		Log.e(TAG,ex.toString());
    		ex.printStackTrace();
    	} 
		
		// Posted rather than called, so the provider query runs after onResume returns; onPause
		// removes it if it has not run yet.
		mHandler.post(mAQXProviderUpdateRunnable);
		
		if (AUTO_RUNNABLE) {
			mHandler.postDelayed(mAutoRunner,AUTO_RUNNABLE_TIMER);
		}
	}
	
	/**
	 * Wires the drawer list to mMenuAdaptor and routes taps on enabled rows to selectMenuItem.
	 */
	private void setDrawerMenu() {
		mLsvDrawerMenu = (ListView) findViewById(R.id.lsv_drawer_menu);
		mLlvDrawerContent = (LinearLayout) findViewById(R.id.llv_left_drawer);
		
		mLsvDrawerMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AirPlanMenu menu = (AirPlanMenu) mMenuAdaptor.getItem(position);
				// Groups extend AirPlanMenu, so this check covers header and item rows alike; rows
				// disabled by demo mode are ignored.
				if (menu instanceof AirPlanMenu) {
					if (menu.getEnable()==false) {
						return;
					}
				}
				
				selectMenuItem(position);
			}
		});
		// Keeps row children from taking focus so taps reach the list's item listener.
		mLsvDrawerMenu.setItemsCanFocus(false);
		mLsvDrawerMenu.setAdapter(mMenuAdaptor);
	}
	
	private void initSideMenu() {
		SharedPreferences pref = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
		boolean demo = pref.getBoolean("demo", false);
		
		
		// Display names and command keys are parallel arrays matched by index; the loop stops at
		// the shorter one, so an extra entry in either is ignored.
		String []strMenuGroups = getResources().getStringArray(R.array.drawer_menu_item_group);
		String []strMenuGroupsCommand = getResources().getStringArray(R.array.drawer_menu_item_group_command);
		
		for (int i=0;i<strMenuGroups.length&&i<strMenuGroupsCommand.length;i++) {
			// The Others group appears only when the debug flag is set.
			if (strMenuGroupsCommand[i].equalsIgnoreCase("Others")==true &&	Utils.applicationDebug==false ) {
				continue;
			}
			
			AirPlanMenuGroup group = new AirPlanMenuGroup(strMenuGroups[i]);
			// Empty defaults give a group with an unrecognised command, and About, no child items.
			String [] menu = new String[0], command = new String[0];
			String [] enable = new String[0];
			if (strMenuGroupsCommand[i].equalsIgnoreCase("AirSensor")) {
				menu = getResources().getStringArray(R.array.drawer_menu_item_group_airsensor);
				command = getResources().getStringArray(R.array.drawer_menu_item_group_airsensor_command);
				// In demo mode a third parallel array of "true"/"false" strings decides which
				// items stay enabled.
				if (demo)
					enable = getResources().getStringArray(R.array.drawer_menu_item_group_airsensor_demo);
			} else if (strMenuGroupsCommand[i].equalsIgnoreCase("Service")) {
				menu = getResources().getStringArray(R.array.drawer_menu_item_group_service);
				command = getResources().getStringArray(R.array.drawer_menu_item_group_service_command);
				if (demo)
					enable = getResources().getStringArray(R.array.drawer_menu_item_group_service_demo);
			} else if (strMenuGroupsCommand[i].equalsIgnoreCase("About")) {
				// About has no children, so its command sits on the group itself and isEnabled
				// makes it a clickable row.
				group.command = "About";
			} else if (strMenuGroupsCommand[i].equalsIgnoreCase("Others")) {
				menu = getResources().getStringArray(R.array.drawer_menu_item_group_others);
				command = getResources().getStringArray(R.array.drawer_menu_item_group_others_command);
			}
			
			// Example with three items and enable = {"true","false"}: item 0 stays enabled, item 1
			// is disabled, and item 2, past the end of enable, keeps the enabled default.
			// Boolean.parseBoolean gives false for anything but a case-insensitive "true".
			for (int j=0;j<menu.length&&j<command.length;j++) {
				group.menus.add(new AirPlanMenu(menu[j], command[j]));
				if (demo && enable!=null) {
					try {
						if (j < enable.length) {
							if (Boolean.parseBoolean(enable[j])==false) {
								group.menus.get(group.menus.size()-1).setEnable(false);
							}
						}
					} catch (Exception ex) { }
				}
			}
			
			// Only groups go into mSideMenu; items live in group.menus and the adapter flattens
			// them.
			mSideMenu.add(group);
		}
		
		// Added after the resource groups, so it is the last row in the drawer.
		if (ENABLE_CHT_PROXY) {
			AirPlanMenuGroup group = new AirPlanMenuGroup("CHT ien configuration");
			group.command = "CHT_Proxy";
			mSideMenu.add(group);
		}
	}
	
	/**
	 * position is the flattened index used by mMenuAdaptor. The drawer closes first, then the
	 * command of the chosen row, compared case-insensitively, selects the action; an unknown
	 * command does nothing more.
	 */
	private void selectMenuItem(int position){
		mCurrentMenuItemPosition = position;
		mDrawerLayout.closeDrawer(mLlvDrawerContent);
		AirPlanMenu menu = (AirPlanMenu) mMenuAdaptor.getItem(position);
		
		if (menu.command.equalsIgnoreCase("Product")) {
			String strURL = getResources().getString(R.string.oobe_url_airmentor);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(strURL));
			startActivity(browserIntent);
		} else if (menu.command.equalsIgnoreCase("BLE")){
			Intent activityIntent = new Intent(mContext,DeviceCenterActivity.class);
			mContext.startActivity(activityIntent);
		} else if (menu.command.equalsIgnoreCase("Settings")) {
			Intent activityIntent = new Intent(mContext,AirPlanPreferenceActivity.class);
			mContext.startActivity(activityIntent);
		} else if (menu.command.equalsIgnoreCase("Exit")) {
			// Asks the service to terminate before this screen finishes.
			try { 
				Intent init = new Intent();
				init.setAction("com.sytabex.planair.service.terminate");
				sendBroadcast(init);
			} catch(Exception ex) {
	    		Log.e(TAG,ex.toString());
	    		ex.printStackTrace();
	    	}
			finish();
		} else if (menu.command.equalsIgnoreCase("Knowledge")) {
			Intent activityIntent = new Intent(mContext,KnowledgeCenterActivity.class);
			mContext.startActivity(activityIntent);
		} else if (menu.command.equalsIgnoreCase("About")) {
			Intent activityIntent = new Intent(mContext,AboutActivity.class);
			mContext.startActivity(activityIntent);
		} else if (menu.command.equalsIgnoreCase("Messages")) {
			Intent activityIntent = new Intent(mContext,ServerMessageListActivity.class);
			mContext.startActivity(activityIntent);
		} else if (menu.command.equalsIgnoreCase("Events")) {
			Intent activityIntent = new Intent(mContext,EventListActivity.class);
			mContext.startActivity(activityIntent);
		} else if (menu.command.equalsIgnoreCase("Export")) {
			Utils.exportHisotryToCSV(mContext);
		} else if (menu.command.equalsIgnoreCase("GetHistory")) {
			try { 
				Intent init = new Intent();
				init.setAction("com.sytabex.planair.service.gethistory");
				sendBroadcast(init);
			} catch(Exception ex) {
	    		Log.e(TAG,ex.toString());
	    		ex.printStackTrace();
	    	}
		} else if (menu.command.equalsIgnoreCase("OOBE")) {
			try {
				Intent init = new Intent(mContext,OOBEActivity.class);
				init.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(init);
			} catch(Exception ex) {
	    		Log.e(TAG,ex.toString());
	    		ex.printStackTrace();
	    	} 
		} else if (menu.command.equalsIgnoreCase("AutoPlay")) {
			// Enabling schedules the first step after AUTO_RUNNABLE_TIMER, disabling removes any
			// pending step, and the new value is saved under AutoPlay for onCreate to read.
			AUTO_RUNNABLE = !AUTO_RUNNABLE;
			String msg = "關閉自動撥放";
			if (AUTO_RUNNABLE == true) {
				mHandler.postDelayed(mAutoRunner,AUTO_RUNNABLE_TIMER);
				msg = "開啟自動撥放";
			}
			else mHandler.removeCallbacks(mAutoRunner);
			Toast.makeText(this,msg, Toast.LENGTH_SHORT).show();
			
			SharedPreferences pref = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("AutoPlay", AUTO_RUNNABLE);
			editor.apply();
		} else if (menu.command.equalsIgnoreCase("CHT_Proxy")) {
			Intent activityIntent = new Intent(mContext,CHTModBusConfigurationActivity.class);
			mContext.startActivity(activityIntent);
		}
	}
	
	/**
	 * Creates the provider on first use with the country fixed to "TW", then queries current
	 * conditions at mCurrentLocation. refreshLocation guards against overlapping queries: while
	 * one is pending, later calls do nothing until the callback clears it. A (0,0) location never
	 * queries.
	 */
	private void refreshLocationState() {
		if (mAQXProvider == null) {
			GeoService.GeoResult result = new GeoService.GeoResult();
			result.country = "TW";
			mAQXProvider =  AQXProviderFactory.getProvider(mContext,result);
		} 
		
		if (mCurrentLocation!=null && 
			(mCurrentLocation.longtitude != 0 || mCurrentLocation.latitude!=0 ) && refreshLocation == false) {
			refreshLocation = true;
			
			// Demo mode blocks the screen with a progress dialog until the callback dismisses it.
			if (mDemoLocation!=null) {
				mProgressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.waiting_demo_information),true);
			}
			
			mAQXProvider.setDemoFlag(mDemoLocation==null?false:true);
			
			mAQXProvider.getCurrentCondition(this,mCurrentLocation.latitude,mCurrentLocation.longtitude, new AQXProvider.AQXSiteCallback() {
				@Override
				public void response(List<AQXSite> listAQXSites,int error) {
					// The guard is cleared first, on success or error, so the next fix can query
					// again.
					refreshLocation = false;
					if (mProgressDialog!=null) { 
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					
					// A null list means no result; only in demo mode with a non-OK error does a
					// non-cancelable dialog appear, whose button finishes the activity.
					if (listAQXSites==null) { 
						// lost network
						if (mDemoLocation != null) {
							if (error != AQXProvider.RET_OK) {
								AlertDialog.Builder adb=new AlertDialog.Builder(HomeActivity.this);
								adb.setCancelable(false);
								adb.setPositiveButton(mContext.getString(R.string.button_close), new DialogInterface.OnClickListener(){
									 
								    public void onClick(DialogInterface dialog, int i)
								    {   
								    	dialog.dismiss();
								    	
								    	finish();
								    	return ;
								    }
								});
								adb.setTitle(mContext.getString(R.string.app_name));
								adb.setMessage(mContext.getString(R.string.preference_device_updrage_no_notwork));
								adb.show();	
							}
						}
					} else {
						// Each site and its current condition are stored through
						// AirPlanDatabaseHelper and an aqxupdate broadcast is sent per site.
						// mAQXSite ends as the last site in the list, which chart pages and
						// getCount then use; an empty list changes nothing.
						for (AQXSite s : listAQXSites) {
							AirPlanDatabaseHelper.persistent(s, mContext);
							AirPlanDatabaseHelper.persistent(s.getCurrentCondition(), s.getId(), "", null, mContext);
							
							Intent i = new Intent("com.sytabex.planair.location.aqxupdate");
							sendBroadcast(i);
							
							mAQXSite = s;
							
							if (mHomePagerAdapter != null) {
								mHomePagerAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			});
		} 
	}	

	/**
	 * Position 0 is a HomeFragment; other positions are chart fragments whose data type follows
	 * mMAC and, for a device, its stored SKU. getItem, getCount and setPrimaryItem share the same
	 * mapping, so a change to one must be made in all three.
	 */
	public class AirPlanPagerHomeAdapter extends FragmentStatePagerAdapter implements AirPlanPagerAdapter {
		/**
		 * Chart fragments by position, filled in setPrimaryItem and dropped in destroyItem;
		 * getItem reuses an entry when one is present.
		 */
		private Map<Integer,AirPlanChartFragment> mFragements = new HashMap<Integer,AirPlanChartFragment>();
		
		public AirPlanPagerHomeAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) { 
			if (mMAC==null) {
				LOG.info("AirPlanPagerHomeAdapter:getItem--" + String.valueOf(position));
			} else {
				LOG.info(String.format("AirPlanPagerHomeAdapter:getItem--%d,mMAC:%s", position, mMAC));
			}
			
			Log.d(TAG,String.format("AirPlanPagerHomeAdapter:getItem--%d,mMAC:%s", position, mMAC));
			
			Fragment fragement = null;
			// The HomeFragment is created once and reused; its mac argument is mMAC as it was on
			// that first call.
			if (position == 0) {
				if (mHomeFragement == null) {
					mHomeFragement = new HomeFragment();
					Bundle data = new Bundle();
					data.putString("mac", mMAC);
					mHomeFragement.setArguments(data);
				} 
				fragement = mHomeFragement;
			} else {
				AirPlanChartFragment apcf = null;
				int datatype = AirPlanChartFragment.TYPE_PM25; 
				// Outdoor site (empty MAC): positions 1 to 8 map in order to TYPE_PM25,
				// TYPE_PM100, TYPE_O3, TYPE_NO2, TYPE_CO, TYPE_SO2, TYPE_HUMIDITY and
				// TYPE_TEMPARATURE.
				if (mMAC.length()==0) {
					if (position == 1)
						datatype = AirPlanChartFragment.TYPE_PM25;
					else if (position == 2) 
						datatype = AirPlanChartFragment.TYPE_PM100;
					else if (position == 3)
						datatype = AirPlanChartFragment.TYPE_O3;
					else if (position == 4)
						datatype = AirPlanChartFragment.TYPE_NO2;
					else if (position == 5)
						datatype = AirPlanChartFragment.TYPE_CO;
					else if (position == 6)
						datatype = AirPlanChartFragment.TYPE_SO2;
					else if (position == 7)
						datatype = AirPlanChartFragment.TYPE_HUMIDITY;
					else if (position == 8)
						datatype = AirPlanChartFragment.TYPE_TEMPARATURE;
				} else {
					// Device pages read the SKU from per-device preferences named "DEVICE_" plus
					// the MAC, defaulting to SKU1. SKU2 maps positions 1 to 4 to TYPE_PM100,
					// TYPE_VOC, TYPE_HUMIDITY, TYPE_TEMPARATURE; otherwise 1 to 6 map to
					// TYPE_PM25, TYPE_PM100, TYPE_CO2, TYPE_VOC, TYPE_HUMIDITY, TYPE_TEMPARATURE.
					// For example SKU2 at position 2 gives TYPE_VOC; unmatched positions keep
					// TYPE_PM25.
					SharedPreferences deviceSharedPreferences = getSharedPreferences("DEVICE_"+mMAC,Context.MODE_MULTI_PROCESS);
					String SKU = deviceSharedPreferences.getString("SKU", "SKU1");
					
					if (SKU.equalsIgnoreCase("SKU2")){
						if (position == 1)
							datatype = AirPlanChartFragment.TYPE_PM100;
						else if (position == 2)
							datatype = AirPlanChartFragment.TYPE_VOC;
						else if (position == 3)
							datatype = AirPlanChartFragment.TYPE_HUMIDITY;
						else if (position == 4)
							datatype = AirPlanChartFragment.TYPE_TEMPARATURE;
					} else {
						if (position == 1)
							datatype = AirPlanChartFragment.TYPE_PM25;
						else if (position == 2) 
							datatype = AirPlanChartFragment.TYPE_PM100;
						else if (position == 3)
							datatype = AirPlanChartFragment.TYPE_CO2;
						else if (position == 4)
							datatype = AirPlanChartFragment.TYPE_VOC;
						else if (position == 5)
							datatype = AirPlanChartFragment.TYPE_HUMIDITY;
						else if (position == 6)
							datatype = AirPlanChartFragment.TYPE_TEMPARATURE;
					}
				}
				
				// A new chart gets its data type and MAC as arguments; a cached one is updated in
				// place with setDataType.
				if (mFragements.containsKey(position) == false) {
					apcf = new AirPlanChartFragment();
					fragement = apcf;
					
					Bundle data = new Bundle();
					data.putInt("datatype", datatype);
					data.putString("mac", mMAC);
					fragement.setArguments(data);
				} else {
					apcf = mFragements.get(position);
					fragement = apcf;
					
					apcf.setDataType(datatype);
				}
			}
			
			return fragement;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Drops the cached chart for this position so a later getItem builds a new one.
			mFragements.remove(position);
	    }
		
		@Override
		public int getCount() {
			// Outdoor: 9 pages (home plus eight charts), or 1 when the site type is DemoEPA.
			// Device: 7 pages for SKU1 (home plus six) or 5 for SKU2 (home plus four).
			if (mMAC.length()==0) {
				if (mAQXSite!=null && mAQXSite.getType()!=null && mAQXSite.getType().equalsIgnoreCase("DemoEPA")) {
					mCount = 1;
				} else {
					mCount = 9;
				}
			} else { 
				mCount = 7;
				
				SharedPreferences deviceSharedPreferences = getSharedPreferences("DEVICE_"+mMAC,Context.MODE_MULTI_PROCESS);
				String SKU = deviceSharedPreferences.getString("SKU", "SKU1");
				if (SKU.equalsIgnoreCase("SKU2")) {
					mCount = 5;
				}
				
			}
			
			return mCount;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			View currentView = null;
			if (object instanceof View) {
				currentView = (View) object;
			} else if (object instanceof Fragment) {
				currentView = ((Fragment)object).getView(); 
				mCurrentFragment = (Fragment) object;
			}
			
			if (position == 0) {
				// Adopts the HomeFragment shown at position 0 when mHomeFragement is still null.
				if (mHomeFragement == null && (object instanceof HomeFragment)) {
					mHomeFragement = (HomeFragment) object;
				} 
			}
			
			if (mCurrentViewPage != currentView) {
				mCurrentViewPage = currentView;
				
				if (object instanceof AirPlanChartFragment) {
					int datatype = AirPlanChartFragment.TYPE_PM25;
					if (mMAC.length()==0) {
						if (position == 1)
							datatype = AirPlanChartFragment.TYPE_PM25;
						else if (position == 2) 
							datatype = AirPlanChartFragment.TYPE_PM100;
						else if (position == 3)
							datatype = AirPlanChartFragment.TYPE_O3;
						else if (position == 4)
							datatype = AirPlanChartFragment.TYPE_NO2;
						else if (position == 5)
							datatype = AirPlanChartFragment.TYPE_CO;
						else if (position == 6)
							datatype = AirPlanChartFragment.TYPE_SO2;
						else if (position == 7)
							datatype = AirPlanChartFragment.TYPE_HUMIDITY;
						else if (position == 8)
							datatype = AirPlanChartFragment.TYPE_TEMPARATURE;
					} else {
						SharedPreferences deviceSharedPreferences = getSharedPreferences("DEVICE_"+mMAC,Context.MODE_MULTI_PROCESS);
						String SKU = deviceSharedPreferences.getString("SKU", "SKU1");
						
						if (SKU.equalsIgnoreCase("SKU2")){
							if (position == 1)
								datatype = AirPlanChartFragment.TYPE_PM100;
							else if (position == 2)
								datatype = AirPlanChartFragment.TYPE_VOC;
							else if (position == 3)
								datatype = AirPlanChartFragment.TYPE_HUMIDITY;
							else if (position == 4)
								datatype = AirPlanChartFragment.TYPE_TEMPARATURE;
						} else {
							if (position == 1)
								datatype = AirPlanChartFragment.TYPE_PM25;
							else if (position == 2) 
								datatype = AirPlanChartFragment.TYPE_PM100;
							else if (position == 3)
								datatype = AirPlanChartFragment.TYPE_CO2;
							else if (position == 4)
								datatype = AirPlanChartFragment.TYPE_VOC;
							else if (position == 5)
								datatype = AirPlanChartFragment.TYPE_HUMIDITY;
							else if (position == 6)
								datatype = AirPlanChartFragment.TYPE_TEMPARATURE;
						}
					}
					
					Log.d(TAG,String.format("AirPlanPagerHomeAdapter-setSensor:%s-%d",mMAC,datatype));
					AirPlanChartFragment apcf = (AirPlanChartFragment) object;
					mFragements.put(position,apcf);
					apcf.setSensorName(mMAC);
					apcf.setOutdoorAQXSite(mAQXSite);
					apcf.setDataType(datatype);
					apcf.refreshHistory(false,0,false);
					apcf.refreshAvgStatus();
				}
			}
			
		}
		
		@Override
		public View getCurrentView() {
			return mCurrentViewPage;
		}
		
		public Fragment getCurrentFragment() {
			return mCurrentFragment;
		}
		
		/**
		 * Both branches rebuild the pager; only a MAC that differs case-insensitively replaces
		 * mMAC, so switching back and forth between the same device keeps its original spelling.
		 */
		public void setSensor(String mac) {
			Log.d(TAG,String.format("AirPlanPagerHomeAdapter-setSensor:%s",mac));
			
			if (mMAC.equalsIgnoreCase(mac)) {
				notifyDataSetChanged();
			} else {
				mMAC = new String(mac);
				notifyDataSetChanged();
			}
		}
		
		public String getSensor() {
			return mMAC;
		}
		
		private int mCount = 7;
		private View mCurrentViewPage = null;
		private Fragment mCurrentFragment = null;
		/**
		 * The empty string selects the outdoor site; any other value is a device MAC.
		 */
		private String mMAC = "";
	}
	
	/**
	 * One drawer row: its display name, the command that selectMenuItem compares, and an enable
	 * flag that the constructor sets true and only the demo-mode arrays clear.
	 */
	public class AirPlanMenu {
		public String name;
		public String command;
		public boolean enable = false;
		
		AirPlanMenu(String _name,String _command) {
			name = _name;
			command = _command;
			enable = true;
		}
		
		void setEnable(boolean _enable) {
			enable = _enable;
		}
		
		boolean getEnable() {
			return enable;
		}
	};
	
	/**
	 * A header row with an empty command whose children follow it in the flattened drawer list.
	 */
	class AirPlanMenuGroup extends AirPlanMenu {
		
		AirPlanMenuGroup(String _name) {
			super(_name,"");
		}
		
		public List<AirPlanMenu> menus = new ArrayList<AirPlanMenu>();
	}
	
	private BroadcastReceiver mBoradcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Home focus changed: outdoor focus selects the empty MAC, otherwise the MAC of the
			// focused device view is selected, and the pager rebuilds for that choice.
			if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.homefocuas.changed")) {  
				Log.d(TAG,"com.sytabex.planair.homefocuas.changed");
				
				if (mHomeFragement!=null)   // 判斷目前停留位置
				{
					if (mHomeFragement.getCurrentFocus() == mHomeFragement.getOurdoor()) {
						Log.d(TAG,String.format("mBoradcastReceiver:Ourdoor"));
						mHomePagerAdapter.setSensor("");
					} else {
						String mac = mHomeFragement.getMacByView(mHomeFragement.getCurrentFocus());
						Log.d(TAG,String.format("mBoradcastReceiver:MAC:")+mac);
						mHomePagerAdapter.setSensor(mac);
					}
					
					mHomePagerAdapter.notifyDataSetChanged();
				}
			} else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.modelchanged")) {   // 機種更新
				// A model change can change the SKU, and with it the page count and chart types,
				// so the pager rebuilds.
				if (mHomeFragement!=null) {
					mHomePagerAdapter.notifyDataSetChanged();
				}
			} else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.regaqxhistory.complete")) {
				// History finished for a device: only when that MAC is the focused one and the
				// current page is a chart does the chart reload its history.
				String macAddress = intent.getStringExtra("macAddress");
				
				if (macAddress != null) {
					if (mHomeFragement!=null && mHomeFragement.getCurrentFocus()!=null) {
						if (macAddress.equalsIgnoreCase(mHomeFragement.getMacByView(mHomeFragement.getCurrentFocus()))) {
							Fragment currentFragment = mHomePagerAdapter.getCurrentFragment();
							if (currentFragment instanceof AirPlanChartFragment) {
								AirPlanChartFragment apcf = (AirPlanChartFragment) currentFragment;
								apcf.refreshHistory(false,0,false);
							}
						}
					}
				}
			} else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.server.syncmessages")) {
	        	refreshMessageIndicator();
	        } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.server.check.aqk")) {
				// The service answered the check from onResume, so the restart watchdog is
				// cancelled.
				Log.d(TAG,"BroadcastReceiver:CHECK_SERVICES_ACK"); 
				mHandler.removeCallbacks(runnableRestartService);
		    } else if (intent.getAction().equalsIgnoreCase("com.sytabex.planair.picDemo.resume")){
		    	// Auto-play resumes here after action 3 of mAutoRunner stops rescheduling itself
		    	// and sends picDemo.
		    	mHandler.removeCallbacks(mAutoRunner);
		    	if (AUTO_RUNNABLE) {
		    		mHandler.postDelayed(mAutoRunner, AUTO_RUNNABLE_TIMER);
		    	}
		    }
		}
	};
	
	/**
	 * Flattens mSideMenu into one list: each top-level entry takes one position and a group is
	 * followed by its children. Observer registration does nothing, so the list is not told when
	 * mSideMenu changes.
	 */
	private ListAdapter mMenuAdaptor = new ListAdapter() {
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			// Example: group A with three items and group B with none gives 1 + 3 + 1 = 5 rows.
			int cnt = 0;
			for (int i=0,L=mSideMenu.size();i<L;i++) {
				cnt++;
				if (mSideMenu.get(i) instanceof AirPlanMenuGroup) {
					cnt+=((AirPlanMenuGroup)mSideMenu.get(i)).menus.size();
				}
			}
			
			return cnt;
		}

		@Override
		public Object getItem(int position) {
			// Walks the same order as getCount: in that example, position 0 is A, 1 to 3 are A's
			// items and 4 is B. A position past the end returns null.
			int pos = 0;
			for (int i=0,L=mSideMenu.size();i<L;i++) {
				if (pos++==position) return mSideMenu.get(i);
					
				if (mSideMenu.get(i) instanceof AirPlanMenuGroup) {
					for (int j=0,LL=((AirPlanMenuGroup)mSideMenu.get(i)).menus.size();j<LL;j++) {
						if (pos++==position) return ((AirPlanMenuGroup)mSideMenu.get(i)).menus.get(j);
					}
				}
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh view without reusing convertView; disabled rows get grey
			// text.
			Object object = getItem(position);
			View view = null;
			
			if (object instanceof AirPlanMenuGroup) {
				AirPlanMenuGroup m = (AirPlanMenuGroup)object;
				
				view = LayoutInflater.from(mContext).inflate(R.layout.side_menu_group, null, false);
				view.setTag(object);
				
				TextView _name = (TextView) view.findViewById(R.id.side_menu_name);
				_name.setText(((AirPlanMenuGroup)object).name); 
				if (m.getEnable()==false) {
					_name.setTextColor(Color.GRAY);
				}
			} else if (object instanceof AirPlanMenu) {
				AirPlanMenu m = (AirPlanMenu)object;
				view = LayoutInflater.from(mContext).inflate(R.layout.side_menu_item, null, false);
				view.setTag(object);
				
				TextView _name = (TextView) view.findViewById(R.id.side_menu_name);
				_name.setText(((AirPlanMenu)object).name); 
				
				if (m.getEnable()==false) {
					_name.setTextColor(Color.GRAY);
				}
			}
			
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			// Groups with children report type 0, while childless groups such as About and plain
			// items report type 1, within the two types of getViewTypeCount.
			Object object = getItem(position);
			
			if (object instanceof AirPlanMenuGroup) {
				AirPlanMenuGroup group = (AirPlanMenuGroup) object;
				return group.menus.size()>0?0:1;
			} else if (object instanceof AirPlanMenu) {
				return 1;
			}
			
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the list ask isEnabled for each row.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// A group with children is a header that cannot be tapped; a childless group or an
			// item follows its enable flag.
			Object object = getItem(position);
			
			if (object instanceof AirPlanMenuGroup) {
				AirPlanMenuGroup m = (AirPlanMenuGroup)object;
				return m.menus.size()>0?false:m.getEnable();
			} else if (object instanceof AirPlanMenu) {
				AirPlanMenu m = (AirPlanMenu)object;
				return m.getEnable();
			}
			
			return false;
		}
	};
	
	private ActionBarDrawerToggle mDrawerToggle; 
	private Context mContext = null;
	
	private DrawerLayout mDrawerLayout;
	private LinearLayout mLlvDrawerContent;
	private ListView mLsvDrawerMenu;
	private int mCurrentMenuItemPosition = 0;
	/**
	 * Created with the activity, so it posts to the main thread; it runs the provider refresh,
	 * watchdog and auto-play runnables.
	 */
	private Handler mHandler = new Handler();
	private GeoService.GeoPoint mCurrentLocation = null;
	private LocationManager mLocationManager = null;
	private HomeFragment mHomeFragement = null;
	private AirPlanPagerHomeAdapter mHomePagerAdapter = null;
	private VerticalViewPager mHomePager = null;
	private ProgressDialog mProgressDialog;
	
	private List<AirPlanMenu> mSideMenu = new ArrayList<AirPlanMenu>();
	
	/**
	 * Non-null means demo mode: it skips the OOBE and landscape redirects, replaces the saved
	 * location and keeps onPause from saving position.
	 */
	private GeoService.GeoPoint mDemoLocation = null;
	
	private static final int DISTANCE_THRESHOLD_FOR_RECHECK = 5 * 1000;
	
	/**
	 * Milliseconds to wait for the service's check.aqk reply before runnableRestartService fires.
	 */
	private static final int RESPONSE_SERVICE_ACK = 10000;
	
	private AQXProvider mAQXProvider = null;
	/**
	 * The last site from the provider or from preferences; chart pages receive it and getCount
	 * checks its type for DemoEPA.
	 */
	private AQXSite mAQXSite = null;

	/**
	 * Posted once per onResume and removed in onPause.
	 */
	Runnable mAQXProviderUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			if (mAQXProvider == null) {
				GeoService.GeoResult result = new GeoService.GeoResult();
				result.country = "TW";
				mAQXProvider =  AQXProviderFactory.getProvider(mContext,result);
			}
			
			refreshLocationState();
		}
	};
	
	/**
	 * True while a provider query is pending; set and cleared only in refreshLocationState and its
	 * callback.
	 */
	boolean refreshLocation = false;
	LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			LOG.info(String.format("onLocationChanged:%f,%f",location.getLatitude(),location.getLongitude()));
			Log.d(TAG,String.format("onLocationChanged:%f,%f",location.getLatitude(),location.getLongitude()));
			
			GeoService.GeoPoint currentLocation = new GeoService.GeoPoint(location.getLatitude(),location.getLongitude());
			
			// Once a site is known, a fix closer than DISTANCE_THRESHOLD_FOR_RECHECK (5 * 1000, in
			// getGeoDistance's units) to the last point is ignored and causes no new provider
			// query. Without a site, every fix triggers a refresh.
			if (mCurrentLocation!=null && mAQXSite!=null && GeoService.getGeoDistance(currentLocation, mCurrentLocation) < DISTANCE_THRESHOLD_FOR_RECHECK) {
				return ;
			}
			
			// Stored before the query so refreshLocationState uses the new point, and onPause
			// saves it.
			mCurrentLocation = currentLocation;
			refreshLocationState();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			LOG.info("onStatusChanged");
		}

		@Override
		public void onProviderEnabled(String provider) {
			LOG.info("onProviderEnabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
			LOG.info("onProviderDisabled");
		}
	};
	
	
	/**
	 * Auto-play state machine: action 0 picks a random action 1 to 4 on the next run; 1 steps
	 * through pages; 2 scrolls back to the first page; 3 sends picDemo; 4 sends autoplay. It
	 * reposts itself while AUTO_RUNNABLE is set, except after action 3.
	 */
	Runnable mAutoRunner = new Runnable() {
		int direction = 0;
		int action = 0;
		
		@Override
		public void run() {
			// Math.random() lies in [0,1), so ceil of four times it gives 1 to 4, or 0 when random
			// returns exactly 0; then action stays 0 and this run only reschedules.
			if (action == 0) action = (int) Math.ceil(Math.random() * 4);
			
			// Action 1 stays set across runs, advancing one page per run until it passes the last
			// page.
			if (action == 1) {
				int sensor = mHomePager.getCurrentItem();
				boolean changeSensor = true;
				
				// direction is 1 to 20 (or 0): 16 to 20 on a chart page calls performAutoPlay with
				// 0 to 4 and keeps the page, 1 opens KnowledgeCenterActivity, anything else moves
				// to the next page. For example 18 gives performAutoPlay(2).
				direction = (int) Math.ceil(Math.random() * 20);
				if (direction >= 16) {	
					try {
						Fragment fragment = mHomePagerAdapter.getCurrentFragment();
						if (fragment instanceof AirPlanChartFragment){
							AirPlanChartFragment chartFragment = (AirPlanChartFragment) fragment;
							chartFragment.performAutoPlay(direction-16);
							changeSensor = false;
						}
					} catch (Exception ex) { }
				}
				
				if (direction == 1) {
					Intent video = new Intent(mContext,KnowledgeCenterActivity.class);
					mContext.startActivity(video);
					changeSensor = false;
				}
				
				if (changeSensor) {
					// Past the last page, action becomes 2, and the check below scrolls back to
					// the first page in this same run.
					if (++sensor >= mHomePagerAdapter.getCount()) {
						action = 2;
					} else {
						// The duration factor is raised only for this programmatic scroll and set
						// back to 1 afterwards.
						mHomePager.setScrollDurationFactor(16);
						mHomePager.setCurrentItem(sensor, true);
						mHomePager.setScrollDurationFactor(1);
					}
				}
			} 
			
			if (action == 2) {
				int sensor = 0;
				mHomePager.setScrollDurationFactor(16);
				mHomePager.setCurrentItem(sensor, true);
				mHomePager.setScrollDurationFactor(1);
				
				if (sensor <= 0) {
					action = 0;
				}
			}
			
			if (action == 3) {
				// action is reset first so a later run picks a fresh random action.
				action = 0;
				
				// the picDemo.resume broadcast reschedules the runner
				try {
					Intent i = new Intent("com.sytabex.planair.picDemo");
					sendBroadcast(i);
				} catch (Exception ex){}
			} else {
				if (action == 4){
					action = 0;
					
					try {
						Intent i = new Intent("com.sytabex.planair.autoplay");
						sendBroadcast(i);
					} catch (Exception ex){}
					
				}
				
				// Reschedules after actions 0, 1, 2 and 4 while auto-play is on.
				if (AUTO_RUNNABLE) {
					mHandler.postDelayed(mAutoRunner,AUTO_RUNNABLE_TIMER);
				}
			}
		}
	};

	/**
	 * Fires only when the check.aqk reply did not arrive within RESPONSE_SERVICE_ACK; it asks for
	 * a restart by resending APP_START with restartService set.
	 */
	private Runnable runnableRestartService = new Runnable(){
		@Override
		public void run() {
			  try {
			    Log.d(TAG,"runnableRestartService timeout: restart service");
			    Intent send = new Intent();
			    send.setAction("com.sytabex.airmentor.service.APP_START");
			    send.putExtra("restartService",true);
			    sendBroadcast(send);
			    
			  } catch(Exception ex) {
		  		Log.e(TAG,ex.toString());
		  		ex.printStackTrace();
		  	}
		}
	};
}
