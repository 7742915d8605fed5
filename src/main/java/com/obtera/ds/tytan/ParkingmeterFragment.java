/*
 * Shows the time left on a parking timer and refreshes it once a second while the fragment is
 * resumed. The start moment and duration come from shared preferences written by
 * ParkingmeterSetFragment. The static fields hold the parsed values, so the formatting and alarm
 * helpers run without an instance. onActivityCreated loads parkingStarted before onResume calls
 * startUpdates, which reads the start time only when parking is running; stopping clears the
 * stored flags and the wake-up alarm.
 */
package com.obtera.ds.tytan;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ParkingmeterFragment extends Fragment {
    public static String launchFromAlarmExtra = "extra_intent_launch_from_alarm_receiver";

    AlertDialog dialog = null;
    Timer updateTimer = null;
    Button navigateButton;
    Button cancelButton;
    Button startButton;
    TextView timeText;
    /**
     * Both values are seconds on one scale: day of year times 86400 plus the time of day in
     * seconds, the same scale that formatRemaining uses for now.
     */
    static int startTotal;
    static int endTime;
    /**
     * scheduleAlarm and cancelAlarm build the same intent with this request code, so their
     * PendingIntents match and a cancel removes the pending alarm.
     */
    static int alarmRequestCode = 1001;
    static boolean parkingStarted;

    public static void cancelAlarm(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pending);
    }

    static void loadStartTime(){
        try{
            SharedPreferences pref = MainActivity.instance.getSharedPreferences(Config.prefsName, Context.MODE_PRIVATE);
            int sec = pref.getInt(ParkingmeterSetFragment.keyStartSec, 0);
            int min = pref.getInt(ParkingmeterSetFragment.keyStartMin, 0);
            int hour = pref.getInt(ParkingmeterSetFragment.keyStartHour, 0);
            int day = pref.getInt(ParkingmeterSetFragment.keyStartDay,0);
            // Example: day 45 at 10:30:15 gives 15 + 1800 + 36000 + 3888000 = 3925815, and a
            // stored timer of 900 makes endTime 3926715. Missing keys read as 0.
            startTotal = sec + min * 60 + hour * 3600 + day * 86400;
            endTime = startTotal + pref.getInt(ParkingmeterSetFragment.keyTimer, 0);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    static String formatRemaining(){
        if(!parkingStarted)
            return "00:00:00";

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int sec = calendar.get(Calendar.SECOND);
        int min = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int now = sec + min * 60 + hour * 3600 + day * 86400;
        int diff = endTime - now;
        // A timer that has run out is shown as zero rather than as a negative time.
        if(diff < 0)
            diff = 0;

        // whole days are dropped, only the time of day is shown
        diff -=  (diff / 86400) * 86400;
        int diffHours = diff / 3600;
        diff -= (diffHours * 3600);
        int diffMins = diff / 60;
        diff -= (diffMins * 60);
        int diffSecs = diff;

        // Example: diff 3725 splits into 1 hour, 2 minutes and 5 seconds and is shown as
        // "01:02:05"; each part under 10 gets a leading zero.
        return (diffHours < 10 ? "0" + diffHours : diffHours + "") + ":" +
                (diffMins < 10 ? "0" + diffMins : diffMins + "") + ":" +
                (diffSecs < 10 ? "0" + diffSecs : diffSecs + "");
    }

    static boolean loadParkingStarted(){
        try{
            SharedPreferences pref = MainActivity.instance.getSharedPreferences(Config.prefsName, Context.MODE_PRIVATE);
            return pref.getBoolean(ParkingmeterSetFragment.keyIsStarted, false);
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static void scheduleAlarm(Context context, long secondsFromNow){
        Log.debug(MainActivity.logTag, "setAlarm");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(System.currentTimeMillis());

        // RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the device. Because the
        // PendingIntent matches, a second call replaces the earlier alarm instead of adding
        // another one.
        alarmManager.set(AlarmManager.RTC_WAKEUP, currentCal.getTimeInMillis() + (secondsFromNow * 1000), pending);
    }

    class ParkTimeUpdateTask extends TimerTask{
        @Override
        public void run() {
            if(MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.debug(MainActivity.logTag, System.currentTimeMillis() + " ParkingmeterFragment updateParkTimeTask ...");
                        updateTimeText();
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticks while the fragment is not shown, and dismisses the radar alert so it is
        // not left on a paused screen.
        if(updateTimer != null){
            updateTimer.cancel();
            updateTimer = null;
        }
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startUpdates();
    }

    void startParking(){
        // When radar is not supported, the alert is kept in dialog so that onPause can dismiss it.
        if(!RadarFragment.isRadarSupported(getActivity())){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.alert_radar_not_supported);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(android.R.string.ok, null);
            dialog = builder.show();
        }else
            Navigator.showRadarFragment(getActivity(), false);
    }

    public void openNavigation(){
        if(MainActivity.instance != null)
            Navigator.showParkingmeterSetFragment(MainActivity.instance, false);
    }

    public void cancelParking(){
        stopParking();
    }

    void startUpdates(){
        // Cancelling the old timer first keeps repeated onResume calls from stacking several
        // timers.
        if(updateTimer != null){
            updateTimer.cancel();
            updateTimer = null;
        }

        updateTimer = new Timer();
        // The first tick comes one second later, so updateTimeText is also called directly below
        // to show the value at once.
        updateTimer.schedule(new ParkTimeUpdateTask(), 1000, 1000);

        if(parkingStarted)
            loadStartTime();

        updateTimeText();
    }

    void stopParking(){
        try{
            // This is cleared first so that the updateTimeText call at the end shows 00:00:00.
            parkingStarted = false;
            SharedPreferences pref = MainActivity.instance.getSharedPreferences(Config.prefsName, Context.MODE_PRIVATE);
            pref.edit().putBoolean(ParkingmeterSetFragment.keyIsStarted, false).commit();
            // Both flags are written false, undoing the true values that ParkingmeterSetFragment
            // stores on confirm.
            pref.edit().putBoolean(ParkingmeterSetFragment.keyShowReminder, false).commit();
            HomeFragment.parkingActive = false;
            cancelAlarm(getActivity());
            updateTimeText();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    void updateTimeText(){
        // timeText is set only in onActivityCreated, so a tick or a stop before then does nothing.
        if(timeText != null){
            timeText.requestFocus();
            timeText.setText(formatRemaining());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are looked up through the activity, so the fragment's layout must already be
        // attached when this runs.
        navigateButton = (Button)getActivity().findViewById(R.id.parkingmeter_navigate_button);
        cancelButton = (Button)getActivity().findViewById(R.id.parkingmeter_cancel_button);
        startButton = (Button)getActivity().findViewById(R.id.parkingmeter_start_button);
        timeText = (TextView)getActivity().findViewById(R.id.parkingmeter_time_text);

        try{
            navigateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNavigation();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelParking();
                }
            });

            startButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    startParking();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }

        parkingStarted = loadParkingStarted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null when inflation throws.
        View view = null;

        try{
            view = inflater.inflate(R.layout.parkingmeter_fragment, container, false);
        }catch(Exception e){
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(MainActivity.logTag, System.currentTimeMillis() + " ParkingmeterFragment onDestroy()");
    }
}
