/*
 * Runs the scheduled background job. It reloads settings and locale first. When auto-retry is on,
 * it either runs the BLE background task and schedules the next run, or sends a
 * persistent-connection stop for the active car when background sending is not allowed. It then
 * refreshes the BLE notification. Every path ends by calling jobFinished with a reschedule
 * request.
 */
package com.obtera.ds.ble;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;
import com.obtera.ds.tytan.MainActivity;

import common.BackgroundTaskScheduler;

public class BLEJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.info("TytanGPS-BLE",
                "- - - - - - - - - - - - - - - - - - - -  BLEJobService onStartJob() - - - - - - - - - - - - - - - - - - - - ");
        try {
            Common.loadSettings(this.getApplicationContext());
            // This runs after loadSettings because it reads Common.language.
            Common.setLocale(this, Common.language);
            if (BleManager.autoRetryEnabled) {
                if (BleManager.canSendInBackground(this)) {
                    BleManager.runBackgroundTask(this);
                    BackgroundTaskScheduler.schedule(this);
                }
                else {
                    // This is reached only when background sending is refused, so the job does not
                    // schedule a follow-up itself.
                    BleManager.sendPersistConnStop(this, MainActivity.getActiveCarId());
                }
                BleManager.updateBLENotification(this.getApplicationContext());
            }
            // Requests a reschedule; the exception path requests it too, so the job never stays running.
            jobFinished(params, true);
        }
        catch (Exception ex) {
            Log.info("TytanGPS-BLE", " BLEJobService onStartJob() Exception: " + ex.toString());
            jobFinished(params, true);
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.info("TytanGPS-BLE", "--- BLEJobService onStopJob() ---");
        // Returning true asks the system to reschedule the job if it is stopped before finishing.
        return true;
    }
}
