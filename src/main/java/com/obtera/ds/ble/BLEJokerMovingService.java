/*
 * Foreground service that listens to the uncalibrated accelerometer and records shakes. While
 * jokerMovingActive is set, each shake plays a warning sound. On Android O and later,
 * startJokerMovingService both starts the service and binds to it, and the static
 * ServiceConnection stores the running object in instance. stopJokerMovingService uses that
 * instance to unregister the sensor and stop the service, then unbinds through the saved
 * appContext. onCreate and onStartCommand each post the ongoing notification and register the
 * listener. onDestroy clears the static references, removes the listener and cancels the
 * notification.
 */
package com.obtera.ds.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;
import com.obtera.ds.tytan.MainActivity;
import com.obtera.ds.tytan.R;

public class BLEJokerMovingService extends Service implements SensorEventListener {

    /**
     * This is the context that made the binding, kept so the unbind uses the same one. It is null
     * while no binding is held and after onDestroy.
     */
    static Context appContext;
    /**
     * Holds the running service as delivered through the binder. It is null before the connection
     * arrives and after a disconnect or onDestroy.
     */
    static BLEJokerMovingService instance;
    /**
     * Set to true in onCreate and false in onDestroy. In this class it is only read for logging.
     */
    static boolean serviceRunning = false;
    /**
     * Set by onBind and cleared by onUnbind; no code here reads it.
     */
    boolean bound = false;
    public static int jokerMovingAuthTimeoutSeconds = 600;

    /**
     * Binder returned from onBind. Its getService gives an in-process client the service object
     * itself.
     */
    public class LocalBinder extends Binder {
        BLEJokerMovingService getService() {
            return BLEJokerMovingService.this;
        }
    }

    // create a private IBinder object - this will be used later to access the service somehow...
    private final IBinder binder = new BLEJokerMovingService.LocalBinder();

