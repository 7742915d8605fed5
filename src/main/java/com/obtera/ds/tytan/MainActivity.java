/*
 * Activity that hosts the screens. onCreate loads settings, locale, history and sounds, wires the
 * four tabs to Navigator and starts BLE on Lollipop and later. It then replays stored car SMS
 * replies and shows either the passcode screen or Home. The static car list, active index and
 * instance are shared with the other screens. instance is set in onCreate and cleared in
 * onDestroy. The passcode on return works in two steps: onStop arms codeDue, and onResume consumes
 * it through onStartupHook. Car commands from the onClick_* handlers go through bleReady to
 * HomeFragment, or else to smsCommand. The car's reply SMS comes back through processSmsBody.
 */
package com.obtera.ds.tytan;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obtera.ds.ble.BleManager;

import common.BleProgressListener;
import common.VehicleBleRecord;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The app's only screen host: loads the settings, cars and history, starts BLE, and swaps the
 * screens (through Navigator) into R.id.mainActivity_container under the Home, Cars, History and
 * More tabs. Commands go by BLE when the active car's unit is connected, else by SMS.
 */
public class MainActivity extends FragmentActivity implements BleProgressListener {

    /**
     * The live activity. The static helpers return or do nothing while it is null:
     * startShortVibration, checkBlePermissions and showBatteryOptimizationDialog.
     */
    public static MainActivity instance;
    public static String logTag = "TytanGPS";
    public static Vector<Car> cars = new Vector<Car>();
    /**
     * Index into cars. It can point past the end, for example into an empty list, so read the car
     * through getActiveCar, which returns null then.
     */
    public static int activeCarIndex = 0;
    public static Vector<VehicleBleRecord> pairedBleDevices = new Vector<VehicleBleRecord>();
    public static boolean smsEnabled = true;
    /** Set before leaving for another activity or dialog: no passcode when coming back. */
    public static boolean temporaryEnterCodeDisabled = false;
    /** Set before a recreate: the next start skips the enter-code screen. */
    public static boolean enterCodeSkipped = false;
    public static boolean launchedFromParkometer = false;

    /**
     * True from onPause until the next onResume.
     */
    public boolean inBackground = false;
    /**
     * Armed in onStop and consumed by the next onStartupHook.
     */
    boolean codeDue = false;
    /**
     * Makes the no-vehicles dialog show at most once per activity instance.
     */
    boolean noCarsWarned = false;
    EnterCodeView enterCodeView;
    ProgressBar bleProgress;
    SensorEventListener proximityListener;
    /**
     * The single pending timeout for a configuration SMS. startWriteConfigTimeout replaces it and
     * processSmsBody cancels it.
     */
    Timer writeConfigTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        inBackground = false;
        // Loaded first: setLocale reads Common.language, and later steps read Common.useAccel and
        // Common.useCode.
        Common.loadSettings(this);
        Common.setLocale(this, Common.language);
        new History(this);
        Common.initSoundManager(this);
        setContentView(R.layout.activity_main);
        // False when the intent lacks the extra.
        launchedFromParkometer = getIntent().getBooleanExtra(ParkingmeterFragment.launchFromAlarmExtra, false);

