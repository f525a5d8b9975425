/*
 * Turns each alarm delivery into an app-wide broadcast with the action
 * com.sytabex.airmentor.service.wakeup, passing on none of the incoming extras.
 */
package com.sytabex.airmentor.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AirPlanAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent scheduleIntent = new Intent("com.sytabex.airmentor.service.wakeup");
        context.sendBroadcast (scheduleIntent);
    }
}
