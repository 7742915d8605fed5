/*
 * Handles the parking alarm in two stages, keeping its state in shared preferences so it works
 * even when the app process was closed. When the reminder flag is set, it clears the flag, posts a
 * "parking ends soon" notification and schedules the next alarm. On the next firing the flag is
 * clear, so parking is marked finished, the end notification is posted and, if the app is not in
 * the foreground, MainActivity is launched with an extra marking the alarm start.
 */
package com.obtera.ds.tytan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Приёмник сигнала будильника
 */
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.debug(MainActivity.logTag, "AlarmReceiver onReceive context:" + context.toString());

        //восстановим состояние на случай, когда приложение было закрыто
        SharedPreferences prefs = context.getSharedPreferences(Config.prefsName,
                Context.MODE_PRIVATE);
        // The flag is read before anything else, as it decides which of the two stages runs.
        boolean showReminder = prefs.getBoolean(ParkingmeterSetFragment.keyShowReminder, false);

        //подгрузим главные настройки
        Common.loadSettings(context);
        // Settings and locale are loaded first so the notification strings below come out in the
        // user's chosen language.
        Common.setLocale(context, Common.language);

        if (showReminder)
        {
            // commit writes the cleared flag right away, so the follow-up alarm scheduled below
            // takes the parking-over branch.
            prefs.edit().putBoolean(ParkingmeterSetFragment.keyShowReminder, false).commit();

            String notifyMessage = context.getString(R.string.ds_parking_soon_over_notify_toast);
            notifyMessage = notifyMessage.replace("%minutes%", "2");
            Parser.showNotification(context,
                    context.getString(R.string.app_name_pro),
                    notifyMessage,
                    false, Common.useVibrations);

            // The 120 here is paired with the "2" minutes announced in the message above.
            ParkingmeterFragment.scheduleAlarm(context, 120);
        }
        else
        {
            HomeFragment.parkingActive = false;

            // Both the static flag and the saved flag are reset, so a running process and a later
            // restart agree that parking has stopped.
            prefs.edit().putBoolean(ParkingmeterSetFragment.keyIsStarted, false).commit();

            Parser.showNotification(context,
                    context.getString(R.string.app_name_pro),
                    context.getString(R.string.ds_parking_over_notify_toast),
                    false, Common.useVibrations);

            //если приложение не на переднем плане при получении сигнала тревоги, то нужно самим вывести стартовое окно
            boolean appInForeground = false;
            if (MainActivity.instance != null)
            {
                // A null instance or one flagged as in background both lead to the launch below.
                if (!MainActivity.instance.inBackground)
                    appInForeground = true;
            }

            if (!appInForeground)
            {
                //стартуем приложение и отображаем стартовую форму, технически это MainActivity
                Intent launchIntent = new Intent();
                launchIntent.setClassName(context.getPackageName(), MainActivity.class.getName());
                // NEW_TASK is needed to start an activity from a receiver's non-activity context;
                // CLEAR_TASK replaces any task already running for the app.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                //даём ядру знать, что этот запуск - от будильника
                launchIntent.putExtra(ParkingmeterFragment.launchFromAlarmExtra, true);

                context.startActivity(launchIntent);
            }
        }
    }
}
