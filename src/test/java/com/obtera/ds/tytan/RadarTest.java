/*
 * Opens RadarFragment under Robolectric from the parking meter's start button and feeds it
 * simulated GPS fixes, orientation events and an SMS reply. It checks the saved car position, the
 * distance text, the needle angles, the beep interval and the cases without GPS. setUp resets the
 * radar's static state, cancelling any timer left by an earlier test, then grants fine location,
 * declares a GPS feature, adds an orientation sensor and enables the GPS provider before the
 * activity starts. Looper time is advanced with waitMs, but the radar's timer work needs real
 * time, so the beep checks sleep in loops.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** J14: the radar, from the parking meter's start button, with its set screen. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    Application app;
    MainActivity a;
    Sensor orientation;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Navigator.radarFragment = null;
        // A timer from an earlier test would keep ticking into this one, so it is cancelled before
        // the static is cleared.
        if (RadarFragment.timer != null) RadarFragment.timer.cancel();
        RadarFragment.timer = null;
        RadarFragment.pendingAction = -1;
        RadarFragment.gpsRequested = false;
        Common.soundPlayer = null;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The permission, the GPS feature and the enabled provider together let the radar open and
        // receive fixes; radarWithoutGps takes away the last two in turn.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(orientation);
        gps(true);
        TestApp.saveCar("Golf");
        a = TestApp.start();
    }

    void gps(boolean enabled) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /** A GPS fix, 5 s after the last one (the radar asks for one each 5 s at most). */
    void at(double lat, double lon) {
        // Advancing the looper 5 s before each fix gets past the radar's limit between fixes, and
        // the elapsed-realtime stamp taken after that makes the fix current; the short wait
        // afterwards lets the location callback run.
        waitMs(5000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        waitMs(10);
    }

    static void waitMs(long ms) {
        // Advances only the main looper's clock and tasks; no real time passes.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        waitMs(200);
    }

    Fragment shown() {
        return a.getSupportFragmentManager().findFragmentById(R.id.mainActivity_container);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    RadarFragment openRadar() {
        click(R.id.tab_more);
        click(R.id.more_parking);
        // The radar is reached through the parking meter's start button.
        click(R.id.parkingmeter_start_button);
        assertTrue(shown() instanceof RadarFragment);
        return (RadarFragment) shown();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(Config.prefsName, Context.MODE_PRIVATE);
    }

    @Test
    public void phonePositionSavedThenNeedleDistanceAndBeepFollowTheCar() throws Exception {
        RadarFragment radar = openRadar();
        at(52.0, 21.0);
        click(R.id.radarSetButton);
        click(R.id.modeOne);
        // Saving the phone's own position stores type 101, unlike the 100 that an SMS reply stores
        // in the next test.
        assertEquals(101, prefs().getInt("key_saved_position_type", -1));
        assertEquals(52.0f, prefs().getFloat("key_saved_position_latitude", 0), 0);
        assertEquals(app.getString(R.string.radar_position_saved_toast), ShadowToast.getTextOfLatestToast());

        // the phone 103 m west of the car
        at(52.0, 20.9985);
        // 0.0015° of longitude at 52° N is roughly 0.0015 × 111 320 m × cos 52° ≈ 102.8 m, shown
        // as 103m.
        assertEquals("103m", text(R.id.radarDistance));
        click(R.id.radarDistance);
        // Tapping the distance switches units: 102.8 m / 0.3048 ≈ 337.3 ft, shown as 337ft.
        assertEquals("337ft", text(R.id.radarDistance));

        // Eight identical readings with an azimuth of 30° are sent so that averageHeading has
        // settled when it is read.
        for (int i = 0; i < 8; i++)
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(orientation, new float[]{30f, 0f, 0f}).build());
        assertEquals(90f, radar.heading, 0.01f);       // the car lies east
        assertEquals(-30f, radar.averageHeading, 0.01f); // the dial turned against the phone
        assertNotNull(radar.drawBitmap);

        // The timer's work needs real time, so the loop sleeps 100 ms at a time, up to 3 s, until
        // a beep creates soundPlayer.
        for (int i = 0; i < 30 && Common.soundPlayer == null; i++) { // the radar's timer ticks every 100 ms
            Thread.sleep(100);
            waitMs(10);
        }
        // At about 103 m the update interval is 5; at 11 km, below, it becomes 35.
        assertEquals(5, radar.updateInterval);
        assertNotNull(Common.soundPlayer);
        // paused, the radar is silent; resumed, it goes on
        a.getSupportFragmentManager().beginTransaction().setMaxLifecycle(radar, Lifecycle.State.STARTED).commitNow();
        // soundPlayer is cleared so that any beep during the next second would show up as a new
        // player.
        Common.soundPlayer = null;
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            waitMs(10);
        }
        assertNull(Common.soundPlayer);
        a.getSupportFragmentManager().beginTransaction().setMaxLifecycle(radar, Lifecycle.State.RESUMED).commitNow();
        // 0.1° of latitude is about 11.1 km.
        at(52.1, 21.0); // 11 km away
        for (int i = 0; i < 30 && radar.updateInterval != 35; i++) {
            Thread.sleep(100);
            waitMs(10);
        }
        assertEquals(35, radar.updateInterval);
    }

    @Test
    public void carAskedBySmsAndItsReplyBecomesTheTarget() {
        openRadar();
        click(R.id.radarSetButton);
        click(R.id.modeTwo);
        // Asking the car by SMS needs a confirmation, and its positive button sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitMs(10);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(TestApp.PHONE, sms.getDestinationAddress());
        // The request goes to the stored car number and starts with the PIN and a fixed command
        // frame.
        assertTrue(sms.getText(), sms.getText().startsWith(TestApp.PIN + " ##040B00"));
        at(52.0, 21.0);
        // With a fix but no reply yet, the status line shows the requesting text.
        assertEquals(app.getString(R.string.radar_status_requesting), text(R.id.radarStatus));

        // The reply is built with Parser.frame for status 3 and carries 52.1 and 21.05 as
        // millionths of a degree in two 8-digit hex fields (52 100 000 and 21 050 000);
        // processSmsBody handles it as if it had been received.
        a.processSmsBody("##" + Parser.frame(3, String.format("%08X%08X", 52_100_000, 21_050_000)), 0);
        waitMs(10);
        // The reply ends the pending request and stores the position as type 100 under the car's
        // name.
        assertFalse(RadarFragment.gpsRequested);
        assertEquals(100, prefs().getInt("key_saved_position_type", -1));
        assertEquals(52.1f, prefs().getFloat("key_saved_position_latitude", 0), 0.0001f);
        assertEquals("Golf", prefs().getString("key_saved_car_position_name", ""));
        assertEquals("", text(R.id.radarStatus));
        // From the phone at 52.0, 21.0, the car is 0.1° north ≈ 11.13 km and 0.05° east ≈ 3.43 km
        // at this latitude, about 11.6 km in all, so the text has five digits starting with 11.
        assertTrue(text(R.id.radarDistance), text(R.id.radarDistance).matches("11\\d\\d\\dm"));
    }

    @Test
    public void radarWithoutGps() {
        // Without the GPS feature, the start button stays on the meter and shows the not-supported
        // alert.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        click(R.id.tab_more);
        click(R.id.more_parking);
        click(R.id.parkingmeter_start_button);
        assertTrue(shown() instanceof ParkingmeterFragment);
        assertEquals(app.getString(R.string.alert_radar_not_supported),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // With the feature present but the provider off, the radar opens with the disabled status,
        // an unknown distance and a dialog about GPS.
        gps(false);
        click(R.id.parkingmeter_start_button);
        assertTrue(shown() instanceof RadarFragment);
        assertEquals(app.getString(R.string.radar_status_gps_disabled), text(R.id.radarStatus));
        assertEquals("?", text(R.id.radarDistance));
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.radar_gps_disabled_message), shadowOf(gpsOff).getMessage().toString());
    }
}
