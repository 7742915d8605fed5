/*
 * Intent service whose worker-thread job is a single BLE background task, run only when auto-retry
 * is enabled. Creation and destruction are only logged.
 */
package com.obtera.ds.ble;

import android.app.IntentService;
import android.content.Intent;

import com.obtera.ds.tytan.Log;

public class JokerAlarmService extends IntentService {

    public JokerAlarmService() {
        // The name given here labels the service's worker thread.
        super("JokerAlarmService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.info("TytanGPS-BLE","JokerAlarmService onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.info("TytanGPS-BLE","JokerAlarmService onDestroy()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.info("TytanGPS-BLE","JokerAlarmService onHandleIntent()");
        // If auto-retry is off, the intent is handled without doing any work.
        if (BleManager.autoRetryEnabled) {
            BleManager.runBackgroundTask(this);
        }
    }
}