        findViewById(R.id.tab_home).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onClickHome(v); }
        });
        findViewById(R.id.tab_cars).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onClickCars(v); }
        });
        findViewById(R.id.tab_history).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Navigator.showHistoryFragment(MainActivity.this); }
        });
        findViewById(R.id.tab_more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Navigator.showMoreFragment(MainActivity.this); }
        });

        // Below API 21 the BLE listener, init and state updates are all skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set before initBLE so that any progress reported during init reaches
            // setBleProgressVisible.
            BleManager.bleProgressListener = this;
            BleManager.initBLE(this);
            BleManager.updateBLEStateForVehicle(this, true);
            BleManager.updateBLEServiceState(this);
        }
        registerProximitySensor(Common.useAccel);
        refreshNotchVisibility();
        checkSmsPermissions();

        // SMS replies that arrived while the app was closed (stored by SMSReceiver)
        if (Common.getSmsBody(this)) {
            SharedPreferences sp = getSharedPreferences("com.obtera.ds.tytan.smsbodies", Context.MODE_PRIVATE);
            // Replies are stored under numbered keys: for n stored, sms_body0 … sms_body(n-1),
            // each with its sms_body_car_indexN. A missing index defaults to -1, which
            // processSmsBody turns into an empty car name.
            int n = sp.getInt("sms_bodies_number", 0);
            for (int i = 0; i < n; i++)
                processSmsBody(sp.getString("sms_body" + i, ""), sp.getInt("sms_body_car_index" + i, -1));
            // The flag and count are reset after the replay so the same replies are not shown
            // again on the next start. commit writes synchronously.
            Common.setSmsBody(this, false);
            sp.edit().putInt("sms_bodies_number", 0).commit();
        }

        // With a passcode, the tab bar stays hidden until initHomeView shows it. The code screen
        // gets action 5 when launched from the parking alarm and 3 otherwise. enterCodeSkipped
        // bypasses this for one create only.
        if (isAppCodeProtected() && !enterCodeSkipped) {
            findViewById(R.id.tab_bar).setVisibility(View.GONE);
            Navigator.showEnterCodeFragment(this, -1, R.id.mainActivity_container, launchedFromParkometer ? 5 : 3);
        } else {
            initHomeView();
            if (launchedFromParkometer) {
                Navigator.showParkingmeterFragment(this, false);
                setTabSelection(false, false, false, true);
                // Cleared after use so that the next create is not treated as started from the
                // alarm.
                launchedFromParkometer = false;
            }
        }
        // Both one-shot flags are reset after every create, whichever branch ran.
        enterCodeSkipped = false;
        temporaryEnterCodeDisabled = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;
        // Also runs after the first onCreate. codeDue is still false then, so the passcode is not
        // asked twice.
        onStartupHook();
    }

    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving with temporaryEnterCodeDisabled set does not arm the passcode for the return.
        codeDue = !temporaryEnterCodeDisabled;
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when Navigator.pressBack returns true.
        if (Navigator.pressBack(this))
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 121: the Bluetooth enable request of BleManager
        if (requestCode == 121 && resultCode == RESULT_OK)
            BleManager.updateBLEStateForVehicle(this, true);
        // JokerControlActivity (More, 11877) closes once the fob has started bonding: ask for its button
        if (data != null && "JC_DATA_PAIR_STARTED".equals(data.getStringExtra("com.obtera.ds.jokercontrol.jcdata")))
            new AlertDialog.Builder(this).setMessage(R.string.joker_bond_info)
                    .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    protected void onDestroy() {
        // The proximity listener is removed through registerProximitySensor(false).
        BleManager.destroyBLE();
        registerProximitySensor(false);
        Common.cancelTimer();
        // A newer instance may already exist when this one is destroyed, for example after a
        // recreate. Only the current instance clears the static references, so the newer one keeps
        // its own.
        if (instance == this) {
            instance = null;
            BleManager.bleProgressListener = null;
        }
        super.onDestroy();
    }

    /**
     * Used by every car getter. With 3 cars, 0 to 2 are valid, while -1 and 3 are not.
     */
    static boolean isValidCarIndex(int index) {
        return index >= 0 && index < cars.size();
    }

    public static Car getActiveCar() {
        return isValidCarIndex(activeCarIndex) ? cars.get(activeCarIndex) : null;
    }

    public static int getCarIdAt(int index) {
        // Returns -1 when the index is out of range.
        return isValidCarIndex(index) ? cars.get(index).id : -1;
    }

    public static int getActiveCarId() {
        return getCarIdAt(activeCarIndex);
    }

    public static String getActiveCarTitle() {
        Car c = getActiveCar();
        // Never null: an empty string when there is no active car or it has no title.
        return c == null || c.title == null ? "" : c.title;
    }

    public static String getActiveCarName() {
        return getActiveCarTitle();
    }

    public static String getCarName() {
        return getActiveCarTitle();
    }

    public boolean hasActiveCar() {
        return getActiveCar() != null;
    }

    public boolean isDeviceConnected() {
        // Same result as hasActiveCar.
        return hasActiveCar();
    }

    public boolean isAppCodeProtected() {
        // Protected whenever Common.useCode is non-empty.
        return Common.useCode != null && Common.useCode.length() > 0;
    }

    public boolean isValidPhoneNumber(String number) {
        if (number == null) return false;
        // Spaces are removed before the check, so "12 345" becomes "12345". That passes the length
        // test of 5 and then goes to PhoneNumberUtils.isGlobalPhoneNumber.
        number = number.replace(" ", "");
        return number.length() >= 5 && PhoneNumberUtils.isGlobalPhoneNumber(number);
    }

    public int getConnectionTypeIcon() {
        Car c = getActiveCar();
        // connectionType 101 gives the red icon and 102 gives status_ok. Any other value, or no
        // active car, gives the default icon.
        if (c != null && c.connectionType == 101) return R.drawable.caricon_red;
        if (c != null && c.connectionType == 102) return R.drawable.status_ok;
        return R.drawable.caricon;
    }

    public static void startShortVibration() {
        if (instance == null || !Common.useVibrations) return;
        try {
            Vibrator vibrator = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
            // Pattern {10, 45}: wait 10 ms, then vibrate 45 ms. A repeat index of -1 plays it
            // once.
            if (vibrator != null) vibrator.vibrate(new long[]{10, 45}, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isLargeScreen(Context c) {
        // True for the large and xlarge size classes, since their mask values are at or above
        // LARGE.
        return c != null && (c.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void showBatteryOptimizationDialog() {
        if (instance != null) Common.checkBatteryOptimizations();
    }

    /** Requests what is not granted yet; true when everything is granted. */
    boolean requestMissing(String[] permissions, int requestCode) {
        // Only permissions not yet granted are requested. For example, with SEND_SMS granted and
        // RECEIVE_SMS not, only RECEIVE_SMS is asked for. The method returns false as soon as a
        // request goes out, before the user answers.
        Vector<String> missing = new Vector<String>();
        for (String p : permissions)
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        if (missing.isEmpty()) return true;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean checkBlePermissions() {
        if (instance == null) return false;
        // Android 12 and later need the three Bluetooth runtime permissions, while earlier
        // versions need fine location. Both paths use request code 1211.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return instance.requestMissing(new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE}, 1211);
        return instance.requestMissing(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1211);
    }

    public void checkSmsPermissions() {
        requestMissing(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, 1210);
    }

    public void requestPermission(String permission, int requestCode, boolean needsAnyway, String rationale) {
        // Requests the permission only when needsAnyway is false.
        if (!needsAnyway) requestMissing(new String[]{permission}, requestCode);
    }

    /** Called by SMSReceiver with the car replies stored: starts the app, which then shows them. */
    public static void checkSms(Context ctx) {
        try {
            Intent intent = new Intent(ctx, MainActivity.class);
            // NEW_TASK is required because ctx may be a non-activity context, such as the
            // receiver's.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.debug(logTag, "MainActivity checkSms() Exception:" + e);
        }
    }

    public void initHomeView() {
        // Shows the tab bar again after the passcode path in onCreate hid it.
        findViewById(R.id.tab_bar).setVisibility(View.VISIBLE);
        Navigator.showHomeFragment(this, false, false);
    }

    public void onClickHome(View v) {
        Navigator.showHomeFragment(this, false, false);
    }

    public void onClickCars(View v) {
        Navigator.showCarsFragment(this);
    }

    public void openCarSetup(boolean isNewCar) {
        Navigator.showEditCarFragment(this, isNewCar);
    }

    // the car list's "Add vehicle" button
    public void onClickAddCar(View v) {
        openCarSetup(true);
    }

    public void openHijackMenu() {
        Navigator.showHijackFragment(this);
    }

    public void openNavigatorPage(boolean routing, int usedAction) {
        Navigator.showMapsFragment(this, routing, usedAction);
    }

    public void showFragment(boolean routing, int usedAction) {
        openNavigatorPage(routing, usedAction);
    }

    // The entries of the More screen (android:onClick in fragment_more)
    public void onClickService(View v) {
        Navigator.showServiceFragment(this);
    }

    public void onClickSettings(View v) {
        Navigator.showSettingsFragment(this);
    }

    public void onClickHelp(View v) {
        Navigator.showHelpFragment(this);
    }

    public void onClickAbout(View v) {
        Navigator.showAboutFragment(this);
    }

    public void onClickParkingmeter(View v) {
        Navigator.showParkingmeterFragment(this, false);
    }

    /** The device configuration comes back as last sent (DeviceConfFragment.saveConfiguration keeps it). */
    public void onClickDeviceConf(View v) {
        SharedPreferences sp = getSharedPreferences(Config.prefsName, Context.MODE_PRIVATE);
        Vector numbers = new Vector(), signals = new Vector();
        for (int i = 0; i < sp.getInt(DeviceConfFragment.phonesCountKey, 0); i++) {
            numbers.add(sp.getString(DeviceConfFragment.phoneNumberKeyPrefix + i, ""));
            signals.add(sp.getInt(DeviceConfFragment.phoneConfigKeyPrefix + i, 0));
        }
        Navigator.showDeviceConfFragment(this, numbers, signals, sp.getString(DeviceConfFragment.pinKey, ""));
    }

    /** The AUX header of More: the Aux page, whose back and swipe return to More. */
    public void onClickAux(View v) {
        Navigator.showAuxFragment(this, false, false, true);
    }

    /** Swipe on the Aux page: back to More when it was opened from there, else to Home. */
    public void switchPage(boolean next, boolean reverseSwipe) {
        // Example: a swipe with reverseSwipe false and next true shows Home with false as its last
        // argument.
        if (reverseSwipe)
            Navigator.showMoreFragment(this);
        else
            Navigator.showHomeFragment(this, true, !next);
    }

    /** Horizontal swipe on Home, or the proximity sensor: opens the Aux page. */
    public void onProximityTriggered(boolean right, boolean fromSensor) {
        // Works only while Home is showing. Elsewhere the swipe or sensor does nothing.
        if (HomeFragment.instance != null && HomeFragment.instance.isVisible())
            Navigator.showAuxFragment(this, true, right, false);
    }

    public void registerProximitySensor(boolean enable) {
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return;
        // Any earlier listener is removed first, so repeated calls never leave two registered.
        // With enable false, the call only unregisters.
        if (proximityListener != null) {
            sm.unregisterListener(proximityListener);
            proximityListener = null;
        }
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (!enable || sensor == null) return;
        proximityListener = new SensorEventListener() {
            public void onSensorChanged(SensorEvent event) {
                // Near means a reading below the sensor's maximum range. With a 5 cm sensor, 0
                // triggers and 5 does not. Each near reading triggers again.
                if (event.values[0] < event.sensor.getMaximumRange()) onProximityTriggered(true, true);
            }

            public void onAccuracyChanged(Sensor s, int accuracy) {
            }
        };
        sm.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void setTabSelection(boolean home, boolean cars, boolean history, boolean more) {
        findViewById(R.id.tab_home).setSelected(home);
        findViewById(R.id.tab_cars).setSelected(cars);
        findViewById(R.id.tab_history).setSelected(history);
        findViewById(R.id.tab_more).setSelected(more);
    }

    /** After a language change on Settings: the tab labels in the new locale, the highlight kept. */
    public void selectStatusTab() {
        // The locale is applied before the labels reload so that setText resolves strings in the
        // new language. Tab selection is not touched.
        Common.setLocale(this, Common.language);
        ((android.widget.TextView) findViewById(R.id.tab_home)).setText(R.string.home);
        ((android.widget.TextView) findViewById(R.id.tab_cars)).setText(R.string.tab_cars);
        ((android.widget.TextView) findViewById(R.id.tab_history)).setText(R.string.history);
        ((android.widget.TextView) findViewById(R.id.tab_more)).setText(R.string.tab_more);
    }

    public void refreshNotchVisibility() {
        View notch = findViewById(R.id.notch_layout);
        // Shown or hidden by Common.notchFix. A passcode overlay, when present, follows the same
        // setting.
        if (notch != null) notch.setVisibility(Common.notchFix ? View.VISIBLE : View.GONE);
        if (enterCodeView != null) enterCodeView.refreshNotchVisibility();
    }

    public void refreshConnectionType() {
        if (HomeFragment.instance != null) HomeFragment.instance.refreshVehicleName();
    }

    /** Asks for the app passcode when the app comes back from the background, once. */
    public void onStartupHook() {
        // The view is built on first need. Later it is shown again only if it is hidden.
        if (codeDue && isAppCodeProtected() && !temporaryEnterCodeDisabled && !enterCodeSkipped) {
            if (enterCodeView == null)
                enterCodeView = new EnterCodeView(this, R.layout.fragment_enter_code);
            else if (!enterCodeView.visible)
                enterCodeView.showView();
        }
        // Cleared on every resume, whether or not the code was asked, so each return from the
        // background asks at most once.
        codeDue = false;
        temporaryEnterCodeDisabled = false;
        enterCodeSkipped = false;
    }

    public void showNoCarsWarning() {
        // Does nothing once any car exists or after the first warning. OK opens the new-car setup.
        if (cars.size() > 0 || noCarsWarned) return;
        noCarsWarned = true;
        new AlertDialog.Builder(this)
                .setMessage(R.string.no_vehicles_config)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openCarSetup(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** First run: the start information, shown until it is confirmed. Else (About's OK): back to More. */
    public void showExitDialog(boolean firstRun) {
        // Not the first run: just back to More.
        if (!firstRun) {
            Navigator.showMoreFragment(this);
            return;
        }
        AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.first_run_desc)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set and saved only on OK. Touches outside do not close the
                        // dialog (see below).
                        Common.firstRunFlag = true;
                        Common.saveSettings(MainActivity.this);
                    }
                })
                .show();
        ad.setCanceledOnTouchOutside(false);
    }

    void refreshHome() {
        if (HomeFragment.instance != null) HomeFragment.instance.refreshHomeView();
    }

    public void showPleaseWaitEvent() {
        // Home mode 2 with a fresh time. refreshHome redraws only if a Home fragment exists.
        HomeFragment.homeMode = 2;
        HomeFragment.lastUpdateTime = System.currentTimeMillis();
        refreshHome();
    }

    /** The configuration SMS is unconfirmed when no reply comes within 2 minutes. */
    public void startWriteConfigTimeout() {
        // Any earlier timeout is cancelled, so only the latest send counts. After 120000 ms (2
        // minutes), an unacknowledged write clears the flag and shows the SMS error. The error is
        // posted to the UI thread because TimerTask runs on the timer's thread.
        if (writeConfigTimer != null) writeConfigTimer.cancel();
        writeConfigTimer = new Timer();
        writeConfigTimer.schedule(new TimerTask() {
            public void run() {
                if (Common.getSmsWriteConfig(MainActivity.this)) {
                    Common.setSmsWriteConfig(MainActivity.this, false);
                    runOnUiThread(new Runnable() {
                        public void run() { SMS.showSmsError(); }
                    });
                }
            }
        }, 120000);
    }

    public void setBleProgressVisible(final boolean visible, boolean unconfirmed) {
        // Posted to the UI thread since BLE may call this from other threads. The spinner is added
        // centred on first use and only toggled afterwards.
        runOnUiThread(new Runnable() {
            public void run() {
                if (bleProgress == null) {
                    bleProgress = new ProgressBar(MainActivity.this);
                    addContentView(bleProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
                bleProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    boolean bleReady() {
        // Stops the alarm and resets Navigator.state even when it returns false. smsCommand
        // repeats both steps.
        Common.stopAlarm();
        Navigator.state = 0;
        return hasActiveCar() && HomeFragment.isBLEReady(this);
    }

    /** Records the history event and sends its SMS to the active car; refused with no car. */
    void smsCommand(int eventId, String pin) {
        Common.stopAlarm();
        Navigator.state = 0;
        // Without an active car: a toast only, with nothing added to History and no SMS sent.
        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.info_noactivecar, Toast.LENGTH_SHORT).show();
            return;
        }
        // The event is recorded before sending. Ids outside the switch are recorded without an
        // SMS.
        History.instance.addEvent(this, eventId, -1, getActiveCarTitle());
        switch (eventId) {
            case 1: SMS.sendCommand040B00(); break;        // position
            case 2: SMS.sendStatusCommand040800(); break;  // status
            case 3: SMS.sendCommand040C00(); break;        // engine start
            case 4: SMS.sendCommand040D00(); break;        // engine stop
            case 5: SMS.sendCommand040100(); break;        // lock
            case 6: SMS.sendCommand040200(); break;        // unlock
            case 19: SMS.setValetPin(pin); break;
            // the silent variants carry the payloads BleManager sends for CFD0, CFD1 and CFD2
            case 22: SMS.sendCommand05220101(); break;
            case 23: SMS.sendCommand05220102(); break;
            case 24: SMS.sendCommand05230101(); break;
        }
    }

    public void onClick_Lock(View v) {
        // Lock goes by BLE when ready, else by SMS as event 5. The handlers below follow the same
        // pattern.
        if (bleReady()) HomeFragment.doCommandBLELock(this);
        else smsCommand(5, null);
    }

    public void onClick_Unlock(View v) {
        if (bleReady()) HomeFragment.doCommandBLEUnlock(this);
        else smsCommand(6, null);
    }

    public void onClick_LockSilent(View v) {
        if (bleReady()) HomeFragment.doCommandBLELockSilent(this);
        else doCommandLockSilent();
    }

    public void onClick_LockSilentNoInternalSensors(View v) {
        if (bleReady()) HomeFragment.doCommandBLELockSilentNoInternalSensors(this);
        else doCommandLockSilentNoInternalSensors();
    }

    public void onClick_UnlockSilent(View v) {
        if (bleReady()) HomeFragment.doCommandBLEUnlockSilent(this);
        else doCommandUnlockSilent();
    }

    public void doCommandLockSilent() {
        smsCommand(22, null);
    }

    public void doCommandLockSilentNoInternalSensors() {
        smsCommand(23, null);
    }

    public void doCommandUnlockSilent() {
        smsCommand(24, null);
    }

    public void onClick_GPS(View v) {
        // Position and status requests always go by SMS.
        smsCommand(1, null);
    }

    public void onClick_Status(View v) {
        smsCommand(2, null);
    }

    public void doCommandStartEngine() {
        smsCommand(3, null);
    }

    public void doCommandStopEngine() {
        smsCommand(4, null);
    }

    /** The car PIN opens the hijack screen (EnterCodeFragment action 2). */
    public void onClick_Hijack(View v) {
        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.info_noactivecar, Toast.LENGTH_SHORT).show();
            return;
        }
        // Action 2 on the code screen opens the hijack menu once the code is accepted.
        Navigator.showEnterCodeFragment(this, R.string.enter_code_hijack_title, R.id.mainActivity_container, 2);
    }

    /** Arms the car after its PIN was confirmed on the configuration screen. */
    public void sendCommandWithConfirm() {
        // Follows onClick_Lock's rule, so BLE is used when ready and SMS otherwise.
        onClick_Lock(null);
    }

    /** The valet PIN from SetPINValetDialog. */
    public void sendCustomCommand(String pin) {
        smsCommand(19, pin);
    }

    /** A reply SMS of cars[carIndex]: into History, onto Home, and the position, alarm or acknowledgement it carries. */
    public void processSmsBody(String body, int carIndex) {
        Log.debug(logTag, "MainActivity processSmsBody():" + body);
        // An empty or null reply is dropped before it reaches History.
        if (body == null || body.length() == 0) return;
        // An invalid index, such as the stored default -1, gives an empty car name.
        String carName = isValidCarIndex(carIndex) ? cars.get(carIndex).title : "";
        // Parser sets lastStatus to the reply's type (event less 1000) and the position it carries
        String text = Parser.parseHexForDisplay(this, body);
        // The Parser statics must be read after parseHexForDisplay, or they hold the previous
        // reply's values. A reading of (0, 0) counts as no position.
        boolean position = Parser.latitude != 0 || Parser.longitude != 0;
        // For example, lastStatus 11 gives 1011, which takes the alarm branch below.
        int eventId = 1000 + Parser.lastStatus;
        History.instance.addEventWithCode(this, eventId, -1, body, carName);
        HomeFragment.homeMode = 3;
        HomeFragment.lastUpdateTime = System.currentTimeMillis();
        refreshHome();

        // any reply of the car while a configuration is being written acknowledges it
        if (Common.getSmsWriteConfig(this)) {
            Common.setSmsWriteConfig(this, false);
            if (writeConfigTimer != null) writeConfigTimer.cancel();
        }

        int popupMode = 0;
        // Position takes precedence: a reply carrying both a position and event 1001 shows only
        // the map popup and no alarm.
        if (position) {
            RadarFragment.carLatitude = Parser.latitude;
            RadarFragment.carLongitude = Parser.longitude;
            RadarFragment.carName = carName;
            // The radar opens only when it had asked for the position. Otherwise only the shared
            // coordinates are updated.
            if (RadarFragment.gpsRequested) Navigator.showRadarFragment(this, true);
            MapsFragment.latitude = Parser.latitude;
            MapsFragment.longitude = Parser.longitude;
            MapsFragment.titleText = carName;
            MapsFragment.subtitleText = Common.getCurrentDateTime();
            popupMode = 1;
        } else if (eventId == 1001 || eventId == 1011) {
            Common.setSmsSirene(this, true);
            Common.playAlarm(this, 0);
            Parser.showNotification(this, History.instance.getEventDescription(eventId), carName, false, Common.useVibrations);
            popupMode = 2;
        }
        // Only position (1) and alarm (2) replies get a popup. Other replies only update History
        // and Home.
        if (popupMode > 0) {
            PopupDialog popup = new PopupDialog(this);
            popup.setMode(popupMode);
            popup.setTitleText(carName);
            popup.setMessageText(text);
            popup.latitude = Parser.latitude;
            popup.longitude = Parser.longitude;
            popup.locationName = carName;
            popup.locationAddress = Common.getCurrentDateTime();
            popup.show();
        }
    }
}
