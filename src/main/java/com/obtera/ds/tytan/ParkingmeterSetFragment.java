/*
 * Lets the user pick a parking duration on a 24-hour TimePicker that starts at 0:15. Confirming
 * stores the current moment and the duration under the keys declared here, which
 * ParkingmeterFragment reads back. It then schedules the reminder alarm and switches to
 * ParkingmeterFragment.
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ParkingmeterSetFragment extends Fragment {
    public static String keyStartSec = "key_parkmeter_starttime_sec";
    public static String keyStartMin = "key_parkmeter_starttime_min";
    public static String keyStartHour = "key_parkmeter_starttime_hour";
    public static String keyStartDay = "key_parkmeter_starttime_day";
    public static String keyIsStarted = "key_parkmeter_is_started";
    public static String keyShowReminder = "key_parkmeter_show_reminder";
    public static String keyTimer = "key_parkmeter_timer";

    Button confirmButton;
    TimePicker timePicker;

    ArrayList items = new ArrayList();

    @Override
    public void onPause(){
        super.onPause();
    }

    public void confirmTimer(){
        // A duration under three minutes is raised to 0:03 in the picker without saving anything,
        // so the user must press confirm again.
        if(timePicker.getCurrentHour() == 0 && timePicker.getCurrentMinute() < 3){
            timePicker.setCurrentMinute(3);
        }else{
            // saveStartTime runs first, so the stored start is the moment of confirmation and the
            // alarm delay counts from that same moment.
            saveStartTime();
            // Example: 1:30 gives 5400 seconds, so the alarm is set 5280 seconds from now. The
            // three-minute minimum keeps this delay at 60 seconds or more.
            int secTotal = timePicker.getCurrentHour() * 3600 + timePicker.getCurrentMinute() * 60;
            // the alarm goes off two minutes before the timer ends
            ParkingmeterFragment.scheduleAlarm(getActivity(), secTotal - 120);
            Navigator.showParkingmeterFragment(MainActivity.instance, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    void saveStartTime(){
        try{
            SharedPreferences pref = MainActivity.instance.getSharedPreferences(Config.prefsName, Context.MODE_PRIVATE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            int sec = calendar.get(Calendar.SECOND);
            int min = calendar.get(Calendar.MINUTE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // DAY_OF_YEAR and HOUR_OF_DAY match the scale on which ParkingmeterFragment rebuilds
            // startTotal and now, so these stored fields must keep this meaning.
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            pref.edit().putInt(keyStartSec, sec).commit();
            pref.edit().putInt(keyStartMin, min).commit();
            pref.edit().putInt(keyStartHour, hour).commit();
            pref.edit().putInt(keyStartDay, day).commit();
            // Each value is committed on its own and synchronously. Setting keyIsStarted to true
            // is what makes ParkingmeterFragment count down.
            pref.edit().putBoolean(keyIsStarted, true).commit();
            pref.edit().putBoolean(keyShowReminder, true).commit();

            // This uses the same hour and minute formula as confirmTimer, so the stored timer
            // equals the duration behind the alarm delay.
            int timerSeconds = timePicker.getCurrentHour() * 3600 + timePicker.getCurrentMinute() * 60;
            pref.edit().putInt(keyTimer, timerSeconds).commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        confirmButton = (Button)getActivity().findViewById(R.id.parkingmeter_confirm_button);
        // The picker is looked up through the activity, so the layout must be attached; the click
        // listener reads it only when clicked.
        timePicker = (TimePicker)getActivity().findViewById(R.id.parkingmeter_timepicker);

        try{
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmTimer();
                }
            });
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(0);
            timePicker.setCurrentMinute(15);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try{
            view = inflater.inflate(R.layout.parkingmeter_set_fragment, container, false);
        }catch(Exception e){
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            timePicker = null;
            System.gc();
        }catch(Exception e){}
    }
}
