/*
 * Shows a radar screen that points a needle at a saved target position and reports the distance to
 * it, using GPS fixes and the orientation sensor. A target is either the phone's own current fix
 * (type 101) or a car position pushed in through the static car fields (type 100), and both are
 * kept in shared preferences. onActivityCreated wires the views and schedules initRadar, which
 * registers the static location and sensor listeners, loads settings and runs any pending action.
 * onLocationChanged updates the fix and distance, onSensorChanged redraws the compass and needle,
 * and a static timer started in onResume blinks the GPS icon and paces the beeps. onPause stops
 * the timer work through the static paused flag, and onDestroy cancels the timer and unregisters
 * both listeners.
 */
package com.obtera.ds.tytan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class RadarFragment extends Fragment implements SensorEventListener, LocationListener {

    TextView carNavText;
    TextView radarSetText;
    ImageView beepIcon;
    TextView statusText;
    TextView distanceText;
    ImageView carIcon;
    ImageView gpsIcon;
    ImageView compassView;

    /**
     * Static so that code outside this fragment can set the car fix before applyCarPosition copies
     * it into the saved target.
     */
    public static float carLongitude = 0;
    public static float carLatitude = 0;
    public static String carName = "";

    /**
     * The saved target, loaded from preferences. A zero latitude or longitude means no target (see
     * hasSavedPosition).
     */
    float targetLongitude = 0;
    float targetLatitude = 0;
    String carPositionName = "";

    /**
     * 100 means the target came from the car, 101 means it is a stored phone fix, and -1 means
     * none is saved. It is static, so the last value survives a new fragment instance until
     * loadSettings runs again.
     */
    static int savedPositionType = -1;


    /**
     * Last GPS fix and the metre distance from it to the target. onLocationChanged sets them, and
     * openRadarSettings and handlePendingAction copy them to and from RadarFragmentSet.
     */
    double altitude = 0;
    double longitude = 0;
    double latitude = 0;
    double distance = 0;

    /**
     * Number of fixes received since initRadar. Zero means no fix yet, and the timer also resets
     * it to zero while GPS is off. lastGpsReadCount lets the timer spot a new fix between ticks.
     */
    int gpsReadCount = 0;
    int lastGpsReadCount = 0;

    /**
     * The last eight negated azimuth readings, as Float, averaged into averageHeading.
     */
    Vector headingHistory = new Vector();

    Vector latHistory = new Vector();
    float avgLat = 0;
    Canvas tempCanvas = null;


    /**
     * Compass and needle images scaled once to the view size on the first sensor event, and the
     * offscreen bitmap and canvas they are composed onto.
     */
    Bitmap compassBitmap = null;
    Bitmap needleBitmap = null;


    Bitmap drawBitmap = null;
    Canvas drawCanvas = null;

    float centerX = 0;

    /**
     * updateCounter counts timer ticks that reach beep, and updateInterval is how many ticks pass
     * between beeps. It is always clamped to the range 2 to 35 before use.
     */
    int updateCounter = 0;
    int updateInterval = 0;

    Handler handler = new Handler();



    /**
     * Action to run after initRadar: 1 restores the RadarFragmentSet fix and saves it, 2 asks for
     * the car position, 3 offers calibration. It is reset to -1 afterwards, and while it is set
     * initRadar skips its GPS-disabled dialog.
     */
    static int pendingAction = -1;

    /**
     * Static, so listeners and the timer belong to the class rather than one instance. initRadar
     * and onDestroy unregister them before they are dropped, so a recreated fragment does not
     * leave a second registration behind.
     */
    static LocationManager locationManager;
    static SensorManager sensorManager;
    static Timer timer;
    public static boolean gpsRequested = false;
    static boolean paused = false;
    static boolean beepEnabled = true;


    /**
     * Returns true only when both system services exist, at least one orientation sensor is listed
     * and the device reports the GPS feature.
     */
    public static boolean isRadarSupported(Activity activity) {
        SensorManager sensorService = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        LocationManager locationService = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationService == null || sensorService == null) {
            return false;
        }
        boolean hasSystemFeature = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        if (sensorService.getSensorList(Sensor.TYPE_ORIENTATION).size() <= 0 || !hasSystemFeature) {
            return false;
        }
        return true;
    }




    /**
     * Timer task that drives the GPS icon blink, the close-range distance blink and the beep.
     * tickCount and blinkOn persist across runs of the same task instance.
     */
    class RadarUpdateTask extends TimerTask {
        int tickCount = 0;
        boolean blinkOn = true;
        /**
         * Runs every 100 ms and switches to the UI thread before touching views. It does nothing
         * while MainActivity.instance is null or the screen is paused.
         */
        public void run() {
            if (MainActivity.instance != null && !paused) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        // GPS state is read on every tick, so turning GPS off is noticed within
                        // 100 ms even without a provider callback.
                        boolean gpsEnabled = false;
                        if (locationManager != null) {
                            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        }
                        // blinkOn flips every fifth tick. At 100 ms per tick that is once per 500
                        // ms, so one full on-off cycle takes one second.
                        tickCount++;
                        if (tickCount % 5 == 0) {
                            blinkOn = !blinkOn;
                            tickCount = 0;
                        }
                        // Without a fix the GPS icon blinks. Once fixes arrive it stays on, and
                        // the status is refreshed only on ticks where the read count changed.
                        if (gpsReadCount == 0) {
                            if (blinkOn) {
                                gpsIcon.setImageResource(R.drawable.radar_gps_on);
                            } else {
                                gpsIcon.setImageResource(R.drawable.radar_gps_off);
                            }
                        } else {
                            if (lastGpsReadCount != gpsReadCount) {
                                gpsIcon.setImageResource(R.drawable.radar_gps_on);
                                updateStatus();
                            }
                            // Under 20 m the distance text alternates between a fixed "<20m" (or
                            // its feet value, about 66ft) and blanks. This overwrites what
                            // updateStatus wrote, because the timer runs after each fix update.
                            if (distance < 20) {
                                if (blinkOn) {
                                    if (useMetric)
                                        distanceText.setText("<" + String.format("%.0f", 20f) + "m");
                                    else
                                        distanceText.setText("<" + String.format("%.0f", metresToFeet(20f)) + "ft");
                                } else {
                                    distanceText.setText("          ");
                                }
                            }
                            // Beeping happens only once a fix exists. Every tick calls beep, and
                            // beep decides from its counter whether this tick sounds.
                            beep( MainActivity.instance );
                        }
                        lastGpsReadCount = gpsReadCount;

                        // With GPS off the icon is hidden and the read count is zeroed, so
                        // canTrack turns false and the needle falls back to sweeping.
                        if (!gpsEnabled) {
                            gpsIcon.setVisibility(View.INVISIBLE);
                            gpsReadCount = 0;
                        } else {
                            gpsIcon.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }


    public RadarFragment() {
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }


    double degToRad(double degrees) { return Math.PI / 180 * degrees;    }

    // Haversine distance: kilometres when isMetric, otherwise miles
    double calcDistance(double pos1_lat, double pos1_lon, double pos2_lat, double pos2_lon, boolean isMetric) {
        // Haversine term a = sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2). The result is
        // 2·atan2(√a, √(1−a)) times the Earth radius chosen by isMetric. Example: one degree of
        // latitude apart gives about 0.01745 × 6371 ≈ 111.2 km.
        double a = Math.sin(degToRad(pos2_lat-pos1_lat)/2) * Math.sin(degToRad(pos2_lat-pos1_lat)/2) + Math.cos(degToRad(pos1_lat)) * Math.cos(degToRad(pos2_lat)) * Math.sin(degToRad(pos2_lon-pos1_lon)/2) * Math.sin(degToRad(pos2_lon-pos1_lon)/2);
        return 2 * Math.atan2(Math.sqrt(a),  Math.sqrt(1-a)) * (  isMetric ? 6371.0  : 3960.0 );
    }



    /**
     * Returns an empty string when the fragment is detached, when MainActivity.instance is null,
     * or when the lookup throws, so callers can use the result without a null check.
     */
    String getResString( int resId ) {
        if ( isDetached() == true ) return "" ;
        String currentStr = "";
        try {
            if ( MainActivity.instance != null ) currentStr = MainActivity.instance.getResources().getString(resId);
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        return currentStr;
    }



    /**
     * Order matters: old static listeners are dropped first, location updates are requested, and
     * the read count is reset. Only then are settings loaded, because updateStatus and
     * handlePendingAction depend on the target they set. Any exception, including a missing
     * location permission, is printed and leaves the rest of the setup undone.
     */
    void initRadar() {
        Log.d(MainActivity.logTag, "initRadar()");

        try {

            if ( sensorManager != null ) {
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }

            if ( locationManager != null ) {
                locationManager.removeUpdates(this);
                locationManager = null;
            }

            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if ( gpsEnabled == false ) {
                if ( pendingAction < 0 ) showGpsDisabledDialog();
            }
            // Asks for GPS fixes at most every 5000 ms and only after at least 0.5 m of movement.
            // The request is made even when GPS is off, so fixes start arriving once it is turned
            // on.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0.5f, this);



            gpsReadCount = 0;

            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            // SENSOR_DELAY_UI paces onSensorChanged, and therefore the compass redraw and needle
            // animation rate.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);

            // Short sleeps on the calling thread between registration, settings load and status
            // update.
            Thread.sleep(20);

            loadSettings();

            Thread.sleep(20);

            updateStatus();



            updateBeepIcon();

            handlePendingAction();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    void handlePendingAction() {
        switch (pendingAction) {
            case 1:
                // Restores the fix that openRadarSettings stored in RadarFragmentSet.
                altitude = RadarFragmentSet.altitude;
                latitude = RadarFragmentSet.latitude;
                longitude = RadarFragmentSet.longitude;
                gpsReadCount = RadarFragmentSet.gpsReadCount;
                // saveCurrentPosition runs its checks (GPS on, fix present, overwrite prompt)
                // against the restored values.
                saveCurrentPosition();
                break;
            case 2:
                showSaveCarPositionDialog();
                break;
            case 3:
                showCalibrateDialog();
                break;
        }
        pendingAction = -1;
    }

    /**
     * Stores the negated current average heading, so that onSensorChanged's rotateBy becomes zero
     * at this heading. Example: averageHeading −30 gives a calibrate value of 30, and −30 + 30 =
     * 0.
     */
    void calibrate() {
        Common.radarCalibrateValue = -averageHeading;
        Common.saveSettings( getActivity() );
        Log.d(MainActivity.logTag, "radarCalibrateValue:" + Common.radarCalibrateValue);
        Toast.makeText( getActivity(), R.string.radar_calibrated_toast, Toast.LENGTH_SHORT).show();
    }
    void clearCalibration() {
        Common.radarCalibrateValue = 0;
        Common.saveSettings(getActivity());
    }

    /**
     * The needle aims at the target only when at least one fix exists and a target is saved.
     * Otherwise onSensorChanged sweeps it.
     */
    boolean canTrack() {
        if ( gpsReadCount <= 0 ) return false;
        return hasSavedPosition();
    }

    boolean hasSavedPosition()
    {
        // A coordinate of exactly 0 in either axis counts as no saved position, so a target on the
        // equator or the prime meridian is treated as unset.
        if ( targetLatitude == 0 || targetLongitude == 0 ) return false;
        return true;
    }

    /**
     * 1 m = 3.2808 ft and 1 mile = 1609.344 m. For example, 804.672 m converts to 0.5 miles and
     * about 2640 ft.
     */
    float metresToFeet(float dist_metres) {
        return dist_metres * 3.2808f;
    }
    float metresToMiles(float dist_metres) {
        return dist_metres / 1609.344f;
    }

    /**
     * Reads the target, its name, its type and the beep flag, with defaults of 0, empty, -1 and
     * true. Any exception leaves the previous field values in place.
     */
    void loadSettings() {
        try {
            SharedPreferences sp = MainActivity.instance.getSharedPreferences(Config.prefsName, Context.MODE_PRIVATE);
            targetLatitude = sp.getFloat("key_saved_position_latitude", 0);
            targetLongitude = sp.getFloat("key_saved_position_longitude", 0);
            carPositionName = sp.getString("key_saved_car_position_name", "");
            savedPositionType = sp.getInt( "key_saved_position_type", -1 );
            beepEnabled = sp.getBoolean("key_radar_beep", true );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turning beeping off also stops a sound already playing. The new state is shown and then
     * saved.
     */
    void toggleBeep() {
        beepEnabled = ! beepEnabled;
        if ( beepEnabled == false ) Common.stopSound();
        updateBeepIcon();
        saveBeepSetting();
    }

    /**
     * The positive button stores the current heading as the new zero, the neutral button resets
     * the offset to 0, and the negative button only closes the dialog.
     */
    void showCalibrateDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );
        alert.setTitle(R.string.radar_calibrate_title);
        alert.setMessage(R.string.radar_calibrate_message);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setPositiveButton(R.string.radar_calibrate_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                calibrate();
            }
        });
        alert.setNegativeButton(android.R.string.no, null );
        alert.setNeutralButton(R.string.radar_calibrate_clear_button, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                clearCalibration();
            }
        });
        dialog = alert.show();
    }

    /**
     * The request is offered only while the device is connected. Otherwise a toast is shown and no
     * dialog appears. The message has the *car_name* placeholder replaced by the current car name.
     */
    void showSaveCarPositionDialog() {

        try {
            if (MainActivity.instance.isDeviceConnected() == false ) {
                Toast.makeText(MainActivity.instance, R.string.radar_device_not_connected_toast, Toast.LENGTH_SHORT).show();
                return;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );
            alert.setTitle(R.string.radar_request_car_position_title);
            alert.setMessage(getResString(R.string.radar_request_car_position_message).replace("*car_name*", MainActivity.getCarName() ) );
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestCarPosition();
                }
            });
            alert.setNegativeButton(android.R.string.no, null );
            dialog = alert.show();
        }
        catch( Exception ex)
        {
            ex.printStackTrace();
        }
    }

    final boolean unusedFlag = true;

    /**
     * Hands the current fix to RadarFragmentSet through its static fields, so handlePendingAction
     * can restore it when this screen returns with action 1.
     */
    void openRadarSettings() {
        RadarFragmentSet.altitude = altitude;
        RadarFragmentSet.latitude = latitude;
        RadarFragmentSet.longitude = longitude;
        RadarFragmentSet.gpsReadCount = gpsReadCount;
        Navigator.showRadarFragmentSet( MainActivity.instance );
    }

    /**
     * Each guard shows its own dialog and stops. An existing target is replaced only after the
     * user confirms, and with no target the fix is stored at once.
     */
    void saveCurrentPosition() {

        if ( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false ) {
            showGpsDisabledDialog();
            return;
        }
        if (gpsReadCount == 0) {
            showGpsNotReadyDialog();
            return;
        }
        if ( hasSavedPosition() ) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.radar_overwrite_position_title);
            alert.setMessage(R.string.radar_overwrite_position_message);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    storeCurrentPosition();
                }
            });
            alert.setNegativeButton(android.R.string.no, null);
            dialog = alert.show();
        } else {
            storeCurrentPosition();
        }
    }

    /**
     * Fills MapsFragment's static fields before showing fragment 3. With no target, the
     * coordinates are set to 0 and the map opens only after the user acknowledges the dialog. With
     * a target, the title is "my position" for type 101 and the saved car name otherwise.
     */
    void showOnMap() {

        if ( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false ) {
            showGpsDisabledDialog();
            return;
        }
        if (gpsReadCount == 0) {
            showGpsNotReadyDialog();
            return;
        }
        if ( hasSavedPosition() == false ) {

            MapsFragment.latitude = 0;
            MapsFragment.longitude = 0;
            MapsFragment.titleText = getResString( R.string.radar_my_position_title );
            MapsFragment.subtitleText = Common.getCurrentDateTime();

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.radar_no_saved_position_title);
            alert.setMessage(R.string.radar_no_saved_position_message);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if ( MainActivity.instance != null )
                        MainActivity.instance.showFragment( true, 3 );
                }
            });
            dialog = alert.show();
        } else {

            MapsFragment.latitude = targetLatitude;
            MapsFragment.longitude = targetLongitude;
            MapsFragment.titleText = savedPositionType == 101 ? getResString( R.string.radar_my_position_title ) : carPositionName;
            MapsFragment.subtitleText = Common.getCurrentDateTime();

            if ( MainActivity.instance != null )
                MainActivity.instance.showFragment( true, 3 );
        }

    }


    /**
     * Taps within 1000 ms of the last accepted one are ignored, so a double tap sends only one
     * request.
     */
    long lastClickTime = 0;
    void requestCarPosition() {
        long currentClickTime = System.currentTimeMillis();
        if (currentClickTime - lastClickTime < 1000L) return;
        lastClickTime = currentClickTime;
        try {
            // Set before the request, so updateStatus shows the requesting text until
            // applyCarPosition clears it.
            gpsRequested = true;
            MainActivity.instance.onClick_GPS( null );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the current fix as a type 101 target. Each key is committed in its own edit, and the
     * float cast keeps only about seven significant digits of each coordinate. The saved car name
     * is left unchanged.
     */
    void storeCurrentPosition() {
        try {
            SharedPreferences sp = MainActivity.instance.getSharedPreferences(Config.prefsName, Context.MODE_PRIVATE);
            targetLatitude = (float)latitude;
            targetLongitude = (float)longitude;
            savedPositionType = 101;
            sp.edit().putFloat("key_saved_position_latitude", targetLatitude).commit();
            sp.edit().putFloat("key_saved_position_longitude", targetLongitude).commit();
            sp.edit().putInt("key_saved_position_type", savedPositionType).commit();
            Thread.sleep(20);
            updateStatus();

            Toast.makeText(getActivity(), R.string.radar_position_saved_toast, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void saveBeepSetting() {
        try {
            SharedPreferences sp = MainActivity.instance.getSharedPreferences(Config.prefsName, Context.MODE_PRIVATE);
            sp.edit().putBoolean("key_radar_beep", beepEnabled ).commit();
            Thread.sleep(20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the car position received by SMS: the request is answered and the static car fields
     * become the saved target.
     */
    void applyCarPosition() {
        gpsRequested = false;
        storeCarPosition();
    }

    /**
     * Like storeCurrentPosition, but copies the static car fields, also saves the name, and marks
     * the target as type 100.
     */
    void storeCarPosition() {
        try {
            SharedPreferences sp = MainActivity.instance.getSharedPreferences(Config.prefsName, Context.MODE_PRIVATE);
            targetLatitude = carLatitude;
            targetLongitude = carLongitude;
            carPositionName = carName;
            savedPositionType = 100;
            sp.edit().putFloat("key_saved_position_latitude", targetLatitude).commit();
            sp.edit().putFloat("key_saved_position_longitude", targetLongitude).commit();
            sp.edit().putString("key_saved_car_position_name", carPositionName).commit();
            sp.edit().putInt("key_saved_position_type", savedPositionType).commit();
            Thread.sleep(20);
            updateStatus();

            Toast.makeText(getActivity(), R.string.radar_position_saved_toast, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Looks the views up through the activity rather than the fragment's own view, and attaches
     * the tap handlers. initRadar is posted 100 ms later on the main thread, and the location
     * permission request is started right away.
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        Log.d(MainActivity.logTag, "RadarFragment onActivityCreated()  ThreadID:" + Thread.currentThread().getId());

        super.onActivityCreated( savedInstanceState );

        try {
            carNavText = (TextView) getActivity().findViewById(R.id.systemUpdate);
            radarSetText = (TextView) getActivity().findViewById(R.id.radarSetButton);

            carIcon = (ImageView) getActivity().findViewById(R.id.carImage);
            statusText = (TextView) getActivity().findViewById(R.id.radarStatus);
            statusText.setSelected( true );
            distanceText = (TextView) getActivity().findViewById(R.id.radarDistance);
            distanceText.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the distance switches between metric and imperial units. The choice
                    // is not saved, so a new fragment instance starts with metric.
                    useMetric = ! useMetric;
                    updateStatus();
                }
            });
            gpsIcon = (ImageView) getActivity().findViewById(R.id.gpsSignal);
            compassView = (ImageView) getActivity().findViewById(R.id.compassImage);

            beepIcon = (ImageView) getActivity().findViewById(R.id.radarBeep);
            beepIcon.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleBeep();
                }
            });

            radarSetText.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openRadarSettings();
                }
            });

            carNavText.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOnMap();
                }
            });

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    initRadar();
                }
            }, 100);

            MainActivity ma = MainActivity.instance;
            if ( ma != null )
                ma.requestPermission( android.Manifest.permission.ACCESS_FINE_LOCATION, 1209, false, "" );

        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

    }

    /**
     * Both GPS dialogs are stored in the dialog field so onPause can dismiss them. They close only
     * through their OK button, because taps outside do not cancel them.
     */
    void showGpsNotReadyDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );
        alert.setTitle(R.string.radar_gps_not_ready_title);
        alert.setMessage(R.string.radar_gps_not_ready_message);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        dialog = alert
                .setNegativeButton(android.R.string.ok, null)
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }

    void showGpsDisabledDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );
        alert.setTitle(R.string.radar_gps_disabled_title);
        alert.setMessage(R.string.radar_gps_disabled_message);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        dialog = alert
                .setNegativeButton(android.R.string.ok, null)
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }


    /**
     * updateInterval is recomputed from the current distance on every call. A beep plays when the
     * tick count is a multiple of it. Example: interval 5 at 100 ms per tick gives one beep every
     * 500 ms.
     */
    void beep( Context context ) {

        if ( beepEnabled == false ) return;

        updateBeepInterval();

        updateCounter++;

        if ( updateCounter % updateInterval == 0 ) {

            Common.playBeep( context );
        }


    }

    void updateBeepIcon() {
        if ( beepIcon != null ) {
            if (beepEnabled ) {
                beepIcon.setImageResource(R.drawable.radar_beep_on);
            } else {
                beepIcon.setImageResource(R.drawable.radar_beep_off);
            }
        }
    }

    boolean useMetric = true;

    /**
     * Shows the target icon by type, then the first status that applies, in this order:
     * requesting, GPS disabled, no target, waiting for fix. Each of these sets the distance to
     * "?". Only when none applies is the distance recomputed from the fix and shown, and the
     * status cleared.
     */
    void updateStatus() {
        switch (savedPositionType)
        {
            case 100:
                carIcon.setVisibility(View.VISIBLE);
                carIcon.setImageResource(R.drawable.radar_target_car );
                break;
            case 101:
                carIcon.setVisibility(View.VISIBLE);
                carIcon.setImageResource(R.drawable.radar_target_phone );
                break;
            default:
                carIcon.setVisibility(View.INVISIBLE);
                break;
        }

        String unknownText = "?";
        if ( gpsRequested == true ) {
            statusText.setText(getResString(R.string.radar_status_requesting));
            distanceText.setText(unknownText);
            return;
        }
        if ( locationManager == null || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
            statusText.setText(getResString(R.string.radar_status_gps_disabled));
            distanceText.setText(unknownText);
            return;
        } else {
            if (hasSavedPosition() == false ) {
                statusText.setText(getResString(R.string.radar_status_no_saved_position));
                distanceText.setText(unknownText);
                return;
            }
            if (gpsReadCount == 0) {
                statusText.setText(getResString(R.string.radar_status_waiting_fix));
                distanceText.setText(unknownText);
                return;
            }
            // calcDistance returns kilometres here, so multiplying by 1000 gives metres, the unit
            // every threshold in this class uses.
            distance = calcDistance( latitude, longitude, targetLatitude, targetLongitude, true) * 1000.0;

            if (useMetric)
            {
                distanceText.setText(String.format("%.0f", distance) + "m");
            } else {
                // In imperial mode, anything under one mile is shown in feet. Example: 1200 m is
                // about 0.75 miles, so it shows as 3937ft, while 3218.688 m shows as 2.0 mil.
                double dist = metresToMiles( (float) distance );
                if (dist < 1) {
                    distanceText.setText(String.format("%.0f", metresToFeet((float) distance)) + "ft");
                } else {
                    distanceText.setText(String.format("%.1f", metresToMiles((float) distance)) + "mil." );
                }
            }
            statusText.setText("");
        }
    }

    /**
     * Returns null if inflation throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = null;

        try {
            ret = inflater.inflate(R.layout.fragment_radar, container, false);
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        return ret;
    }


    // The closer to the saved position, the shorter the interval between beeps
    void updateBeepInterval() {

        // 200 m or less gives distance/20, so 100 m gives 5 ticks. From 200 to 1000 m the interval
        // rises linearly from 15 to 25, so 600 m gives 20. Beyond 1000 m, or with no target, the
        // interval is 35. Values below 2, such as 10 m giving 0, are raised to 2.
        if (hasSavedPosition() == true) {

            if ( distance <= 200 ) {

                updateInterval = (int)( distance / 20.0 );

            }
            else
            {
                if ( distance <= 1000 ) {

                    updateInterval = (int)( (distance - 200.0) * 10.0 / 800.0 + 15.0 );

                } else {

                    updateInterval = 35;
                }
            }
        } else {
            updateInterval = 35;
        }

        if (updateInterval < 2) updateInterval = 2;

        if (updateInterval > 35) updateInterval = 35;
    }



    @Override
    public void onSensorChanged(SensorEvent event) {
        try {

            int sensorType = event.sensor.getType();
            // Readings are copied out of the event, since the framework may reuse its values
            // array.
            float[] values = new float[event.values.length];

            // Events that arrive after initRadar or onDestroy has cleared the manager are ignored.
            if ( sensorManager == null ) return;


            if (sensorType == Sensor.TYPE_ORIENTATION)
            {
                for(int i =0; i < event.values.length; i++)
                {
                    values[i] = event.values[i];
                }




                // For TYPE_ORIENTATION, values[0] is the azimuth in degrees. After range folding
                // it is negated, so a rotation by it turns the compass against the phone's
                // heading.
                float azimuth = values[0];

                if ( azimuth < 0f ) azimuth = azimuth + 360f;
                if ( azimuth > 360f ) azimuth = azimuth - 360f;

                azimuth =  - azimuth;


                // Keeps at most eight readings, oldest removed first.
                headingHistory.add( azimuth );
                if ( headingHistory.size() > 8 ) headingHistory.remove( 0 );


                // a jump across the 0/360 boundary resets the history to the newest value
                if ( headingHistory.size() > 1 ) {
                    float previousHeading = (float)headingHistory.get( headingHistory.size() - 2);
                    float latestHeading = (float)headingHistory.get( headingHistory.size() - 1);
                    if ( Math.abs( previousHeading - latestHeading ) > 180f ) {
                        headingHistory.clear();
                        for ( int i = 0; i < 8; i++ ) {
                            headingHistory.add(latestHeading);
                        }
                    }
                }


                // Plain arithmetic mean of the stored headings. Example: −10, −12 and −14 average
                // to −12.
                if ( headingHistory.size() > 0 ) {
                    averageHeading = 0;
                    for (int i = 0; i < headingHistory.size(); i++) {
                        averageHeading += (float) headingHistory.get(i) * 1.f;
                    }
                    averageHeading = averageHeading / headingHistory.size();
                }


                // The view size is read each event, but the bitmaps are scaled only once. If the
                // view has no size yet, scaling throws, the bitmaps stay null and the next event
                // tries again.
                int w = compassView.getWidth();
                int h = compassView.getHeight();

                if ( compassBitmap == null ) {
                    try {
                        Bitmap compassSrc = BitmapFactory.decodeResource(getResources(), R.drawable.radar_compass );
                        Bitmap needleSrc = BitmapFactory.decodeResource(getResources(), R.drawable.radar_needle);

                        int srcWidth = compassSrc.getWidth();
                        int srcHeight = compassSrc.getHeight();

                        float canvasWidth = w;
                        float canvasHeight = h;

                        float scaleX = canvasWidth / srcWidth;
                        float scaleY = canvasHeight / srcHeight;

                        // Uses the smaller scale so the compass fits both sides. Example: a
                        // 600×600 source in a 300×400 view gives 0.5 and a 300×300 bitmap. The
                        // needle uses the same factor so it keeps its size relative to the dial.
                        float scaleToFit = ( scaleX > scaleY ) ? scaleY : scaleX;

                        compassBitmap = Bitmap.createScaledBitmap(compassSrc, (int) ((float) srcWidth * scaleToFit), (int) ((float) srcHeight * scaleToFit), true);
                        needleBitmap = Bitmap.createScaledBitmap(needleSrc, (int) ((float) needleSrc.getWidth() * scaleToFit), (int) ((float) needleSrc.getHeight() * scaleToFit), true);

                        compassSrc.recycle();
                        needleSrc.recycle();

                    } catch (Exception ex) {
                        compassBitmap = null;
                        needleBitmap = null;
                        return;
                    }
                }


                int bw = compassBitmap.getWidth();
                int bh = compassBitmap.getHeight();

                // The offscreen bitmap is created once, at the scaled compass size, and is
                // repainted in full on every event.
                if ( drawBitmap == null ) {

                    drawBitmap = Bitmap.createBitmap( bw, bh, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas( drawBitmap );
                }

                Paint paint = new Paint();
                paint.setColor(Color.WHITE);

                drawCanvas.drawColor( 0xff1AB6FF );

                if ( compassBitmap.isRecycled() == false ) drawCanvas.drawBitmap( compassBitmap, 0,0,null);
                int x0 = bw / 2;
                int y0 = bh / 2;

                if (canTrack() == false )
                {

                    // no target yet: sweep the needle back and forth
                    heading += headingStep;

                    // Without a target the heading moves 2° per event and reverses once it passes
                    // 420 or drops below −60.
                    if( heading > 420 || heading < -60 ) headingStep = headingStep * -1;
                } else {

                    // Coordinate differences are divided by 90 and 180 before the angle is taken.
                    // d is the angle from north, computed from |Δlat|/c, and the sign tests place
                    // it in the correct quadrant. Example: Δlat > 0 with Δlon = 0 gives d = 0, so
                    // the needle points north. Δlat = 0 with Δlon > 0 gives d = 90, so it points
                    // east.
                    float delta_lat = (float)( ( targetLatitude - latitude ) / 90.0 );
                    float delta_lon = (float)( ( targetLongitude - longitude ) / 180.0 );

                    float c = ((float) Math.sqrt(delta_lat * delta_lat + delta_lon * delta_lon));
                    if ( c > 0 ) {

                        // 57.29578 is 180/π and converts asin's radians to degrees.
                        float d = 90.f - ((float) Math.asin(Math.abs(delta_lat / c )) * 57.29578f);

                        heading = d;
                        if (delta_lat < 0 && delta_lon > 0) heading = 180.f - d;
                        if (delta_lat > 0 && delta_lon < 0) heading = 360.f - d;
                        if (delta_lat < 0 && delta_lon < 0) heading = 180.f + d;
                    }

                }

                // The needle is drawn while sweeping or while tracking at 20 m or more. Under 20 m
                // only the dial and the centre dot are drawn.
                if (( canTrack() == true && distance >= 20) || ( canTrack() == false ) )
                {
                    if ( needleBitmap != null )
                    {

                        // needleAngle goes up 7° each event and drives a sine wobble of at most
                        // needleJitter degrees. A new random amplitude in [0, 2.2) is picked each
                        // time the angle wraps past 360.
                        needleAngle += 7;
                        if ( needleAngle > 360 )
                        {
                            needleAngle = needleAngle - 360;
                            needleJitter = (float)(Math.random() * 2.2f );
                        }


                        double wobble = Math.sin((double)needleAngle * Math.PI / 180);
                        wobble = needleJitter * wobble;

                        float pivotX = needleBitmap.getWidth() / 2;

                        // Rotation pivot inside the needle image: horizontally centred, at a fixed
                        // fraction of its height. The translation then places that pivot at the
                        // centre of the dial.
                        float pivotY = (float) needleBitmap.getHeight() * 0.74842f;


                        // Exponential smoothing: each event moves 3% of the remaining gap.
                        // Example: from 0 toward 90 the first step is 2.7°, and after about 23
                        // events roughly half the gap is covered.
                        smoothedHeading = smoothedHeading * headingDamping + heading * (1f - headingDamping);

                        Matrix m = new Matrix();
                        m.setRotate( smoothedHeading + (float)wobble , pivotX, pivotY);
                        m.postTranslate(x0 - pivotX, y0 - pivotY);

                        if (needleBitmap.isRecycled() == false) drawCanvas.drawBitmap(needleBitmap, m, new Paint());

                    }
                }


                paint.setColor(Color.WHITE);
                // White dot of radius 5 px over the needle pivot at the dial centre.
                RectF oval = new RectF( x0 - 5, y0 - 5, x0 + 5, y0 + 5 );
                drawCanvas.drawOval( oval, paint);


                if ((compassView != null) && (drawBitmap.isRecycled() == false))
                {
                    compassView.setImageBitmap( drawBitmap );
                    compassView.setScaleType(ImageView.ScaleType.MATRIX );

                    Matrix matrix = new Matrix();

                    float rotateBy = 0;


                    // The whole composed image, dial and needle together, is rotated by the
                    // averaged heading plus the calibration offset. This keeps the needle tied to
                    // the ground while the phone turns. A single ±360 step brings a value just
                    // outside ±360 back into range.
                    rotateBy = averageHeading + Common.radarCalibrateValue;
                    if ( rotateBy < -360f ) rotateBy = rotateBy + 360f;
                    if ( rotateBy > 360f ) rotateBy = rotateBy - 360f;

                    matrix.postRotate(rotateBy, drawBitmap.getWidth()/2, drawBitmap.getHeight()/2);


                    // Centres the image horizontally in the view and keeps it aligned to the top.
                    matrix.postTranslate((compassView.getWidth() - drawBitmap.getWidth()) / 2, 0);


                    compassView.setImageMatrix(matrix);

                }

            }

        } catch (Exception ex) {

            ex.printStackTrace();

        }
    }

    int unusedInt = 0;


    /**
     * Every fix increments the read count and recomputes the distance even with no target saved,
     * in which case it is measured to 0,0. updateBeepInterval ignores that distance because it
     * checks hasSavedPosition first.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(MainActivity.logTag, "RadarFragment onLocationChanged() gpsReadCnt:" + gpsReadCount );

        altitude = location.getAltitude();

        longitude = location.getLongitude();
        latitude = location.getLatitude();
        gpsReadCount++;
        distance = calcDistance( latitude, longitude, targetLatitude, targetLongitude, true) * 1000.0;

        updateStatus();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStart() {
        Log.d(MainActivity.logTag, "RadarFragment onStart()");
        super.onStart();
    }
    /**
     * The static paused flag makes timer ticks do nothing until onResume. Any open dialog is
     * dismissed and dropped so it does not outlive the screen.
     */
    @Override
    public void onPause() {
        Log.d(MainActivity.logTag, "RadarFragment onPause()");
        paused = true;


        if ( dialog != null ) {
            dialog.dismiss();
            dialog = null;
        }
        super.onPause();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(MainActivity.logTag, "RadarFragment onDetach()");
    }

    /**
     * The timer and listeners are static, so they are torn down here. A later onResume then creates a
     * new timer.
     */
    @Override
    public void onDestroy() {
        Log.d(MainActivity.logTag, "RadarFragment onDestroy()");

        Common.stopSound();

        if ( timer != null ) {
            timer.cancel();
            timer = null;
        }

        if ( sensorManager != null ) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        if ( locationManager != null ) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        super.onDestroy();
    }

    /**
     * Needle animation state that onSensorChanged keeps between events: wobble phase and
     * amplitude, the target or sweep heading with its step, and the smoothed heading actually
     * drawn.
     */
    float needleAngle = 0;
    float needleJitter = 2.2f;
    float heading = 0;
    float headingStep = 2;

    float smoothedHeading =0;
    /**
     * Smoothing weight kept for the old smoothed heading. Only 3% of each new heading is mixed in.
     */
    final float headingDamping = 0.97f;

    /**
     * Mean of headingHistory. Used for the compass rotation and as the value that calibrate
     * stores.
     */
    float averageHeading = 0;

    AlertDialog dialog = null;

    @Override
    public void onResume() {
        Log.d(MainActivity.logTag, "RadarFragment onResume()");
        paused = false;

        // The static timer is created only if none exists, so returning to the screen does not
        // start a second one. Its first tick runs after 500 ms, then every 100 ms.
        if ( timer == null ) {
            timer = new Timer();
            timer.schedule( new RadarUpdateTask(), 500, 100 );
        }
        updateStatus();

        super.onResume();
    }
}
