/*
 * Runs MainActivity under Robolectric through the parking meter. A period set on the time picker
 * is stored in preferences and scheduled with AlarmManager, its alarms are handed to AlarmReceiver
 * by hand, and the countdown is read on the meter, Home and Service screens. setUp clears the
 * static parking flags and keeps the ActivityController so that a test can send the activity to
 * the background before an alarm fires. setPeriod walks through More, Parking meter and the set
 * screen, and fireAlarm takes the next scheduled alarm and passes its saved intent to the
 * receiver.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** J13: the parking meter, reached from More, with its alarms, countdowns and cancel. */
@RunWith(RobolectricTestRunner.class)
public class ParkingmeterTest {
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These flags are static and would otherwise carry a running period over from an earlier
        // test.
        HomeFragment.parkingActive = false;
        HomeFragment.homeMode = 1;
        ParkingmeterFragment.parkingStarted = false;
        TestApp.saveCar("Golf");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        idle();
    }

    static void idle() {
        // Uses the same double idle as elsewhere: TestApp.idle, then 50 ms of real time for other
        // threads, then TestApp.idle again.
        TestApp.idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        TestApp.idle();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    Fragment shown() {
        return a.getSupportFragmentManager().findFragmentById(R.id.mainActivity_container);
    }

    /** More, Parking meter, set screen: confirms the period h:m. */
    void setPeriod(int hour, int minute) {
        click(R.id.tab_more);
        click(R.id.more_parking);
        assertTrue(shown() instanceof ParkingmeterFragment);
        click(R.id.parkingmeter_navigate_button);
        assertTrue(shown() instanceof ParkingmeterSetFragment);
        TimePicker picker = a.findViewById(R.id.parkingmeter_timepicker);
        // The picker is set directly; confirming then starts a period of hour:minute, or is
        // refused when it is under three minutes.
        picker.setHour(hour);
        picker.setMinute(minute);
        click(R.id.parkingmeter_confirm_button);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(Config.prefsName, Context.MODE_PRIVATE);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text extra of the first posted notification; if none was posted, get(0) throws
        // and the test fails.
        return shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text");
    }

    /** Fires the scheduled alarm the way AlarmManager would, through its PendingIntent. */
    long fireAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        // The trigger time is returned so a test can check when the alarm was set for.
        long at = alarm.getTriggerAtMs();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The receiver gets the intent saved in the PendingIntent, which is what AlarmManager
        // would deliver, without waiting for the trigger time.
        new AlarmReceiver().onReceive(app, intent);
        return at;
    }

    @Test
    public void periodStartsAndItsTwoAlarmsEndItReopeningTheParkingScreen() {
        // Captured before setPeriod, so the expected time of the first alarm allows for the
        // seconds the clicks take.
        long before = System.currentTimeMillis();
        setPeriod(0, 10);
        assertTrue(shown() instanceof ParkingmeterFragment);
        assertTrue(prefs().getBoolean(ParkingmeterSetFragment.keyIsStarted, false));
        assertEquals(600, prefs().getInt(ParkingmeterSetFragment.keyTimer, 0));
        String left = ((TextView) a.findViewById(R.id.parkingmeter_time_text)).getText().toString();
        // A second may pass before the text is read, so 00:09:ss is accepted as well as the full
        // 00:10:00.
        assertTrue(left, left.startsWith("00:09:") || left.equals("00:10:00"));

        // first alarm: two minutes before the end
        long first = fireAlarm();
        // Ten minutes minus two gives 480 000 ms after the start, with 5 s allowed either way.
        assertEquals(before + 480_000, first, 5_000.0);
        assertTrue(notificationText(), notificationText().contains("2"));
        // The reminder flag is cleared once the first alarm has run.
        assertFalse(prefs().getBoolean(ParkingmeterSetFragment.keyShowReminder, true));

        // second alarm: the end, with the app in the background
        controller.pause().stop();
        long second = fireAlarm();
        // The next alarm lies two minutes, 120 000 ms, past the moment the first one ran, within 5
        // s.
        assertEquals(System.currentTimeMillis() + 120_000, second, 5_000.0);
        assertEquals(app.getString(R.string.ds_parking_over_notify_toast), notificationText());
        assertFalse(prefs().getBoolean(ParkingmeterSetFragment.keyIsStarted, true));
        assertFalse(HomeFragment.parkingActive);

        // With the app in the background, the end alarm starts MainActivity with
        // launchFromAlarmExtra set, and an activity built from that intent must open the parking
        // meter screen.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertTrue(relaunch.getBooleanExtra(ParkingmeterFragment.launchFromAlarmExtra, false));
        a = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        idle();
        assertTrue(shown() instanceof ParkingmeterFragment);
    }

    @Test
    public void countdownShowsOnHomeAndServiceAndCancelClearsItAndItsAlarm() {
        setPeriod(1, 0);
        click(R.id.tab_home);
        TextView homeLabel = a.findViewById(R.id.parkingLabel);
        assertEquals(View.VISIBLE, homeLabel.getVisibility());
        // One hour shows as 01:00:00, or as 00:59:ss once a second has passed.
        assertTrue(homeLabel.getText().toString(), homeLabel.getText().toString().matches("00:59:\\d\\d|01:00:00"));

        click(R.id.tab_more);
        click(R.id.more_service);
        TextView serviceLabel = a.findViewById(R.id.tlabel2);
        assertEquals(View.VISIBLE, serviceLabel.getVisibility());
        assertTrue(serviceLabel.getText().toString(), serviceLabel.getText().toString().matches("00:59:\\d\\d|01:00:00"));

        click(R.id.tab_more);
        click(R.id.more_parking);
        // Cancel zeroes the display, clears the started flag, removes the pending alarm and clears
        // Home's parking flag.
        click(R.id.parkingmeter_cancel_button);
        assertEquals("00:00:00", ((TextView) a.findViewById(R.id.parkingmeter_time_text)).getText().toString());
        assertFalse(prefs().getBoolean(ParkingmeterSetFragment.keyIsStarted, true));
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(HomeFragment.parkingActive);
    }

    @Test
    public void periodUnderThreeMinutesIsRefused() {
        // Two minutes is below the minimum: the set screen stays, the picker is moved to 3
        // minutes, and nothing is stored or scheduled.
        setPeriod(0, 2);
        assertTrue(shown() instanceof ParkingmeterSetFragment);
        assertEquals(3, (int) ((TimePicker) a.findViewById(R.id.parkingmeter_timepicker)).getMinute());
        assertFalse(prefs().getBoolean(ParkingmeterSetFragment.keyIsStarted, false));
        assertNull(alarms().getNextScheduledAlarm());
    }
}
