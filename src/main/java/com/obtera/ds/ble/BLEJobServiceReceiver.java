/*
 * Reacts to any broadcast it receives by asking BackgroundTaskScheduler to schedule the background
 * task. The intent's contents are never read.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtera.ds.tytan.Log;

import common.BackgroundTaskScheduler;

public class BLEJobServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.info("TytanGPS-BLE", "BLEJobServiceReceiver onReceive()");
        BackgroundTaskScheduler.schedule(context);
    }
}
