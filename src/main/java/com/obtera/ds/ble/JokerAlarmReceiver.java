/*
 * Handles an alarm broadcast. On Lollipop and later it reloads settings and locale. When
 * background sending is allowed, it arms the next alarm and then runs the background task. The BLE
 * notification is refreshed on every API level.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;

public class JokerAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.info("TytanGPS-BLE",
                "- - - - - - - - - - - - - - - - - - - - JokerAlarmReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Common.loadSettings(context);
            Common.setLocale(context, Common.language);
            if (BleManager.canSendInBackground(context)) {
                // The next alarm is armed before the task runs, so the chain continues even if the
                // task throws.
                BleManager.setAlarm(context, 5000, false, 101);
                BleManager.runBackgroundTask(context);
            }
        }

        BleManager.updateBLENotification(context);
    }
}
