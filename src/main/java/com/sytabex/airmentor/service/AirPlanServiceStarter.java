/*
 * Keeps AirPlanService in the state an incoming broadcast asks for, then may open OOBEActivity.
 * The boolean extras stopService and restartService, together with whether the service is already
 * running, decide whether it is stopped, restarted or started. A positive delaySecondes defers the
 * whole check first. After that, the AutoPlay flag in the GLOBAL shared preferences decides
 * whether the activity is launched.
 */
package com.sytabex.airmentor.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sytabex.airmentor.OOBEActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirPlanServiceStarter extends BroadcastReceiver {
    private static final String TAG = "AirPlanService";
    private static final Logger LOG = LoggerFactory.getLogger(AirPlanService.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.debug("AirPlanServiceStarter:onReceive--" + intent.getAction());
        Log.d(TAG, "AirPlanServiceStarter:onReceive--" + intent.getAction());
        // "delaySecondes" puts the check off that many seconds, on the main looper, without
        // blocking it. A missing extra, zero or a negative value means no wait.
        if(intent.hasExtra("delaySecondes")){
            int delaySecondes = intent.getIntExtra("delaySecondes", 0);
            if(delaySecondes > 0){
                LOG.debug("AirPlanServiceStarter:delay--" + String.valueOf(delaySecondes));
                final Context appContext = context.getApplicationContext();
                // The copy keeps every other extra but drops delaySecondes, so the deferred call
                // runs the check instead of waiting again. The application context is kept because
                // the deferred call runs after this onReceive has returned.
                final Intent later = new Intent(intent);
                later.removeExtra("delaySecondes");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onReceive(appContext, later);
                    }
                }, delaySecondes * 1000L);
                return;
            }
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isServiceExisted = false;
        // Integer.MAX_VALUE asks for every running service, and the match is on the class name
        // alone.
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AirPlanService.class.getName().equals(service.service.getClassName())) {
                //Status: Service Existed
                isServiceExisted = true;
                break;
            }
        }

        if(isServiceExisted){
            LOG.debug("Service Existed");
            Log.d(TAG, "Service Existed");
        }

        if(isServiceExisted){
            if(intent.hasExtra("stopService") && intent.getBooleanExtra("stopService", false)){
                LOG.debug("AirPlanServiceStarter:stopService");
                Log.d(TAG, "AirPlanServiceStarter:stopService");
                Intent serviceStart = new Intent(context, AirPlanService.class);
                context.stopService(serviceStart);
            }

            // When both flags are set, the service is stopped twice here. It is then started again
            // below, because clearing isServiceExisted lets the start branch run.
            if(intent.hasExtra("restartService") && intent.getBooleanExtra("restartService", false)){
                LOG.debug("AirPlanServiceStarter: restartService");
                Log.d(TAG, "AirPlanServiceStarter: restartService");
                Intent serviceStart = new Intent(context, AirPlanService.class);
                context.stopService(serviceStart);

                isServiceExisted = false;
            }
        }

        // Worked cases: if the service is not running and there are no extras, it starts. If it is
        // not running and only stopService is true, nothing happens. If restartService is true,
        // the service was stopped above if running and starts here.
        if(!isServiceExisted && (intent.getBooleanExtra("restartService", false) || !intent.getBooleanExtra("stopService", false))){
            //Status: No Service
            LOG.debug("AirPlanServiceStarter: startService");
            Log.d(TAG, "AirPlanServiceStarter: startService");
            Intent serviceStart = new Intent(context, AirPlanService.class);
            context.startService(serviceStart);
        }

        // MODE_MULTI_PROCESS makes the preferences reload, so a value written by another process
        // is seen. The launch below happens whatever was done to the service.
        SharedPreferences prefs = context.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        boolean autoPlay = prefs.getBoolean("AutoPlay", false);
        if(autoPlay){
            try{
                Intent activityStart = new Intent(context, OOBEActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's context. NO_HISTORY
                // keeps the activity off the back stack once left, and SINGLE_TOP reuses it if it
                // is already on top. A launch failure is only logged.
                activityStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(activityStart);
            }catch (Exception ex){
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
            }
        }
    }
}
