/*
 * Asks JobScheduler to run BLEJobService once, at least DELAY_MS after the call. Any exception
 * from the lookup or the scheduling is printed and dropped, so callers never see a failure.
 */
package common;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.obtera.ds.ble.BLEJobService;

/**
 * Schedules BLEJobService, which runs the BLE background task and schedules itself again.
 */
public class BackgroundTaskScheduler {
    /**
     * Fixed ID, so scheduling again replaces a job still pending under it.
     */
    public static final int JOB_ID = 12332;
    static final long DELAY_MS = 5000;

    public static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, BLEJobService.class))
                    .setMinimumLatency(DELAY_MS)
                    .build();
            scheduler.schedule(job);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
