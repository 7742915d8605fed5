/*
 * Runs the AUX screen of the main menu. It shows the active car's AUX name, duration and icon, and
 * sends AUX on or off when the user long-presses a button. sendAuxOn and sendAuxOff pick the BLE
 * path when HomeFragment reports BLE ready, and the SMS path otherwise. Views are looked up in
 * onActivityCreated, after onCreateView has inflated the layout. A Timer started there refreshes
 * the clock and BLE indicators each second until onDestroy cancels it, and swipes on the touch
 * layout are handed to an OnSwipeListener that asks MainActivity to switch pages.
 */
package com.obtera.ds.tytan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ble.BleManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own touch listener so raw touches on the touch layout can be forwarded to
 * swipeListener.
 */
public class AuxFragment extends Fragment implements View.OnTouchListener {
    ImageView bleIcon;
    TextView bleStatusText;
    Button auxOnButton;
    Button auxOffButton;
    TextView titleText;
    TextView carInfoText;
    TextView clockText;
    TextView dateText;
    ImageView carImage;
    ImageView logoImage;
    RelativeLayout rootLayout;
    RelativeLayout touchLayout;
    ScrollView scrollView;
    OnSwipeListener swipeListener;
    /**
     * Static, so one setting is shared by every instance; it is passed unchanged as the second
     * argument of switchPage for both swipe directions.
     */
    public static boolean reverseSwipe = false;
    /**
     * Null before onActivityCreated and again after onDestroy.
     */
    Timer refreshTimer;

    /**
     * Builds the text shown after the AUX name on the car info line. Values below 59 become plain
     * seconds, so 0 gives (0s). Values from 59 to 65534 are split into hours, minutes and seconds,
     * leaving out zero parts: 3725 gives hours 1, rest 125, minutes 2, secs 5, so the result is
     * (1h 2min 5s), while 3600 gives (1h ) with its trailing space. A value above 65535 matches
     * neither branch and yields ().
     */
    static String formatDuration(int seconds) {
        String str = "";
        // 65535 marks an unset duration
        if (seconds == 65535) {
            return str;
        }
        if (seconds < 59) {
            str = seconds + "s";
        } else if (seconds < 65535) {
            int hours = seconds / 3600;
            int rest = seconds - (hours * 3600);
            int minutes = rest / 60;
            int secs = rest - (minutes * 60);
            if (hours > 0) {
                str = hours + "h ";
            }
            if (minutes > 0) {
                str = str + minutes + "min ";
            }
            if (secs > 0) {
                str = str + secs + "s";
            }
        }
        return "(" + str + ")";
    }

