/*
 * Starts SpeedometerService for every broadcast this receiver gets, without checking the intent's
 * action.
 */
package com.ralderex.internet.speed.meter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceStartBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SpeedometerService.class));
    }
}
