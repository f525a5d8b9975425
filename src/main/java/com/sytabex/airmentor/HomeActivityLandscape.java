/*
 * The landscape home screen: a vertical pager that shows a home page and chart pages for each
 * connected Bluetooth device, and moves to the next page on a timer. On first run with no saved
 * devices, onCreate hands off to OOBEActivity. In portrait it hands off to HomeActivity. Each
 * onResume rebuilds the page list from the "BleAddresses" set in the "GLOBAL" preferences, starts
 * the slideshow, turns real-time notification on and registers a receiver; onPause undoes all
 * three. The adapter turns a flat page position into a device and an offset within that device's
 * pages: 7 pages for most devices, 5 for SKU2 devices.
 */
package com.sytabex.airmentor;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;
import android.widget.TextView;

import com.sytabex.airmentor.server.AirPlanServer;
import com.sytabex.airmentor.ui.AirPlanPagerAdapter;
import com.sytabex.airmentor.ui.VerticalViewPager;
import com.sytabex.airmentor.util.ImageLoader;
import com.sytabex.airmentor.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * for landscape activity
 */
public class HomeActivityLandscape extends FragmentActivity  {
    private final static Logger LOG = LoggerFactory.getLogger(HomeActivityLandscape.class);
    private static final String TAG = "HomeActivityLandscape";

    /**
     * Created only on the landscape path of onCreate, so it stays null when the activity
     * redirects.
     */
    private AirPlanPagerHomeAdapter mHomePagerAdapter = null;
    private ImageLoader  mImageLoader ;
    /**
     * Connected device addresses in page order; null until the first refreshAdapter. Its hash is
     * part of every page's item id.
     */
    private String mBLEAddresses[] = null;
    /**
     * Marks which addresses are SKU2 devices (5 pages instead of 7). Entries are added on refresh
     * but not removed, so only addresses also in mBLEAddresses matter.
     */
    private Map<String,Boolean> mBLEAddressesSKU2 = new HashMap<>();

    private VerticalViewPager mHomePager = null;
    /**
     * Created with the activity, so posted tasks run on the main thread and can touch the pager.
     */
    private Handler mHandler=new Handler();
    private TextView tvTitle;
    private Context mContext;
    private TextClock tvClock = null;