    /**
     * A single static connection is used for both bindService and unbindService, because unbinding
     * requires the same connection object that was bound.
     */
    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.debug("TytanGPS-JM", "BLEJokerMovingService ServiceConnection onServiceConnected()");
            // This cast works only within the same process, where the IBinder is this class's
            // LocalBinder.
            BLEJokerMovingService.LocalBinder binder = (BLEJokerMovingService.LocalBinder) service;
            instance = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.debug("TytanGPS-JM", "BLEJokerMovingService ServiceConnection onServiceDisconnected()");
            instance = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.debug("TytanGPS-JM", "BLEJokerMovingService ServiceConnection onBindingDied()");
        }
    };

    /**
     * Fixed id shared by startForeground and cancel.
     */
    static int notificationId = 1733;
    /**
     * Squared magnitude from the previous sensor event. Because it is static, it carries over into
     * a new service instance.
     */
    static float lastAccel = 0;

    /**
     * Wall-clock time of the last accepted shake. It is public and static, so it can be read
     * without a service instance.
     */
    public static long lastShakeTime = 0;
    /**
     * Per-instance time used only for the 300 ms debounce. It starts at 0, so the first large jump
     * always passes the debounce.
     */
    long lastShakeMs = 0;
    /**
     * When false, shakes are still timestamped but no warning is played.
     */
    public static boolean jokerMovingActive = false;

    static long startTime = 0;
    /**
     * 100 * 1000 ms, that is 100 seconds.
     */
    static long timeoutMs = 100*1000;
    static long lastReset = 0;
    static long lastBind = 0;
    static long lastCreate = 0;

    /**
     * Static so it can run with any context, even after the service is gone. Failures are logged
     * rather than thrown.
     */
    public static void hideJokerMovingNotification(Context context) {
        Log.debug("TytanGPS-JM", "BLEJokerMovingService hideJokerMovingNotification()");
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.error("TytanGPS-JM", "BLEJokerMovingService hideJokerMovingNotification() Exception: "+ex.toString());
        }
    }

    /**
     * Works only on Android O and later; below that it does nothing. It creates the channel if it
     * is missing, builds an ongoing notification whose tap opens MainActivity, and promotes the
     * given service to foreground.
     */
    void showJokerMovingNotification(final Context context, BLEJokerMovingService service) {
        Log.debug("TytanGPS-JM", "BLEJokerMovingService showJokerMovingNotification()");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(context, MainActivity.class);
                PendingIntent pendingIntent;
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel is created only when absent, so later calls reuse the existing
                // channel and its settings.
                if (notificationManager.getNotificationChannel(BleManager.notificationChannelId) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(BleManager.notificationChannelId, "TytanGPS", NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setShowBadge(false);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Notification notification;
                notification = new Notification.Builder(context, BleManager.notificationChannelId)
                        .setContentTitle(getString(R.string.title_joker))
                        .setContentText(getString(R.string.title_joker_details))
                        .setTicker("TytanGPS Joker")
                        .setSmallIcon(R.drawable.anri_ds_gps_logo)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .build();
                // Promotes the service to foreground with a fixed id so
                // hideJokerMovingNotification can cancel the same notification.
                service.startForeground(notificationId, notification);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.error("TytanGPS-JM", "BLEJokerMovingService showJokerMovingNotification() Exception: " + ex.toString());
        }
    }

    /**
     * Starting the service first means it keeps running after the binding ends. bindService with
     * BIND_AUTO_CREATE then delivers the instance to the connection. Below Android O nothing
     * happens.
     */
    public static void startJokerMovingService(Context context) {
        Log.debug("TytanGPS-JM", "BLEJokerMovingService startJokerMovingService() isServiceRunning: "+serviceRunning);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startService(new Intent(context, BLEJokerMovingService.class));
                // start the service and bind to it
                Intent intent = new Intent(context, BLEJokerMovingService.class);
                // BIND_ABOVE_CLIENT ranks the service as more important than the calling app when
                // memory is short.
                context.bindService(intent, connection, Context.BIND_ABOVE_CLIENT|Context.BIND_AUTO_CREATE);
                // This is set only after bindService returns without throwing. A second call
                // overwrites it, so only the latest context is kept for the unbind.
                appContext = context;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Log.error("TytanGPS-JM", "BLEJokerMovingService startJokerMovingService() Exception:" + ex.toString());
            }
        }
    }

    /**
     * The sensor and service are stopped only if the connection has already delivered an instance;
     * otherwise only the unbind runs. Below Android O the whole body is skipped.
     */
    public static void stopJokerMovingService(Context context) {
        Log.debug("TytanGPS-JM", "BLEJokerMovingService stopJokerMovingService()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The field is copied into a local so the null check covers one read.
                BLEJokerMovingService service = instance;
                if (service != null) {
                    // unregister the sensor listener
                    service.sensorRemove(service,service);
                    instance.stopSelf();
                    // Passing true also removes the foreground notification.
                    instance.stopForeground(true);
                }
                else {
                    Log.debug("TytanGPS-JM", "BLEJokerMovingService stopJokerMovingService() mBLEJokerMovingService is null");
                }
                // the binding made at start ends here, so it no longer keeps the service alive
                if (appContext != null) {
                    appContext.unbindService(connection);
                    appContext = null;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Log.error("TytanGPS-JM", "BLEJokerMovingService stopJokerMovingService() Exception:" + ex.toString());
            }
        }
    }

    /**
     * Looks up the default uncalibrated accelerometer and returns null when there is none or the
     * lookup throws. The sensorManager argument is replaced by a fresh lookup from the context.
     */
    Sensor findSensor(Context context, SensorManager sensorManager)
    {
        Sensor sensor = null;
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return sensor;
    }

    /**
     * Registers the listener at normal delay. If no sensor exists it only logs, so the service
     * runs without shake detection.
     */
    void sensorInit(final Context context, final SensorEventListener listener) {
        Log.debug("TytanGPS-JM", "BLEJokerMovingService sensorInit()");
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = findSensor(context,sensorManager);
            if (sensor != null) {
                sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                Log.debug("TytanGPS-JM", "BLEJokerMovingService sensorInit() sensor not available...");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.error("TytanGPS-JM", "BLEJokerMovingService sensorInit() Exception: "+ex);
        }
    }

    /**
     * Unregistering with only the listener removes it from every sensor. This happens only when
     * the sensor lookup succeeds.
     */
    void sensorRemove(final Context context, final SensorEventListener listener) {
        Log.debug("TytanGPS-JM", "BLEJokerMovingService sensorRemove()");
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = findSensor(context, sensorManager);
            if (sensor != null) {
                sensorManager.unregisterListener(listener);
            } else {
                Log.debug("TytanGPS-JM", "BLEJokerMovingService sensorRemove() sensor not available...");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.error("TytanGPS-JM", "BLEJokerMovingService sensorRemove() Exception: "+ex);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * A shake is a jump in squared acceleration between consecutive events. Example: readings (0,
     * 0, 9.8) give about 96.0. A next reading of (3, 0, 9.8) gives about 105.0, a jump of 9, which
     * is under 20, so it is ignored. A next reading of (5, 0, 9.8) gives about 121.0, a jump of
     * 25, which counts if more than 300 ms have passed.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.values != null && event.values.length > 0) {
                float ampl = 0;
                // Only the first three values, the x, y and z readings, are squared and summed. No
                // square root is taken, so the threshold of 20 is in squared units.
                for (int i = 0; i < 3; i++) {
                    ampl += (event.values[i] * event.values[i]);
                }
                float dAmpl = Math.abs(ampl - lastAccel);
                if (dAmpl > 20) {
                    // Debounce: a large jump within 300 ms of the last accepted shake is ignored.
                    if (System.currentTimeMillis() - lastShakeMs > 300) {
                        Log.debug("TytanGPS-JM", "BLEJokerMovingService dAmpl: " + dAmpl);
                        lastShakeTime = System.currentTimeMillis();
                        lastShakeMs = System.currentTimeMillis();
                        if (jokerMovingActive) {
                            Common.playWarning(this);
                        }
                    }
                }
                // This is updated on every event, shake or not, so each comparison is with the
                // immediately previous reading rather than a baseline.
                lastAccel = ampl;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.error("TytanGPS-JM", "BLEJokerMovingService onSensorChanged() Exception: "+ex.toString());
        }
    }

    /**
     * Every bind gets the same binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.info("TytanGPS-JM", "BLEJokerMovingService onBind()");
        bound = true;
        return this.binder;
    }

    /**
     * Repeats the notification and sensor setup on each start request, including the first start,
     * right after onCreate did the same. START_STICKY asks the system to recreate the service if
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.info("TytanGPS-JM", "BLEJokerMovingService onStartCommand()");
        showJokerMovingNotification(this,this);
        sensorInit(this,this);
        return Service.START_STICKY;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.info("TytanGPS-JM", "BluetoothLeService onRebind()");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.info("TytanGPS-JM", "BLEJokerMovingService onUnbind()");
        bound = false;
        // The default result is false, so later binds go through onBind again rather than
        // onRebind.
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.info("TytanGPS-JM", "BLEJokerMovingService onCreate()");
        serviceRunning = true;
        showJokerMovingNotification(this,this);
        sensorInit(this,this);
        Common.initSoundManager(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.info("TytanGPS-JM", "BLEJokerMovingService onDestroy()");
        serviceRunning = false;
        appContext = null;
        instance = null;
        sensorRemove(this,this);
        hideJokerMovingNotification(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.info("TytanGPS-JM", "BLEJokerMovingService onTaskRemoved()");
    }
}
