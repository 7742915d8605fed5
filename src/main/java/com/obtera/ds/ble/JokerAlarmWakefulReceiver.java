/*
 * Same flow as JokerAlarmReceiver but without setting the locale. On Lollipop and later it reloads
 * settings and, if background sending is allowed, arms the next alarm before running the task. The
 * notification refresh runs on every API level.
 */
package com.obtera.ds.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class JokerAlarmWakefulReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.info("TytanGPS-BLE",
                "- - - - - - - - - - - - - - - - - - - - JokerAlarmWakefulReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Common.loadSettings(context);
            if (BleManager.canSendInBackground(context)) {
                BleManager.setAlarm(context, 5000, false, 101);
                BleManager.runBackgroundTask(context);
            }
        }

        // This runs even when the version branch above is skipped.
        BleManager.updateBLENotification(context);
    }
}