    /**
     * SMS path for AUX on. It is static but dereferences MainActivity.instance, so the main
     * activity must exist. With an active car it records History event 11 with the car's title and
     * then sends; without one it only shows the no-active-car toast.
     */
    public static void doCommandAuxOn() {
        Log.write(MainActivity.logTag, "AuxFragment doCommand_AuxOn()");
        if (MainActivity.instance.hasActiveCar()) {
            History.instance.addEvent(MainActivity.instance, 11, -1, MainActivity.getActiveCarTitle());
            SMS.sendAuxOnCommand();
            return;
        }
        Toast.makeText(MainActivity.instance, R.string.info_noactivecar, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same flow as doCommandAuxOn for AUX off, recording event 12 and sending through
     * SMS.sendCommand041100.
     */
    public static void doCommandAuxOff() {
        Log.write(MainActivity.logTag, "AuxFragment doCommand_AuxOff()");
        if (MainActivity.instance.hasActiveCar()) {
            History.instance.addEvent(MainActivity.instance, 12, -1, MainActivity.getActiveCarTitle());
            SMS.sendCommand041100();
            return;
        }
        Toast.makeText(MainActivity.instance, R.string.info_noactivecar, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps a stored AUX icon number to a drawable: 1 to 8 select car_car through car_car8. Any
     * other value, including 0 and negatives, gets the transparent drawable. The parameter is
     * reused to carry the chosen resource id to the return.
     */
    public static int getCarIconRes(int i) {
        int defaultRes = R.drawable.car_transparent;
        switch (i) {
            case 1:
                i = R.drawable.car_car;
                break;
            case 2:
                i = R.drawable.car_car2;
                break;
            case 3:
                i = R.drawable.car_car3;
                break;
            case 4:
                i = R.drawable.car_car4;
                break;
            case 5:
                i = R.drawable.car_car5;
                break;
            case 6:
                i = R.drawable.car_car6;
                break;
            case 7:
                i = R.drawable.car_car7;
                break;
            case 8:
                i = R.drawable.car_car8;
                break;
            default:
                return defaultRes;
        }
        return i;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * BLE path for AUX on. It does nothing unless BleManager.autoRetryEnabled is set, and it sends
     * only when the BLE link is connected to the active car. When the link is not connected,
     * nothing is sent and no SMS is tried from here. The history write (event 20) and the homeMode
     * change run on a new thread, so the send and the toast below do not wait for them. The BLE
     * command itself is issued only on API 21 or newer, while the toast shows either way.
     */
    void doCommandBleAuxOn(final Context context) {
        Log.write(MainActivity.logTag, "AuxFragment doCommandBLE_AuxOn()");
        if (BleManager.autoRetryEnabled) {
            try {
                if (context == null) {
                    Log.write(MainActivity.logTag, "AuxFragment doCommandBLE_AuxOn() ctx == null");
                }
                // Reset before the connection check, so it is cleared even when no command goes
                // out.
                Navigator.state = 0;
                if (BleManager.isConnectedForVehicle(MainActivity.getActiveCarId())) {
                    Common.stopAlarm();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                History.instance.addEvent(context, 20, -1, MainActivity.getActiveCarTitle());
                                if (MainActivity.instance != null) {
                                    HomeFragment.homeMode = 2;
                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.write(MainActivity.logTag, "AuxFragment doCommandBLE_AuxOn() Thread Exception:" + e.toString());
                            }
                        }
                    }).start();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        BleManager.sendAuxOnCommand(context, MainActivity.getActiveCarId());
                    }
                    Toast.makeText(context, context.getResources().getString(R.string.info_sending_type_BLE) + " " + context.getResources().getString(R.string.command_auxon), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.write(MainActivity.logTag, "AuxFragment doCommandBLE_AuxOn() Exception:" + e.toString());
            }
        }
    }

    /**
     * Mirror of doCommandBleAuxOn for AUX off, with the same guards, history event 21 and
     * BleManager.sendAuxOffCommand.
     */
    void doCommandBleAuxOff(final Context context) {
        Log.write(MainActivity.logTag, "AuxFragment doCommandBLE_AuxOff()");
        if (BleManager.autoRetryEnabled) {
            try {
                if (context == null) {
                    Log.write(MainActivity.logTag, "AuxFragment doCommandBLE_AuxOff() ctx == null");
                }
                Navigator.state = 0;
                if (BleManager.isConnectedForVehicle(MainActivity.getActiveCarId())) {
                    Common.stopAlarm();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                History.instance.addEvent(context, 21, -1, MainActivity.getActiveCarTitle());
                                if (MainActivity.instance != null) {
                                    HomeFragment.homeMode = 2;
                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.write(MainActivity.logTag, "AuxFragment doCommandBLE_AuxOff() Thread Exception:" + e.toString());
                            }
                        }
                    }).start();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        BleManager.sendAuxOffCommand(context, MainActivity.getActiveCarId());
                    }
                    Toast.makeText(context, context.getResources().getString(R.string.info_sending_type_BLE) + " " + context.getResources().getString(R.string.command_auxoff), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.write(MainActivity.logTag, "AuxFragment doCommandBLE_AuxOff() Exception:" + e.toString());
            }
        }
    }

    /**
     * Long-press entry point for AUX on. It stops any alarm and resets Navigator.state first. With
     * an active car it prefers BLE when HomeFragment.isBLEReady says so, and falls back to SMS
     * otherwise. doCommandAuxOn repeats the active-car check, so it can also be called on its own.
     */
    public void sendAuxOn() {
        Common.stopAlarm();
        Navigator.state = 0;
        if (!MainActivity.instance.hasActiveCar()) {
            Toast.makeText(MainActivity.instance, R.string.info_noactivecar, Toast.LENGTH_SHORT).show();
        } else if (HomeFragment.isBLEReady(MainActivity.instance)) {
            doCommandBleAuxOn(MainActivity.instance);
        } else {
            doCommandAuxOn();
        }
    }

    /**
     * Same choice as sendAuxOn, sending AUX off instead.
     */
    public void sendAuxOff() {
        Common.stopAlarm();
        Navigator.state = 0;
        if (!MainActivity.instance.hasActiveCar()) {
            Toast.makeText(MainActivity.instance, R.string.info_noactivecar, Toast.LENGTH_SHORT).show();
        } else if (HomeFragment.isBLEReady(MainActivity.instance)) {
            doCommandBleAuxOff(MainActivity.instance);
        } else {
            doCommandAuxOff();
        }
    }

    /**
     * The icon shows only when the active car is paired and BLE use is enabled. A link to this car
     * gives a connected icon at full opacity; otherwise the plain icon is shown at half opacity.
     * Either way, the on variant is chosen while BLE is connected and no command is in progress.
     * When the icon is hidden, its image and alpha are left as they were.
     */
    void refreshIconBle() {
        try {
            boolean shown = BleManager.isActiveVehiclePaired() && BleManager.isBLEUseEnabled();
            // INVISIBLE keeps the icon's layout space so neighbouring views do not shift.
            bleIcon.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
            if (shown) {
                boolean active = BleManager.bleConnected && !BleManager.bleCommandStarted;
                if (BleManager.isConnectedForVehicle(MainActivity.getActiveCarId())) {
                    bleIcon.setImageResource(active ? R.drawable.ic_bluetooth_connected_on_black_24dp : R.drawable.ic_bluetooth_connected_black_24dp);
                    bleIcon.setAlpha(1.0f);
                    return;
                }
                bleIcon.setImageResource(active ? R.drawable.ic_bluetooth_on_black_24dp : R.drawable.ic_bluetooth_black_24dp);
                bleIcon.setAlpha(0.5f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.write(MainActivity.logTag, "AuxFragment refreshIcon_BLE() Exception: " + e);
        }
    }

    /**
     * Shows the status text when the active car is paired and the joker function is enabled. The
     * text is black when connected to this car and uses the fixed colour value below otherwise. It
     * runs once at setup and then on every RefreshTask tick.
     */
    void refreshStatusBle() {
        try {
            boolean shown = BleManager.isActiveVehiclePaired() && BleManager.isJokerFunctionEnabled();
            bleStatusText.setVisibility(shown && BleManager.isJokerFunctionEnabled() ? View.VISIBLE : View.INVISIBLE);
            if (shown) {
                if (BleManager.isConnectedForVehicle(MainActivity.getActiveCarId())) {
                    bleStatusText.setTextColor(Color.BLACK);
                    return;
                }
                bleStatusText.setTextColor(2038004089);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.write(MainActivity.logTag, "AuxFragment refreshIcon_BLE() Exception: " + e);
        }
    }

    void updateClock() {
        // Guards ticks that arrive while either view is still null, for example when a lookup
        // found nothing.
        if (clockText != null && dateText != null) {
            clockText.setText(Common.getCurrentTime());
            dateText.setText(Common.getCurrentDate());
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Views are found through the activity rather than the fragment's own view, so these ids
        // must be reachable from the activity's hierarchy.
        this.scrollView = (ScrollView) getActivity().findViewById(R.id.mainMenuScroll);
        this.rootLayout = (RelativeLayout) getActivity().findViewById(R.id.mainMenu_Layout);
        this.auxOnButton = (Button) getActivity().findViewById(R.id.btn_aux_on);
        this.auxOffButton = (Button) getActivity().findViewById(R.id.btn_aux_off);
        this.carInfoText = (TextView) getActivity().findViewById(R.id.tv_car_info);
        this.carImage = (ImageView) getActivity().findViewById(R.id.iv_car);
        this.logoImage = (ImageView) getActivity().findViewById(R.id.iv_logo);
        this.clockText = (TextView) getActivity().findViewById(R.id.tv_clock);
        this.dateText = (TextView) getActivity().findViewById(R.id.tv_date);
        this.titleText = (TextView) getActivity().findViewById(R.id.tv_title);
        this.touchLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_touch);
        this.bleIcon = (ImageView) getActivity().findViewById(R.id.iv_ble);
        this.bleStatusText = (TextView) getActivity().findViewById(R.id.tv_ble_status);
        // The first exception skips the rest of this block, but the clock update and timer start
        // below still run.
        try {
            MainActivity mainActivity = MainActivity.instance;
            if (mainActivity != null) {
                this.logoImage.setImageResource(mainActivity.getConnectionTypeIcon());
                this.titleText.setText(MainActivity.getActiveCarTitle());
            }
            // Only long clicks send commands; returning true consumes the event so no plain click
            // follows.
            this.auxOnButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AuxFragment.this.sendAuxOn();
                    return true;
                }
            });
            this.auxOffButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AuxFragment.this.sendAuxOff();
                    return true;
                }
            });
            // Guards against an empty list or a stale index; when the check fails, the car info
            // text and image keep their layout values.
            if (MainActivity.activeCarIndex >= 0 && MainActivity.cars.size() > 0 && MainActivity.activeCarIndex < MainActivity.cars.size()) {
                Car car = MainActivity.cars.get(MainActivity.activeCarIndex);
                this.carInfoText.setText(car.auxName + " " + formatDuration(car.auxTime));
                // Has its own try, so a bad icon does not skip the swipe and BLE setup that
                // follows.
                try {
                    this.carImage.setImageResource(getCarIconRes(car.auxIcon));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Assigned before the touch listener is registered below, because onTouch dereferences
            // it on every event.
            this.swipeListener = new OnSwipeListener(getActivity()) {
                @Override
                public void onSwipePrevious() {
                    MainActivity.instance.switchPage(false, AuxFragment.reverseSwipe);
                }

                @Override
                public void onSwipeNext() {
                    MainActivity.instance.switchPage(true, AuxFragment.reverseSwipe);
                }
            };
            this.touchLayout.setOnTouchListener(this);
            refreshIconBle();
            refreshStatusBle();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        updateClock();
        // The timer is created here and cancelled in onDestroy. Each new onActivityCreated replaces the field, so onDestroy
        // must run in between, or the earlier timer keeps ticking.
        this.refreshTimer = new Timer();
        // First tick after one second, then one every second.
        this.refreshTimer.schedule(new RefreshTask(), 1000L, 1000L);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The locale is applied before inflating so the layout's strings resolve in
        // Common.language. If inflation throws, null is returned and the fragment has no view.
        MainActivity mainActivity = MainActivity.instance;
        if (mainActivity != null) {
            Common.setLocale(mainActivity, Common.language);
        }
        try {
            return layoutInflater.inflate(R.layout.fragment_main_menu, viewGroup, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // Stops further RefreshTask ticks from touching this fragment's views once it is
        // destroyed.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false so the touch is not consumed and the view's own touch handling still runs.
        this.swipeListener.onTouch(view, motionEvent);
        return false;
    }

    // Refreshes the clock and BLE indicators once a second
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread, so the view updates are posted to the UI
            // thread; while MainActivity.instance is null, the tick is dropped.
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AuxFragment.this.updateClock();
                        AuxFragment.this.refreshIconBle();
                        AuxFragment.this.refreshStatusBle();
                    }
                });
            }
        }
    }
}