    /**
     * Delays in milliseconds: 5 s after a resume-autoplay broadcast, otherwise 10 s.
     */
    private static final long SHORT_SLIDESHOW_PERIOD = 5 * 1000;
    private static final long SLIDESHOW_PERIOD = 10 * 1000;
    /**
     * Moves one page forward and wraps to 0 after the last page; for example, with 7 pages on page
     * 6, current becomes 7, which is at least 7, so it becomes 0. It then schedules itself again.
     */
    public Runnable mSlideShow = new Runnable() {

        public void run() {
            int current = mHomePager.getCurrentItem();
            current++;
            if (current >= mHomePagerAdapter.getCount()) {
                current = 0;
            }

            // The wrap back to the first page jumps without animation, so it does not scroll back
            // through every page.
            if(current == 0){
                mHomePager.setCurrentItem(current, false);
            }else {
                // Forward steps animate with the duration factor raised to 40. A task 300 ms later
                // sets it back to 1, so later user swipes use factor 1.
                mHomePager.setScrollDurationFactor(40);
                mHomePager.setCurrentItem(current, true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHomePager.setScrollDurationFactor(1);
                    }
                }, 300);
            }
            // setCurrentItem also fires onPageSelected, which posts mSlideShow too. Removing first
            // keeps just one pending post.
            mHandler.removeCallbacks(mSlideShow);
            mHandler.postDelayed(mSlideShow, SLIDESHOW_PERIOD);
            Log.i(TAG,"autoPlay: postDelayed: SLIDESHOW_PERIOD");

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_landscape);

        mContext = this;
        // MODE_MULTI_PROCESS lets other processes that write "GLOBAL" be seen here.
        SharedPreferences sharedPreferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);

       // OOBE is shown only when the "OOBE" flag is unset and no device address was ever saved.
       // The return skips all pager setup for the finishing activity.
       boolean hasShownOOBE = sharedPreferences.getBoolean("OOBE",false);
       if(!hasShownOOBE){
            Set<String> bleaddrlist = sharedPreferences.getStringSet("BleAddresses", new HashSet<String>());
           // if none mac addreess, it comes to the first run here.
           if(bleaddrlist.size() == 0){
               try {
                   Intent intent = new Intent(mContext, OOBEActivity.class);
                   intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                   startActivity(intent);
                   finish();
               } catch (Exception e) {
                   Log.e(TAG,e.toString());
                   e.printStackTrace();
               }

               finish();
               return;
           }
       }

        // In portrait the activity hands over before any views are bound, so mHomePagerAdapter
        // stays null on that path.
        if(Utils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || Utils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            trans2Portrait();
            return;
        }
        
        mHomePagerAdapter = new AirPlanPagerHomeAdapter(getSupportFragmentManager());

        mHomePager = (VerticalViewPager)findViewById(R.id.home_pager_landscape);
        mHomePager.setAdapter(mHomePagerAdapter);
        mImageLoader = new ImageLoader();


        // Any page change, by swipe or by the slideshow, restarts the 10 s timer, so each page is
        // shown for the full period.
        mHomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                mHandler.removeCallbacks(mSlideShow);
                mHandler.postDelayed(mSlideShow, SLIDESHOW_PERIOD);

                Log.i(TAG,"autoPlay:  onPageSelected postDelayed: SLIDESHOW_PERIOD");

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        tvClock = (TextClock)findViewById(R.id.home_landscape_clock);
        // The 24-hour pattern shows the date and seconds.
        tvClock.setFormat24Hour("yyyy-MM-dd H:mm:ss");

        //sync knowledge center from server
        AirPlanServer.syncKnowledgeCenterFromServer(getApplicationContext());
        
        tvTitle = (TextView)findViewById(R.id.home_landscape_app_name);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases shared resources and the image loader's cache. The loader is null if onCreate
        // redirected.
        Utils.unloadResource();
        if (mImageLoader != null) {
            mImageLoader.clear();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rotating to portrait while running hands over to the portrait activity.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            trans2Portrait();
        }
    }


    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings an existing HomeActivity forward instead of stacking
     * a new one; this activity then finishes.
     */
    protected void trans2Portrait(){
        try {
            Intent intent = new Intent(mContext, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e(TAG,e.toString());
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        // unregisterReceiver throws IllegalArgumentException when onResume took the portrait path
        // and never registered the receiver.
        try {
            unregisterReceiver(mBroadcast);
        } catch (IllegalArgumentException e) {
            // onResume registers it only in landscape
        }
        // Stops the slideshow so it cannot fire while paused.
        mHandler.removeCallbacks(mSlideShow);
        try {
            SharedPreferences myprefs = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = myprefs.edit();
            // set the realtimenotify as false
            editor.putBoolean("realtimeNotify", false);
            editor.apply();
            Intent intent = new Intent("com.sytabex.planair.device.aqxnotification");
            intent.putExtra("realtimeNotify", false);
            sendBroadcast(intent);
        } catch (Exception e) {

        }

        super.onPause();
    }


    /**
     * Rebuilds the page list from connected devices. Example: two connected devices, one default
     * and one SKU2, give 7 + 5 = 12 pages. With none connected there is a single page.
     */
    protected void refreshAdapter(){
        SharedPreferences sharedPref= mContext.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        Set<String> bleaddrlist = sharedPref.getStringSet("BleAddresses", new HashSet<String>());
        List<String> addresses = new ArrayList<>();
        int count = 0;
        for (String deviceaddr  : bleaddrlist) {
            // ignore the disconnected device.
            if (Utils.getBluetoothDeviceState(this, deviceaddr) != BluetoothProfile.STATE_CONNECTED) {
                continue;
            }

            addresses.add(deviceaddr);
            mBLEAddressesSKU2.put(deviceaddr,false);

            int datacount  = 7;
            if(deviceaddr != null) {
                SharedPreferences namepref = mContext.getSharedPreferences("DEVICE_" + deviceaddr, Context.MODE_MULTI_PROCESS);
                String sku= namepref.getString("SKU", "SKU1");
                if(sku.equalsIgnoreCase("SKU2")) {
                    datacount = 5;
                    mBLEAddressesSKU2.put(deviceaddr, true);
                }
            }
            count += datacount;
        }

        // previous keeps the old array so the page set is rebuilt only when the connected
        // addresses or their order changed.
        String[] previous = mBLEAddresses;
        mBLEAddresses = new String[addresses.size()];
        mBLEAddresses = addresses.toArray(mBLEAddresses);
        mHomePagerAdapter.mDevicesChanged = !Arrays.equals(previous, mBLEAddresses);

        // Keeps one home page when no device is connected, so the pager is never empty.
        if(mBLEAddresses.length == 0){
            mHomePagerAdapter.mCount = 1;
        }else{
            mHomePagerAdapter.mCount = count;
        }

        // mDevicesChanged is true only during this call. notifyDataSetChanged calls
        // getItemPosition, so existing pages are dropped and rebuilt only after a device change,
        // then the flag is cleared.
        mHomePagerAdapter.notifyDataSetChanged();
        mHomePagerAdapter.mDevicesChanged = false;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Also runs when onCreate redirected and left the adapter null, so refreshAdapter is not
        // reached on that path.
        if(Utils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || Utils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            trans2Portrait();
            return;
        }

        refreshAdapter();

        // onPause removes this post, and mSlideShow clears duplicates itself.
        mHandler.postDelayed(mSlideShow, SLIDESHOW_PERIOD);

        try {
            SharedPreferences myprefs = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = myprefs.edit();
            // set the realtimenotify as true
            editor.putBoolean("realtimeNotify", true);
            editor.apply();
            Intent intent = new Intent("com.sytabex.planair.device.aqxnotification");
            intent.putExtra("realtimeNotify", true);
            sendBroadcast(intent);
        } catch (Exception e) {

        }

        // One receiver handles connection changes and the stop and resume autoplay requests.
        registerReceiver(mBroadcast,new IntentFilter("com.sytabex.planair.device.connection"));
        registerReceiver(mBroadcast,new IntentFilter("com.sytabex.planair.autoplay.stopautoplay"));
        registerReceiver(mBroadcast,new IntentFilter("com.sytabex.planair.autoplay.resumeautoplay"));
    }





    /**
     * Maps flat pager positions to device pages and tracks the page now shown, for the title and
     * for getCurrentView.
     */
    public class AirPlanPagerHomeAdapter extends FragmentPagerAdapter implements AirPlanPagerAdapter {

        private HomeFragmentLandscape homeFragment;
        private List<AirPlanChartFragment> mFragements = new ArrayList<AirPlanChartFragment>();
        /**
         * Used until the first refreshAdapter sets the real count.
         */
        private int mCount = 7;   // for landscap = 7;
        /**
         * Set by refreshAdapter while the connected devices differ from those the pages were made
         * for; the pages are then made again with the new devices' arguments.
         */
        private boolean mDevicesChanged = false;

        public AirPlanPagerHomeAdapter(FragmentManager fm){
            super(fm);
        }

        /**
         * FragmentPagerAdapter finds saved fragments by this id. Mixing in the address hash stops
         * fragments built for an old device list from being reused. For example, position 3 with
         * hash h gives h*1000+3.
         */
        @Override
        public long getItemId(int position) {
            // A page's fragment is kept under the connected devices and its position.
            return Arrays.hashCode(mBLEAddresses) * 1000L + position;
        }

        @Override
        public int getItemPosition(Object object) {
            return mDevicesChanged ? POSITION_NONE : POSITION_UNCHANGED;
        }

        /**
         * Walks the devices and subtracts each one's page count until position fits. Example: [A
         * default, B SKU2] at position 9: 9 is not under 7, so it becomes 2; 2 is under 5, so the
         * page is B, offset 2. With no devices, position stays as given and macAddr stays null.
         */
        @Override
        public Fragment getItem(int position) {
            String macAddr = null;
            if(mBLEAddresses != null) {
                if (mBLEAddresses.length > 0) {
                    int len = mBLEAddresses.length;
                    for (int i = 0; i < len; i++) {
                        String addr = mBLEAddresses[i];
                        int count = 7;
                        if(mBLEAddressesSKU2 != null && mBLEAddressesSKU2.containsKey(addr)){
                            if(mBLEAddressesSKU2.get(addr))
                                count = 5;
                        }
                        if (position < count) {
                            macAddr = addr;
                            break;
                        }
                        position -= count;
                    }
                }
            }
            Fragment fragment = null;
            //Create fragment
            if(position == 0){
                fragment = new HomeFragmentLandscape();
            }else{
                fragment = new AirPlanChartFragmentLandscape();
            }
            //Add extras
            if(macAddr !=null) {
                Bundle extras = new Bundle();
                extras.putString("macAddress", macAddr);
                if(mBLEAddressesSKU2 != null && mBLEAddressesSKU2.containsKey(macAddr)
                        && mBLEAddressesSKU2.get(macAddr)) {
                    // SKU2 devices have chart types for offsets 1 to 4, and other devices for
                    // offsets 1 to 6.
                    if (position == 1)
                        extras.putInt("datatype", AirPlanChartFragment.TYPE_PM100);
                    else if (position == 2)
                        extras.putInt("datatype", SiteHistoryFragment.TYPE_VOC);
                    else if (position == 3)
                        extras.putInt("datatype", SiteHistoryFragment.TYPE_HUMIDITY);
                    else if (position == 4)
                        extras.putInt("datatype", SiteHistoryFragment.TYPE_TEMPARATURE);
                }else {
                    if (position == 1)
                        extras.putInt("datatype", AirPlanChartFragment.TYPE_PM25);
                    else if (position == 2)
                        extras.putInt("datatype", SiteHistoryFragment.TYPE_PM100);
                    else if (position == 3)
                        extras.putInt("datatype", SiteHistoryFragment.TYPE_CO2);
                    else if (position == 4)
                        extras.putInt("datatype", SiteHistoryFragment.TYPE_VOC);
                    else if (position == 5)
                        extras.putInt("datatype", SiteHistoryFragment.TYPE_HUMIDITY);
                    else if (position == 6)
                        extras.putInt("datatype", SiteHistoryFragment.TYPE_TEMPARATURE);
                }
                // Chart pages share the activity's image loader, which onDestroy clears.
                if(fragment instanceof AirPlanChartFragmentLandscape)
                    ((AirPlanChartFragmentLandscape)fragment).setImageLoader(mImageLoader);
                fragment.setArguments(extras);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        private View mCurrentViewPage;

        private Fragment mCurrentFragment;

        /**
         * The pager calls this for the page shown. The view and fragment are stored for
         * getCurrentView and getCurrentFragment.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            View view = null;
            if(object instanceof View){
                view = (View)object;
            }else if(object instanceof Fragment){
                view = ((Fragment)object).getView();
                mCurrentFragment = (Fragment)object;
            }
            // Just set current view items, then we can get current items at anywhere
            if(mCurrentViewPage != view){
                mCurrentViewPage = view;
                if(object instanceof HomeFragmentLandscape){
                    Log.i(TAG,"autoPlay:setPrimaryItem:HomeFragmentLandscape");

                    homeFragment = (HomeFragmentLandscape)object;
                    homeFragment.onFragmentResume();
                }
                else{
                    Log.i(TAG,"autoPlay:setPrimaryItem:");

                }

            }

            // The title follows the shown page's device on every call.
            if(tvTitle != null){
               tvTitle.setText(getCurrentDeviceName(position));
            }
        }
        /**
         * Uses the same position walk as getItem. The result is the device's stored "name", the
         * address when none is stored, or the app name when no device matches or the name is
         * empty.
         */
        private String getCurrentDeviceName(int position){
            String macAddr = null;
            if(mBLEAddresses != null) {
                if (mBLEAddresses.length > 0) {
                    int len = mBLEAddresses.length;
                    for (int i = 0; i < len; i++) {
                        String addr = mBLEAddresses[i];
                        int count = 7;
                        if(mBLEAddressesSKU2 != null && mBLEAddressesSKU2.containsKey(addr)){
                            if(mBLEAddressesSKU2.get(addr))
                                count = 5;
                        }
                        if (position < count) {
                            macAddr = addr;
                            break;
                        }
                        position -= count;
                    }
                }
            }
             if(macAddr == null)
                return getResources().getString(R.string.app_name);
             String deviceName  = macAddr;
            SharedPreferences namepref = getSharedPreferences("DEVICE_" + macAddr, Context.MODE_MULTI_PROCESS);
            String name = namepref.getString("name", macAddr);
            if(name != null && name.length() > 0)
                deviceName = name;
            else
                deviceName = getResources().getString(R.string.app_name);

            return deviceName;
        }

        /**
         * Part of AirPlanPagerAdapter; null until setPrimaryItem has run.
         */
        @Override
        public View getCurrentView(){
            return mCurrentViewPage;
        }


        public Fragment getCurrentFragment(){
            return mCurrentFragment;
        }

    }


    /**
     * Connection changes rebuild the pages. Stop removes the pending slide, and resume re-posts it
     * with the shorter delay.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("com.sytabex.planair.device.connection")){
                refreshAdapter();
            }else if(intent.getAction().equalsIgnoreCase("com.sytabex.planair.autoplay.stopautoplay")){
                mHandler.removeCallbacks(mSlideShow);
                Log.i(TAG,"autoPlay: LANDSCAPE_STOP_AUTO_PLAY");

            }else if(intent.getAction().equalsIgnoreCase("com.sytabex.planair.autoplay.resumeautoplay")){
                mHandler.removeCallbacks(mSlideShow);
                // After a resume request the next slide comes in 5 s, not the usual 10 s.
                mHandler.postDelayed(mSlideShow, SHORT_SLIDESHOW_PERIOD);
                Log.i(TAG,"autoPlay: LANDSCAPE_RESUME_AUTO_PLAY");

            }

        }


    };

}
