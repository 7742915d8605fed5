/*
 * Stops the siren and alarm through Common when the broadcast's action extra equals
 * notificationSwipe, ignoring case; a missing or other action does nothing, and exceptions are
 * only logged.
 */
package com.obtera.ds.tytan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getStringExtra("com.obtera.ds.tytan.action");
            if(action!=null && action.equalsIgnoreCase("notificationSwipe")) {
                Common.disableSireneAndStopAlarm(context);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            Log.d(MainActivity.logTag, "NotificationBroadcastReceiver Exception: " + e.toString());
        }
    }
}
