/*
 * Holds app-wide state in static fields and saves it through SharedPreferences. loadSettings
 * rebuilds MainActivity.cars, the paired BLE record list and the flags from one preferences file,
 * and saveSettings writes the same keys back, so a key added to one must be added to the other. A
 * second preferences file holds four SMS-related booleans behind small get/set pairs. The other
 * helpers show dialogs on MainActivity.instance, open system settings screens, and check
 * notification, network and battery-optimization state. They also play sounds through
 * soundManager, which initSoundManager must set before any play method runs; playAlarm starts a
 * looping alarm and a Timer whose AlarmStopTask later stops it and clears the SMS siren flag.
 */
package com.obtera.ds.tytan;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.obtera.ds.ble.BLEJokerMovingService;
import com.obtera.ds.ble.BleManager;

import com.google.gson.Gson;
import com.obtera.ds.tytan.sound.SoundManager;
import common.VehicleBleRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Common {


    /**
     * Player of the latest one-shot sound started by playBeep, playWarning, playChime, playTick or
     * the delayed helpers. Each new sound replaces the reference. stopSound stops it, releases it
     * and sets it to null.
     */
    public static MediaPlayer soundPlayer;
    /**
     * Looping alarm player set by playAlarm. stopAlarm releases it and sets it to null, so a
     * second stopAlarm call finds null and does nothing.
     */
    public static MediaPlayer alarmPlayer;
    /**
     * Set by playLoop. It is kept apart from soundPlayer, so one-shot sounds never overwrite it.
     */
    public static MediaPlayer loopPlayer;
    /**
     * Shared instance set by initSoundManager. Every play method calls it without a null check, so
     * initialisation must come first.
     */
    public static SoundManager soundManager;

    public static boolean enabled = true;
    public static String language = "en";
    /**
     * Package-private. loadSettings reads it from key_use_code (default empty) and saveSettings
     * writes it back.
     */
    static String useCode = "";
    public static boolean useAccel = false;
    /**
     * smsCounter and smsCounterDate are saved together. loadSettings fills an empty date with
     * getCurrentDateTime, which gives text shaped yyyy-MM-dd, HH:mm:ss.
     */
    public static int smsCounter = 0;
    public static String smsCounterDate = "";

    public static boolean useVibrations = false;
    public static boolean manAuthNotificationsEnabled = true; //show the manAuth notification when the unit connects
    public static boolean manAuthNotificationsSound = true; //on manAuth notifications play sound
    public static boolean useSirene = true;

    /**
     * Saved as a float under key_radar_calibrate_val, with 0 as the load default.
     */
    public static float radarCalibrateValue = 0;
    public static boolean firstRunFlag = false;
    public static boolean notchFix = false;
    /**
     * Holds the dialog from the latest showPersistentDialog call, and each call replaces it.
     * showDialog keeps its dialog only in a local variable.
     */
    static AlertDialog dialog;
    /**
     * Stop timer for the alarm. playAlarm cancels any earlier one before it makes a new one, and
     * cancelTimer cancels it and sets it to null, so a new alarm replaces a pending stop instead
     * of adding one.
     */
    static Timer alarmTimer;
    public static boolean simulateSensors = false;

    /**
     * The load defaults differ from these initial values for some keys. With no stored key,
     * debugDontSaveSms and debugUseGoogleMapsApi load as true even though the fields start as
     * false.
     */
    public static boolean requiredSensorsExist = true;
    public static boolean debugDontSaveSms = false;
    public static boolean debugRadarSimDist = false;
    public static boolean debugRadarCarInSight = false;
    public static boolean debugUseGoogleMapsApi = false;
    public static boolean debugTestParkometer = false;
    public static boolean debugTestDetailsAppearance = false;
    public static String debugInfoUrl = "";
    public static boolean debugAlwaysCheckOnlineInfo = false;
    public static boolean debugRemoveAux = false;

    /**
     * loadSettings overwrites this from key_debugJokerManAuthDisconnectTimeSeconds with a default
     * of 60, so the 30 here holds only until settings are loaded.
     */
    public static int jokerManAuthDisconnectSeconds=30;


    /**
     * The SMS flags live in their own preferences file, apart from the one loadSettings reads.
     * commit() writes to disk before it returns.
     */
    public static void setSmsWriteConfig(Context context,boolean nWriteConfig){
        SharedPreferences prefs = context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_sms_write_config",nWriteConfig).commit();
    }

    /**
     * Returns false when the flag has never been written. The other SMS getters work the same way.
     */
    public static boolean getSmsWriteConfig(Context context){
        SharedPreferences prefs = context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE);
        return prefs.getBoolean("key_sms_write_config", false);
    }

    public static void setSmsReadConfig(Context context,boolean nReadConfig){
        SharedPreferences prefs = context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_sms_read_config",nReadConfig).commit();
    }

    public static boolean getSmsReadConfig(Context context){
        SharedPreferences prefs = context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE);
        return prefs.getBoolean("key_sms_read_config", false);
    }

    public static void setSmsBody(Context context,boolean nBody){
        SharedPreferences prefs = context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_sms_body",nBody).commit();
    }

    public static boolean getSmsBody(Context context){
        SharedPreferences prefs = context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE);
        return prefs.getBoolean("key_sms_body", false);
    }

    public static void setSmsSirene(Context context,boolean nSirene){
        SharedPreferences prefs = context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_sms_sirene",nSirene).commit();
    }

    /**
     * disableSireneAndStopAlarm reads this flag and clears it only when it is set.
     */
    public static boolean getSmsSirene(Context context){
        SharedPreferences prefs = context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE);
        return prefs.getBoolean("key_sms_sirene", false);

    }

    /**
     * Sets the language field first, then applies the locale to the context's resources and to the
     * JVM default. On API 17 and above the layout direction also follows the locale, so
     * right-to-left languages mirror layouts. Exceptions are logged, and the language field keeps
     * the new value even if the resource update fails.
     */
    public static void setLocale(Context context,String lang) {
        try {
            Common.language = lang;
            // The lang code is used as a bare language with no country. For example, "de" gives a
            // German locale.
            Locale myLocale = new Locale(lang);

            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;

            Locale.setDefault(myLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                conf.setLayoutDirection(conf.locale);
            res.updateConfiguration(conf, context.getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
            Log.debug(MainActivity.logTag, "Common setLocale() Exception:" + e.toString());
        }
    }

    /**
     * Clears and refills MainActivity.cars and MainActivity.pairedBleDevices, so calling it twice
     * does not duplicate entries. It also restores the language, flags and timeouts, then gives a
     * fresh id to any car whose id is 0. In that case it ends by calling saveSettings.
     */
    public static void loadSettings(Context context) {
        Log.debug(MainActivity.logTag, "Common settingsLoad()");
        SharedPreferences prefs = context.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);
        MainActivity.cars.clear();
        // Only rows 0..carsNumber-1 are read. A missing key within a row falls back to "???" for
        // strings or to the numeric defaults shown.
        int nCars = prefs.getInt("carsNumber",0);
        for(int i = 0; i < nCars; i++){
            Car c = new Car();
            c.title = prefs.getString("carNameKey"+i,"???");
            c.registrationNumber= prefs.getString("carRegistrNumberKey"+i, "???");
            c.pin= prefs.getString("carPINcode"+i, "???");
            c.phoneNumber= prefs.getString("carGSMPhoneNumberKey"+i, "???");
            c.auxName = prefs.getString("carAUXName"+i, "???");
            c.auxIcon= prefs.getInt("carAuxIconResID"+i,R.drawable.ic_aux2);
            c.auxTime = prefs.getInt("carAuxTime"+i, 0);
            c.auxActive = prefs.getBoolean("carAuxActive"+i, false);
            c.connectionType= prefs.getInt("carConnectionTypeKey"+i, 100);
            c.deviceType = prefs.getInt("carDeviceType"+i,512);
            c.id = prefs.getInt("carID"+i,0);
            MainActivity.cars.add(c);
        }
        new Gson().toJson(MainActivity.cars);
        // Index into the cars list just loaded; it is 0 when the key is absent.
        MainActivity.activeCarIndex = prefs.getInt("activeCarKey",0);
        // Language resolution: a stored appLocaleKey wins. Otherwise the device country,
        // lower-cased (e.g. "DE" becomes "de"), is matched against
        // LanguageFragment.legacyLanguageCodes, and the localeCodes entry at the same index is
        // used. If nothing matches, the language is "en".
        Common.language = prefs.getString("appLocaleKey",null);//default is english
        String countryLowerCase = Locale.getDefault().getCountry().toLowerCase();
        if(Common.language == null && countryLowerCase != null){
            for(int i = 0;i<LanguageFragment.legacyLanguageCodes.length;i++){
                if(countryLowerCase.equals(LanguageFragment.legacyLanguageCodes[i])){
                    Common.language = LanguageFragment.localeCodes[i];
                    break;
                }
            }
        }
        if(Common.language == null)
            Common.language = "en";
        // The resolved language is written back at once, so later loads read it directly and skip
        // the country lookup.
        prefs.edit().putString("appLocaleKey", Common.language).commit();
        Common.useCode = prefs.getString("key_use_code","");
        Common.useAccel = prefs.getBoolean("key_use_accel",false);
        Common.smsCounter = prefs.getInt("key_sms_counter",0);
        Common.smsCounterDate = prefs.getString("key_sms_counter_date","");
        // An empty stored date is stamped with the current date-time. The stamp stays in memory
        // only until saveSettings writes it.
        if(Common.smsCounterDate.length()<1){
            Common.smsCounterDate = Common.getCurrentDateTime();
        }
        Common.useVibrations = prefs.getBoolean("key_use_vibrations",true);
        Common.manAuthNotificationsSound = prefs.getBoolean("key_use_manauth_notifications_sound",true);
        Common.useSirene = prefs.getBoolean("key_use_sirene",true);
        Common.radarCalibrateValue = prefs.getFloat("key_radar_calibrate_val", 0);
        Common.firstRunFlag = prefs.getBoolean("key_first_run_flag",false);
        Common.notchFix = prefs.getBoolean("key_isNotchFix",false);
        // Each paired BLE record is stored as one Gson JSON string under
        // key_ble_device_in_vehicle_ plus its index, and the count is stored under
        // key_ble_ble_devices_count.
        try {
            int n = (prefs.getInt("key_ble_ble_devices_count", 0));
            MainActivity.pairedBleDevices.clear();
            if (n > 0) {
                for(int i=0;i<n;i++){
                    // Each record has its own try, so an entry that fails to parse is logged and
                    // skipped while the other records still load.
                    try {
                        String pairedBLEDeviceRecordJson = prefs.getString("key_ble_device_in_vehicle_" + i,"");
                        Log.debug(MainActivity.logTag,"["+i+"] "+pairedBLEDeviceRecordJson);
                        // An empty string means no record was stored at that index. It is logged
                        // and skipped.
                        if(pairedBLEDeviceRecordJson.length()>0) {
                            VehicleBleRecord activeBLERec = new Gson().fromJson(pairedBLEDeviceRecordJson, VehicleBleRecord.class);
                            if (activeBLERec != null) {
                                MainActivity.pairedBleDevices.add(activeBLERec);
                            } else {
                                Log.debug(MainActivity.logTag, "can't load BLE device:" + pairedBLEDeviceRecordJson);
                            }
                        }else
                            Log.debug(MainActivity.logTag, "can't load BLE device, json length = 0");
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.debug(MainActivity.logTag, "Common loadSettings() load BLEDeviceInVehicle Exception: " + e);
                    }
                }
            } else {
                // When the stored count is 0 the list stays empty and
                // BleManager.jokerThreadRunning is cleared.
                BleManager.jokerThreadRunning = false;// no paired BLE device
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.debug(MainActivity.logTag, "Common loadSettings() Exception:" + e.toString());
        }
        // The stored key names say seconds, but the second value is put into jokerMovingAuthTimeoutSeconds
        // unchanged, so 600 here is the raw number that gets assigned.
        jokerManAuthDisconnectSeconds = prefs.getInt("key_debugJokerManAuthDisconnectTimeSeconds",60);
        BLEJokerMovingService.jokerMovingAuthTimeoutSeconds = prefs.getInt("key_jokerMovingAuthTimeoutSeconds",600);
        // SMS use is allowed when the key is absent.
        MainActivity.smsEnabled = prefs.getBoolean("allowSMSKey",true);


        Common.requiredSensorsExist = prefs.getBoolean("key_required_sensors_exist",true);
        Common.simulateSensors = prefs.getBoolean("key_simulate_sensors",false);

        Common.debugDontSaveSms = prefs.getBoolean("key_debug_dont_save_sms",true);
        Common.debugRadarSimDist = prefs.getBoolean("key_debug_radar_sim_dist",false);
        Common.debugRadarCarInSight = prefs.getBoolean("key_debug_radar_car_in_sight",false);
        Common.debugUseGoogleMapsApi = prefs.getBoolean("key_debug_use_google_maps_api",true);
        Common.debugTestDetailsAppearance = prefs.getBoolean("key_debug_test_details_appearance",false);
        Common.debugInfoUrl = prefs.getString("key_debug_info_url","http://203.0.113.10:8080/GCMTest/TytanGPS_Info");
        Common.debugAlwaysCheckOnlineInfo = prefs.getBoolean("key_debug_always_check_online_info",false);
        Common.debugRemoveAux = prefs.getBoolean("key_debug_remove_aux",false);
        Common.debugTestParkometer = prefs.getBoolean("key_debug_test_parkometer",false);
        //check empty car ids and fix them
        if(MainActivity.cars.size()>0){
            int maxid = 0;
            for(int i =0;i<MainActivity.cars.size();i++){
                if(MainActivity.cars.get(i).id>maxid){
                    maxid = MainActivity.cars.get(i).id;
                }
            }
            int nextId = maxid+1;
            boolean changed = false;
            for(int i =0;i<MainActivity.cars.size();i++){
                Car c = MainActivity.cars.get(i);
                if(c.id == 0){
                    c.id = nextId;
                    nextId++;
                    changed = true;
                    MainActivity.cars.set(i,c );
                }
            }
            if(changed) {
                // Saves only when an id was assigned, so a normal load does not write every key
                // back.
                Common.saveSettings(context);
            }
        }
    }

    /**
     * Rows are written at indices 0..size-1 and carsNumber is updated to match. Rows left over
     * from a longer earlier list are not removed; loadSettings ignores them because it reads only
     * carsNumber rows.
     */
    public static void saveSettings(Context context) {
        Log.debug(MainActivity.logTag, "Common settingsSave()");
        // Most values are written with their own edit().commit(), so each put is a separate
        // synchronous disk write on the calling thread. Call it off the main thread if the car
        // list is large.
        SharedPreferences prefs = context.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);
        for(int i = 0; i < MainActivity.cars.size(); i++){
            Car c = MainActivity.cars.get(i);
            prefs.edit().putString("carNameKey"+i, c.title).commit();
            prefs.edit().putString("carRegistrNumberKey"+i, c.registrationNumber).commit();
            prefs.edit().putString("carPINcode"+i, c.pin).commit();
            prefs.edit().putString("carGSMPhoneNumberKey"+i, c.phoneNumber).commit();
            prefs.edit().putString("carAUXName"+i, c.auxName).commit();
            prefs.edit().putInt("carAuxIconResID"+i, c.auxIcon).commit();
            prefs.edit().putInt("carAuxTime"+i, c.auxTime).commit();
            prefs.edit().putBoolean("carAuxActive"+i,c.auxActive).commit();
            prefs.edit().putInt("carConnectionTypeKey"+i, c.connectionType).commit();
            prefs.edit().putInt("carDeviceType"+i,c.deviceType).commit();
            prefs.edit().putInt("carID"+i,c.id).commit();
        }
        // carsNumber is written after the rows. Together with activeCarKey, the locale and the
        // flags, these use the same key names that loadSettings reads.
        prefs.edit().putInt("carsNumber",MainActivity.cars.size()).commit();
        prefs.edit().putInt("activeCarKey", MainActivity.activeCarIndex).commit();
        prefs.edit().putString("appLocaleKey",Common.language).commit();
        prefs.edit().putString("key_use_code",Common.useCode).commit();
        prefs.edit().putBoolean("key_use_accel",Common.useAccel).commit();
        prefs.edit().putInt("key_sms_counter", Common.smsCounter).commit();
        prefs.edit().putString("key_sms_counter_date",Common.smsCounterDate).commit();
        prefs.edit().putBoolean("key_use_vibrations",Common.useVibrations).commit();
        prefs.edit().putBoolean("key_use_manauth_notifications_sound",Common.manAuthNotificationsSound).commit();
        prefs.edit().putBoolean("key_use_sirene",Common.useSirene).commit();
        prefs.edit().putFloat("key_radar_calibrate_val",Common.radarCalibrateValue).commit();
        prefs.edit().putBoolean("key_first_run_flag",Common.firstRunFlag).commit();
        prefs.edit().putBoolean("key_isNotchFix",Common.notchFix).commit();
        prefs.edit().putBoolean("allowSMSKey",MainActivity.smsEnabled).commit();

        prefs.edit().putBoolean("key_required_sensors_exist", Common.requiredSensorsExist).commit();
        prefs.edit().putBoolean("key_simulate_sensors", Common.simulateSensors).commit();

        prefs.edit().putBoolean("key_debug_dont_save_sms", Common.debugDontSaveSms).commit();
        prefs.edit().putBoolean("key_debug_radar_sim_dist", Common.debugRadarSimDist).commit();
        prefs.edit().putBoolean("key_debug_radar_car_in_sight", Common.debugRadarCarInSight).commit();
        prefs.edit().putBoolean("key_debug_use_google_maps_api",Common.debugUseGoogleMapsApi).commit();
        prefs.edit().putBoolean("key_debug_test_details_appearance", Common.debugTestDetailsAppearance).commit();
        prefs.edit().putString("key_debug_info_url",Common.debugInfoUrl).commit();
        prefs.edit().putBoolean("key_debug_always_check_online_info", Common.debugAlwaysCheckOnlineInfo).commit();
        prefs.edit().putBoolean("key_debug_remove_aux", Common.debugRemoveAux).commit();
        prefs.edit().putBoolean("key_debug_test_parkometer", Common.debugTestParkometer).commit();

        // The BLE records and the two timeouts share one editor and are written by the single
        // commit at the end.
        SharedPreferences.Editor editor = prefs.edit();
        Log.debug(MainActivity.logTag, "Common saveSettings() vPairedBLEDevices.size(): " + MainActivity.pairedBleDevices.size());
        // Each record is serialised with Gson at its list index. Any entries past the new count
        // from an earlier, longer list stay in the file, but loadSettings never reads them because
        // it stops at the count.
        if(MainActivity.pairedBleDevices.size()>0){
            editor.putInt("key_ble_ble_devices_count", MainActivity.pairedBleDevices.size());
            for(int i=0;i<MainActivity.pairedBleDevices.size();i++){
                VehicleBleRecord aRec = MainActivity.pairedBleDevices.get(i);
                String json = new Gson().toJson(aRec);
                Log.debug(MainActivity.logTag,"["+i+"] "+json);
                if(json!=null) {
                    editor.putString("key_ble_device_in_vehicle_" + i, json);
                }
            }
        }else {
            // With no records the count is set to 0, which makes the next loadSettings clear
            // BleManager.jokerThreadRunning.
            editor.putString("key_ble_bonded_devices", "");
            editor.putInt("key_ble_ble_devices_count", 0);
        }

        editor.putInt("key_debugJokerManAuthDisconnectTimeSeconds", Common.jokerManAuthDisconnectSeconds);
        editor.putInt("key_jokerMovingAuthTimeoutSeconds", BLEJokerMovingService.jokerMovingAuthTimeoutSeconds);
        editor.commit();
    }

    /**
     * Shows a one-button info dialog on MainActivity.instance, and does nothing when there is no
     * instance. Tapping outside does not close it, but the OK button and the back key do. It
     * builds UI, so it must run on the main thread. Exceptions are printed and dropped.
     */
    public static void showDialog(String text){
        try {
            if (MainActivity.instance != null) {
                AlertDialog ad = new AlertDialog.Builder(MainActivity.instance)
                        .setTitle("")
                        .setMessage(text)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Empty handler, because the positive button dismisses the dialog by
                            // itself.
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        })
                        .show();
                ad.setCanceledOnTouchOutside(false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same dialog as showDialog, but the shown dialog is stored in the static dialog field,
     * replacing any earlier reference.
     */
    public static void showPersistentDialog(String text){
        try {
            if (MainActivity.instance != null) {
                dialog = new AlertDialog.Builder(MainActivity.instance)
                        .setTitle("")
                        .setMessage(text)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        })
                        .show();
                dialog.setCanceledOnTouchOutside(false);

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Stops and releases the latest one-shot player, then sets the field to null, so a second call
     * does nothing. If stop() throws, the release and the null assignment that follow are skipped.
     */
    public static void stopSound(){
        if(Common.soundPlayer!=null){
            try{
                Common.soundPlayer.stop();
                Common.soundPlayer.release();
                Common.soundPlayer=null;
            }catch(Exception e ){
                e.printStackTrace();
            }
        }

    }
    /**
     * Same sequence as stopSound, but for the alarm player, and the exception is written to the
     * app log.
     */
    public static void stopAlarm(){
        if(Common.alarmPlayer!=null){
            try{
                Common.alarmPlayer.stop();
                Common.alarmPlayer.release();
                Common.alarmPlayer = null;
            }catch(Exception e){
                Log.debug(MainActivity.logTag, "Common stopSoundAlarm() Exception:"+e );
            }
        }
    }

    /**
     * On API 23 and above, shows a warning and returns false when battery optimization applies to
     * this app or to the com.android.settingslib package. It returns true on older APIs, when
     * neither is optimized, or after any exception; a null MainActivity.instance ends in the catch
     * and also gives true. The settings button calls openBatterySettings, and the OK button only
     * dismisses.
     */
    public static boolean checkBatteryOptimizations(){
        try{
            PowerManager pm = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
            if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                // isIgnoringBatteryOptimizations is true for an exempt package, so the negation
                // means optimizations are on.
                boolean isBatteryOptimizationsOn = !pm.isIgnoringBatteryOptimizations(MainActivity.instance.getPackageName());
                boolean isBatteryOptimizationsOnSystemBLE = !pm.isIgnoringBatteryOptimizations("com.android.settingslib");

                Log.debug(MainActivity.logTag, "Common checkBatteryBatteryOptimizationsBLE() MainActivity.instance.getPackageName():"+MainActivity.instance.getPackageName());
                Log.debug(MainActivity.logTag, "Common checkBatteryBatteryOptimizationsBLE() isBatteryOptimizationsOn:"+isBatteryOptimizationsOn);
                Log.debug(MainActivity.logTag, "Common checkBatteryBatteryOptimizationsBLE() isBatteryOptimizationsOnSystemBLE:"+isBatteryOptimizationsOnSystemBLE);

                if(isBatteryOptimizationsOn || isBatteryOptimizationsOnSystemBLE) {
                    String text = MainActivity.instance.getResources().getString(R.string.battery_optimization_warning);
                    AlertDialog ad = new AlertDialog.Builder(MainActivity.instance)
                            .setTitle("")
                            .setMessage(text)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(R.string.settings2, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    openBatterySettings();
                                }

                            })
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    ad.setCanceledOnTouchOutside(false);
                    return false;
                }
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            Log.debug(MainActivity.logTag, "Common checkBatteryBatteryOptimizationsBLE() Exception:"+e.toString());
        }
        return true;
    }
    /**
     * Clears the stored SMS siren flag only when it is set, which avoids an extra disk write, then
     * stops the alarm player. AlarmStopTask calls it when the alarm times out.
     */
    static void disableSireneAndStopAlarm(Context context) {
        if (Common.getSmsSirene(context)) {
            Common.setSmsSirene(context, false);
        }
        Common.stopAlarm();
    }


    /**
     * Returns the versionName from the package manager, or "" if the lookup throws, including when
     * MainActivity.instance is null.
     */
    public static String getAppVersionName(){
        String vName = "";
        try {
            PackageInfo pInfo = MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0);
            vName = pInfo.versionName;

        }catch(Exception e){
            e.printStackTrace();
        }
        return vName;
    }

    /**
     * Today's date as yyyy-MM-dd, in the default locale and time zone.
     */
    public static String getCurrentDate(){
        DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        Date currentDate = new Date();
        cal.setTime(currentDate);
        return dfDate.format(currentDate);
    }


    /**
     * Joins date and time with ", ", giving text shaped yyyy-MM-dd, HH:mm:ss. Hours use the
     * 24-hour HH pattern.
     */
    public static String getCurrentDateTime(){
        DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        Date currentDate = new Date();
        cal.setTime(currentDate);
        return dfDate.format(currentDate)+", "+dfTime.format(currentDate);
    }

    /**
     * Current time as HH:mm:ss on a 24-hour clock.
     */
    public static String getCurrentTime(){
        DateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        Date currentDate = new Date();
        cal.setTime(currentDate);
        return dfTime.format(currentDate);
    }

    // highest car id + 1
    public static int getNextCarId(){
        // Starts from 0, so an empty list, or a list whose cars all have id 0, gives 1. For
        // example, ids [2, 7] give 8. This is the same rule as the id repair in loadSettings.
        int maxId = 0;
        if(MainActivity.cars.size()>0){
            for(int i = 0; i < MainActivity.cars.size(); i++){
                if(MainActivity.cars.get(i).id > maxId){
                    maxId = MainActivity.cars.get(i).id;
                }
            }
        }
        return maxId+1;
    }

    /**
     * Must run before any play method, since they all call soundManager directly.
     */
    public static void initSoundManager(Context context){
        soundManager = SoundManager.getInstance();
        soundManager.init(context);
    }
    /**
     * On API 26 and above, notifications count as enabled only when the app-level switch is on and
     * no channel has importance NONE, so one blocked channel makes the result false. An app with
     * no channels passes when the switch is on. Below API 26 only the app-level switch is checked.
     * Needs MainActivity.instance to be set.
     */
    public static boolean areNotificationsEnabled() {
        Log.info(MainActivity.logTag,"Common isNotificationsEnabled()");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) MainActivity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            // This local enabled hides the static Common.enabled, which is left unchanged.
            boolean enabled = mNotificationManager.areNotificationsEnabled();
            if(!enabled){
                return false;
            }else{
                List<NotificationChannel> channels = mNotificationManager.getNotificationChannels();
                for (int i=0; i<channels.size(); i++){
                    if(channels.get(i).getImportance()==NotificationManager.IMPORTANCE_NONE){
                        return false;
                    }
                }
            }
            return true;
        }else{
            NotificationManagerCompat nManager = NotificationManagerCompat.from(MainActivity.instance);
            return nManager.areNotificationsEnabled();
        }
    }

    /**
     * Returns true only when an active network exists and is connected or connecting. A null
     * context, no active network, or any exception gives false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        boolean networkAvailable = false;
        if(ctx!=null){
            try {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return networkAvailable;
    }

    /**
     * Cancels the alarm stop timer and drops it, and does nothing when none is set. It is called
     * from playAlarm before scheduling and from AlarmStopTask on the timer's own thread.
     */
    public static void cancelTimer(){

        Log.debug(MainActivity.logTag,"Common onDestroy()");
        if(alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer = null;
        }

    }

    /**
     * On API 23 and above, opens the system list of battery optimization exemptions when the app
     * is already exempt. Otherwise it opens the system request to exempt this package. It does
     * nothing on older APIs or when there is no MainActivity.instance.
     */
    static void openBatterySettings() {
        Log.info(MainActivity.logTag,"Common openBatterySettings()");
        try{
            if(MainActivity.instance!=null){
                String packageName = MainActivity.instance.getPackageName();

                if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    Intent intent = new Intent();
                    PowerManager pm = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
                    if(pm.isIgnoringBatteryOptimizations(packageName)){
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    }else{
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The data URI names the app to exempt, in the form package:<name>.
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    MainActivity.instance.startActivity(intent);
                }
            }

        }catch(Exception e){
            e.printStackTrace();
            Log.debug(MainActivity.logTag, "Common checkBatteryBatteryOptimizations() Exception:"+e.toString());
        }
    }

    /**
     * Opens this app's system details screen, where the user can change its permissions.
     * Uri.fromParts builds the package:<name> URI.
     */
    static void openPermissionsSettings() {
        Log.info(MainActivity.logTag,"Common openPermissionsSettings()");
        try{
            if(MainActivity.instance!=null){
                String packageName = MainActivity.instance.getPackageName();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", packageName, null);
                intent.setData(uri);
                MainActivity.instance.startActivity(intent);
            }

        }catch(Exception e){
            e.printStackTrace();
            Log.debug(MainActivity.logTag, "Common openPermissionsSettings() Exception:"+e.toString());
        }
    }

    /**
     * One-shot task that playAlarm schedules to run on the Timer's thread 60 seconds after
     * scheduling. It holds the context passed to playAlarm.
     */
    static class AlarmStopTask extends TimerTask {
        Context context;

        public AlarmStopTask(Context context){
            this.context = context;
        }

        @Override
        public void run() {
            // With a null context the siren flag and the alarm are left alone, but the timer is
            // still cancelled.
            if(context!=null)
                disableSireneAndStopAlarm(context);
            // its one task has run: the timer's thread ends
            cancelTimer();
        }
    }

    /**
     * Returns at once and does its work on a new thread. When useSirene is set, the thread sleeps
     * delay milliseconds and then, unless the ringer is silent or on vibrate, replaces the stop
     * timer and starts the looping alarm. When useSirene is false, the thread does nothing.
     */
    public static void playAlarm(final Context context, final int delay){
        Log.debug(MainActivity.logTag, "Common playAlarm()");
        new Thread(new Runnable() {

            public void run() {
                try{
                    if(useSirene) {
                        // The sleep comes before the ringer check, so the check sees the ringer
                        // mode as it is after the delay.
                        Thread.sleep(delay);
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
                            return;
                        }else {
                            //run the stop timer, in place of any earlier one
                            cancelTimer();
                            alarmTimer = new Timer();
                            // 60000 ms. AlarmStopTask then clears the SMS siren flag, stops
                            // alarmPlayer and cancels this timer.
                            alarmTimer.schedule(new AlarmStopTask(context), 60000); //stop after 60 seconds

                            // Stored in alarmPlayer so that stopAlarm and AlarmStopTask can stop
                            // and release it.
                            alarmPlayer = soundManager.playAlarmSound(R.raw.sound_alarm, true, true);
                        }
                    }


                }catch(Exception e){
                    e.printStackTrace();
                    Log.debug(MainActivity.logTag, "MainActivity playAlarm() Exception: "+e );
                }
            }
        }).start();
    }

    /**
     * Plays the beep once unless the ringer is silent or on vibrate. It runs on the caller's
     * thread, and the play helpers below repeat the same guard.
     */
    public static void playBeep(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
            return;
        }else {
            soundPlayer  = soundManager.playSound(R.raw.sound_beep, false, true);
        }

    }


    /**
     * Same guard as playBeep; plays the warning sound once into soundPlayer.
     */
    public static void playWarning(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
            return;
        }else {
            soundPlayer  = soundManager.playSound(R.raw.sound_warning, false, true);
        }

    }
    /**
     * Same guard; plays the chime once into soundPlayer.
     */
    public static void playChime(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
            return;
        }else {
            soundPlayer = soundManager.playSound(R.raw.sound_chime, false, true);
        }

    }
    /**
     * Same guard; plays the tick once into soundPlayer.
     */
    public static void playTick(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
            return;
        }else {
            soundPlayer = soundManager.playSound(R.raw.sound_tick, false, true);
        }
    }

    /**
     * Plays through playLoopSound and keeps the player in loopPlayer.
     */
    public static void playLoop(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
            return;
        }else {
            loopPlayer  = soundManager.playLoopSound(R.raw.sound_loop, false, true);
        }
    }

    /**
     * A new thread sleeps delay milliseconds, checks the ringer, then plays
     * R.raw.sound_pc_programmer_disconnect into soundPlayer. The method returns at once.
     */
    public static void playPCProgrammerConnected(final Context context,final int delay){
        Log.debug(MainActivity.logTag, "Common playPCProgrammerConnected()");
        new Thread(new Runnable() {
            public void run() {

                try{
                    // An interrupt during the sleep goes to the catch, so no sound plays.
                    Thread.sleep(delay);
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
                        return;
                    }else {
                        soundPlayer = soundManager.playSound(R.raw.sound_pc_programmer_disconnect, false, true);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Log.debug(MainActivity.logTag, "Common playPCProgrammerConnected() Exception: "+e );
                }
            }
        }).start();
    }

    /**
     * Same delayed pattern, playing R.raw.sound_car_power into soundPlayer after delay
     * milliseconds unless the ringer is silent or on vibrate.
     */
    public static void playPowerSupplyChange(final Context context, final int delay ){
        Log.debug(MainActivity.logTag, "Common playPowerSupplyChange()");
        new Thread(new Runnable() {
            public void run() {
                try{
                    Thread.sleep(delay);
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
                        return;
                    }else {
                        soundPlayer = soundManager.playSound(R.raw.sound_car_power, false, true);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Log.debug(MainActivity.logTag, "Common playPowerSupplyChange() Exception; "+e );
                }
            }
        }).start();
    }
}
