/*
 * Runs the app's home screen. It shows the clock with any running parking time, a "command sent"
 * view with the latest command icon, or the newest history event. It lets the user switch vehicles
 * by swiping, fire vehicle commands by long presses and send BLE commands through BleManager.
 * onCreateView inflates the layout and stores the fragment in the static instance; onStart posts
 * initViews to the UI thread, which binds the views and calls initListeners for the first refresh.
 * While resumed, a Timer fires UpdateTask every UPDATE_RATE ms, which posts clock, BLE and
 * tap-counter refreshes to the UI thread; onPause and onDestroy cancel it. The static doCommandBLE
 * methods record a history event on a background thread, set homeMode to 2 and redraw through
 * instance, so homeMode, the title fields and instance are state shared by every caller.
 */
package com.obtera.ds.tytan;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ble.BleManager;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnTouchListener so touches on the swipe area and the two alternative buttons reach
 * swipeListener, and is passed as the listener to AlternativeButtonsDialog.
 */
public class HomeFragment extends Fragment implements View.OnTouchListener, AlternativeButtonsDialogListener
{
    /**
     * Set to the fragment in onCreateView; the static methods below reach the views only through
     * it, so they act on the fragment most recently created.
     */
    public static HomeFragment instance=null;

    /**
     * refreshHomeView switches on this value, and UpdateTask redraws on its own only in mode 1, so
     * modes 2 and 3 stay on screen until a method changes it. A value outside 1 to 3 makes
     * refreshHomeView leave the title area as it was.
     */
    static public int homeMode=1; //1: Zeit, 2: Lock/unlock, 3: History
    /**
     * Read only in mode 2, to show or hide homeButton.
     */
    public static boolean showVehicleButton=true;
    /**
     * Filled only in mode 3 from the newest history item; subtitleText below holds that item's car
     * name.
     */
    public static String titleText="";
    public static String subtitleText="";
    /**
     * Event id of the newest history item in mode 3; it picks which of the two layouts is shown.
     */
    public static int lastEventType=0;
    /**
     * UpdateTask sets this back to 0 once more than 1000 ms have passed since the stored time.
     */
    public static long lastUpdateTime=0;

    /**
     * Set true in initListeners when ParkingmeterFragment reports a saved parking start; in mode 1
     * it shows the parking icon and the remaining time.
     */
    static boolean parkingActive=false;
    /**
     * Picks the case in animateVehicleName. A value outside 1 to 7 plays nothing on that call and
     * is set to 1, so the next vehicle switch uses the blink.
     */
    static int animationStyle=2;
    /**
     * Countdown for style 1: each return to full alpha takes one off, and the blink stops at 0.
     * Styles 2 and 3 also set it to 3 but don't read it.
     */
    static int animationRepeats=0;

    /**
     * Becomes true in onCreateView when the active vehicle has device type 511, and is handed to
     * setSwipeEnabled in initListeners.
     */
    boolean showingDS511=false;

    /**
     * Built in initListeners before any view gets this fragment as its touch listener, so onTouch
     * has a listener to call.
     */
    OnSwipeListener swipeListener;
    /**
     * Holds the dialog opened last by showAlternativeButtons; each new one replaces the reference.
     */
    public static AlternativeButtonsDialog alternativeDialog=null;
    /**
     * Created in onResume and cancelled in onPause or onDestroy; null while paused.
     */
    Timer refreshTimer=null;

    InputStream dataStream=null;

    /**
     * The view fields below stay null until initViews runs. UpdateTask can fire before that, and
     * the refresh methods that use these fields catch the exception, so such an early refresh
     * changes no view.
     */
    RelativeLayout layoutNormal;
    RelativeLayout layoutAlternative;
    RelativeLayout swipeArea;

    LinearLayout topButtonsRow;
    LinearLayout bottomButtonsRow;
    RelativeLayout bleLayout;

    TextView titleView;
    TextView subtitleView;
    TextView parkingLabel;
    ImageView parkingIcon;
    FrameLayout contentFrame;

    /**
     * homeButton returns to the clock view and historyButton opens the newest history entry; both
     * are hidden in mode 1.
     */
    TextView homeButton;
    TextView historyButton;

    /**
     * Long presses on these buttons forward to MainActivity handlers; short taps on lockButton and
     * unlockButton only count toward the triple tap that opens the alternative dialog.
     */
    ImageView lockButton;
    ImageView unlockButton;
    ImageView gpsButton;
    ImageView statusButton;
    ImageView hijackButton;
    /**
     * The alternative-layout buttons, shown in mode 3 for some event types; they also pass their
     * touches to the swipe listener.
     */
    ImageView statusAltButton;
    ImageView hijackAltButton;

    TextView vehicleNameView;
    ImageView vehicleIcon;
    /**
     * bleButtonsRow and bleButton are shown by refreshBLEButtons; the toggle views below are shown
     * only for a paired vehicle.
     */
    LinearLayout bleButtonsRow;
    ImageView bleButton;
    RelativeLayout bleToggleLayout;
    ImageView bleToggleIcon;
    TextView bleToggleOnLabel;
    TextView bleToggleOffLabel;

    /**
     * Status icon and text are updated on every timer tick; commandIcon shows the last sent
     * command in mode 2.
     */
    ImageView bleStatusIcon;
    TextView bleStatusText;
    ImageView commandIcon;

    /**
     * Time of the last accepted BLE toggle, for the 1000 ms debounce in toggleBLE.
     */
    long lastClickTime = 0;
    /**
     * Both counters share firstTapTime, and a tap on one button zeroes the other's count, so the
     * three taps must land on the same button.
     */
    int lockTapCount=0;
    int unlockTapCount=0;
    long firstTapTime = 0;
    /**
     * Three taps count only if the third comes less than 2000 ms after the first.
     */
    final int TAP_WINDOW_MS = 2000;
    /**
     * Time of the last call that passed the 3000 ms throttle in showBLEHint.
     */
    long lastHintTime = 0;

    /**
     * Plays one name-change effect on vn, chosen by animationStyle, then starts a thread that
     * after 3000 ms resets the name view of instance and writes the name again. Callers have
     * already put the new name into vn through refreshVehicleName, so styles 2 to 6 set the old
     * name back first and swap in the new one at the middle point of the effect. Style 7 only
     * flashes the background and keeps the new text. Any exception is logged and ends the method,
     * so the reset thread is then not started.
     */
    static void animateVehicleName(TextView vn, String carNameOld, String carNameNew)
    {
        Log.debug(MainActivity.logTag,"HomeFragment changeActiveVehicleNameWithAnimation() "+carNameOld+", "+carNameNew);
        // Anonymous Runnables can only capture final or effectively final locals, hence these
        // copies.
        final TextView vn_=vn;
        final String carNameOld_=carNameOld;
        final String carNameNew_=carNameNew;

        try {
            switch (animationStyle) {
                // Blink: fade to 0, then the end action alternates. Trace with animationRepeats at
                // 3: 0, 1 (count 2), 0.05, 1 (count 1), 0.05, 1 (count 0, stop); six steps of 120
                // ms, 720 ms in all, ending fully visible.
                case 1: {
                    animationRepeats = 3;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vn_.animate()
                            .setDuration(120)
                            .alpha(0)
                            .withEndAction(new Runnable() {
                                public void run() {
                                    try {
                                        // A finished fade-in leaves alpha at exactly 1, so this
                                        // tells which fade just ended.
                                        if (vn_.getAlpha() == 1.0) {
                                            animationRepeats--;
                                            if (animationRepeats > 0) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                    // Passing this re-registers the same Runnable, so
                                                    // each fade schedules the next one.
                                                    vn_.animate().setDuration(120).alpha(0.05f).withEndAction(this);
                                                }
                                            }
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                vn.animate().setDuration(120).alpha(1).withEndAction(this);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                break;
            }
                // Slides the text 60 px down in 250 ms, swaps in the new name, then slides it back
                // in another 250 ms.
                case 2: {
                    animationRepeats = 3;
                vn_.setText(carNameOld_);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vn_.animate()
                            .setDuration(250)
                            .translationY(60)
                            .withEndAction(new Runnable() {
                                public void run() {
                                    try {
                                        vn_.setText(carNameNew_);
                                        vn_.animate().setDuration(250).translationY(0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                }
                break;
            }
                case 3: {
                    // Uses the display width in pixels so the text slides fully off to the right
                    // before the swap.
                    Point size = new Point();
                    MainActivity.instance.getWindowManager().getDefaultDisplay().getSize(size);
                    float wWidth = size.x;
                    animationRepeats = 3;
                vn_.setText(carNameOld_);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vn_.animate()
                            .setDuration(250)
                            .translationX(wWidth)
                            .withEndAction(new Runnable() {
                                public void run() {
                                    try {
                                        vn_.setText(carNameNew_);
                                        vn_.animate().setDuration(250).translationX(0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                break;
            }
                // Squeezes the view to zero width, swaps the text and stretches it back; cases 5
                // and 6 do the same vertically and on both axes.
                case 4: {
                vn_.setText(carNameOld_);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vn_.animate()
                            .setDuration(250)
                            .scaleX(0)
                            .withEndAction(new Runnable() {
                                public void run() {
                                    try {
                                        vn_.setText(carNameNew_);
                                        vn_.animate().setDuration(250).scaleX(1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                break;
            }
                case 5: {
                vn_.setText(carNameOld_);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vn_.animate()
                            .setDuration(250)
                            .scaleY(0)
                            .withEndAction(new Runnable() {
                                public void run() {
                                    try {
                                        vn_.setText(carNameNew_);
                                        vn_.animate().setDuration(250).scaleY(1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                break;
            }
                case 6: {
                vn_.setText(carNameOld_);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vn_.animate()
                            .setDuration(250)
                            .scaleY(0)
                            .scaleX(0)
                            .withEndAction(new Runnable() {
                                public void run() {
                                    try {
                                        vn_.setText(carNameNew_);
                                        vn_.animate().setDuration(250).scaleY(1).scaleX(1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                break;
            }
                // Two 150 ms ARGB animations on the background color run back to back: opaque
                // black to light grey, then light grey to 0, which is fully transparent.
                case 7: {
                int colorTo = 0xFFEEEEEE;
                int interval=150;
                ValueAnimator colorAnimationV1 = ValueAnimator.ofObject(new ArgbEvaluator(), 0xFF000000, colorTo);
                colorAnimationV1.setDuration(interval);

                colorAnimationV1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // getAnimatedValue returns the Integer built by ArgbEvaluator, so the cast
                        // yields a packed ARGB int.
                        Log.debug(MainActivity.logTag, "HomeFragment changeActiveVehicleNameWithAnimation() " + (int) animator.getAnimatedValue());
                        vn_.setBackgroundColor((int) animator.getAnimatedValue());
                        vn_.invalidate();
                    }

                });
                colorAnimationV1.start();

                ValueAnimator colorAnimationV2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, 0);
                colorAnimationV2.setDuration(interval);
                colorAnimationV2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        Log.debug(MainActivity.logTag, "HomeFragment changeActiveVehicleNameWithAnimation() " + (int) animator.getAnimatedValue());
                        vn_.setBackgroundColor((int) animator.getAnimatedValue());
                        vn_.invalidate();
                    }
                });
                // The delay equals the first animation's duration, so although both are started
                // now, the second begins as the first ends.
                colorAnimationV2.setStartDelay(interval);
                colorAnimationV2.start();
            }
                break;
                default:
                    animationStyle=1;
                    break;
            }
            // Reset the vehicle name view after the animation has finished
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 3000 ms outlasts every style: the blink takes 720 ms, the moves and
                        // scales 500 ms and the color flash 300 ms.
                        Thread.sleep(3000);
                        Activity a=MainActivity.instance;
                        if (a!=null) {
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // Goes through instance rather than vn, so after a rebuild
                                        // it resets the current fragment's view. It also clears
                                        // any partial move, scale or alpha the effect left behind.
                                        if (HomeFragment.instance != null) {
                                            HomeFragment.instance.vehicleNameView.clearAnimation();
                                            HomeFragment.instance.vehicleNameView.setAlpha(1);
                                            HomeFragment.instance.vehicleNameView.setTranslationX(0);
                                            HomeFragment.instance.vehicleNameView.setTranslationY(0);
                                            HomeFragment.instance.vehicleNameView.setScaleX(1);
                                            HomeFragment.instance.vehicleNameView.setScaleY(1);
                                            HomeFragment.instance.refreshVehicleName();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the joker command to the active vehicle over BLE, and does nothing unless
     * BleManager.autoRetryEnabled is true and the active car has a BLE connection. Unlike the
     * other BLE commands it first calls BleManager.lockScreenAndCheckConfirm. History recording
     * and the screen update run on a separate thread while this thread sends the command, shows a
     * toast and vibrates, so the icon can appear after the toast.
     */
    static void doCommandBLEJoker(Context ctx)
    {
        Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_Joker()");
        if (BleManager.autoRetryEnabled==true) {
            try {
                Navigator.state = 0;

                // The check comes after Navigator.state is cleared, so that reset happens even
                // when no command is sent.
                if (BleManager.isConnectedForVehicle(MainActivity.getActiveCarId())==false) return;

                BleManager.lockScreenAndCheckConfirm(true,null);
                Common.stopAlarm();

                final Context ctx_=ctx;
                Thread thread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Event type 18 is the type refreshHomeView later maps back to the joker
                        // icon.
                        History.instance.addEvent(ctx_,18,-1,MainActivity.getActiveCarTitle());
                        if (MainActivity.instance!=null) {
                            homeMode = 2;
                            // refreshHomeView reads the newest history item to choose the icon, so
                            // the UI work is posted only after addEvent has returned on this
                            // thread.
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showBLECommandIcon(R.drawable.icon12_lock_command_joker_blue);
                                    instance.refreshHomeView();
                                }
                            });
                        }
                    }
                });
                thread.start();

                // Below API 21 nothing is sent, yet the history entry, the toast and the vibration
                // still happen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BleManager.sendJokerCommand(MainActivity.instance,MainActivity.getActiveCarId());
                }

                Toast.makeText(ctx, ctx.getResources().getString(R.string.ble)+" "+ctx.getResources().getString(R.string.lock_command_joker_blue), Toast.LENGTH_SHORT).show();

                // Vibration is given only when getSmsSirene returns false.
                if (Common.getSmsSirene(MainActivity.instance) == false)
                {
                    MainActivity.startShortVibration();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_Joker() Exception:"+e.toString());
            }
        }
    }

    /**
     * Same flow as doCommandBLEJoker without the lock-screen confirmation: records event type 16
     * and sends sendValetOnCommand with ctx. A null ctx is only logged here; a later use of ctx
     * then throws and the outer catch logs it.
     */
    static void doCommandBLELock(Context ctx)
    {
        Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_Lock()");
        if (BleManager.autoRetryEnabled==true) {
            try {
                if (ctx == null) Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_Lock() ctx == null");
                Navigator.state = 0;

                if (BleManager.isConnectedForVehicle(MainActivity.getActiveCarId())==false) return;
                Common.stopAlarm();

                final Context ctx_ = ctx;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The history work has its own catch, so an exception there is logged
                        // instead of reaching the background thread's uncaught-exception handler.
                        try {
                            History.instance.addEvent(ctx_, 16, -1, MainActivity.getActiveCarTitle());
                            if (MainActivity.instance != null) {
                                homeMode = 2;
                                MainActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showBLECommandIcon(R.drawable.icon12_lock_command_blue);
                                        instance.refreshHomeView();
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.debug(MainActivity.logTag, "HomeFragment doCommandBLE_Lock() Thread Exception:" + e.toString());
                        }
                    }
                });
                thread.start();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    BleManager.sendValetOnCommand(ctx,MainActivity.getActiveCarId());
                }

                Toast.makeText(ctx, ctx.getResources().getString(R.string.ble)+" "+ctx.getResources().getString(R.string.lock_command_blue), Toast.LENGTH_SHORT).show();

                if (Common.getSmsSirene(MainActivity.instance) == false) {
                    MainActivity.startShortVibration();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.debug(MainActivity.logTag, "HomeFragment doCommandBLE_Lock() Exception:" + e.toString());
            }
        }
    }

    /**
     * Silent-lock variant: records event type 25 and sends sendLockSilent. The posted code first
     * shows the plain lock icon, then refreshHomeView picks the icon again from
     * History.items.get(0); if that is the type 25 entry, the silent-lock icon replaces it.
     */
    static void doCommandBLELockSilent(Context ctx)
    {
        Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_LockSilent()");
        if (BleManager.autoRetryEnabled==true) {
            try {
                if (ctx == null) Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_LockSilent() ctx == null");
                Navigator.state = 0;

                if (BleManager.isConnectedForVehicle(MainActivity.getActiveCarId())==false) return;
                Common.stopAlarm();

                final Context ctx_ = ctx;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            History.instance.addEvent(ctx_, 25, -1, MainActivity.getActiveCarTitle());
                            if (MainActivity.instance != null) {
                                homeMode = 2;
                                MainActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showBLECommandIcon(R.drawable.icon12_lock_command_blue);
                                        instance.refreshHomeView();
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.debug(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilent() Thread Exception:" + e.toString());
                        }
                    }
                });
                thread.start();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    BleManager.sendLockSilent(ctx,MainActivity.getActiveCarId());
                }

                Toast.makeText(ctx, ctx.getResources().getString(R.string.ble)+" "+ctx.getResources().getString(R.string.lock_silent_command), Toast.LENGTH_SHORT).show();

                if (Common.getSmsSirene(MainActivity.instance) == false) {
                    MainActivity.startShortVibration();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.debug(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilent() Exception:" + e.toString());
            }
        }
    }

    /**
     * Variant that records event type 26 and sends sendLockSilentNoSensors; refreshHomeView maps
     * type 26 to the no-sensors icon.
     */
    static void doCommandBLELockSilentNoInternalSensors(Context ctx)
    {
        Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_LockSilentNoInternalSensors()");
        if (BleManager.autoRetryEnabled==true) {
            try {
                if (ctx == null) Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_LockSilentNoInternalSensors() ctx == null");
                Navigator.state = 0;

                if (BleManager.isConnectedForVehicle(MainActivity.getActiveCarId())==false) return;
                Common.stopAlarm();

                final Context ctx_ = ctx;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            History.instance.addEvent(ctx_, 26, -1, MainActivity.getActiveCarTitle());
                            if (MainActivity.instance != null) {
                                homeMode = 2;
                                MainActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showBLECommandIcon(R.drawable.icon12_lock_command_blue);
                                        instance.refreshHomeView();
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.debug(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilentNoInternalSensors() Thread Exception:" + e.toString());
                        }
                    }
                });
                thread.start();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    BleManager.sendLockSilentNoSensors(ctx,MainActivity.getActiveCarId());
                }

                Toast.makeText(ctx, ctx.getResources().getString(R.string.ble)+" "+ctx.getResources().getString(R.string.lock_silent_no_internal_sensors_command), Toast.LENGTH_SHORT).show();

                if (Common.getSmsSirene(MainActivity.instance) == false) {
                    MainActivity.startShortVibration();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.debug(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilentNoInternalSensors() Exception:" + e.toString());
            }
        }
    }

    /**
     * Unlock over BLE: records event type 17, sends sendValetOffCommand with MainActivity.instance
     * rather than ctx, and shows the unlock icon.
     */
    static void doCommandBLEUnlock(Context ctx)
    {
        Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_Unlock()");
        if (BleManager.autoRetryEnabled==true) {
            try {
                Navigator.state = 0;

                if (BleManager.isConnectedForVehicle(MainActivity.getActiveCarId())==false) return;
                Common.stopAlarm();

                final Context ctx_ = ctx;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        History.instance.addEvent(ctx_, 17, -1, MainActivity.getActiveCarTitle());
                        if (MainActivity.instance != null) {
                            homeMode =2;
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showBLECommandIcon(R.drawable.icon16_unlock_command_blue);
                                    instance.refreshHomeView();
                                }
                            });
                        }
                    }
                });
                thread.start();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    BleManager.sendValetOffCommand(MainActivity.instance,MainActivity.getActiveCarId());
                }

                Toast.makeText(ctx, ctx.getResources().getString(R.string.ble)+" "+ctx.getResources().getString(R.string.unlock_command_blue), Toast.LENGTH_SHORT).show();

                if (Common.getSmsSirene(MainActivity.instance) == false)
                {
                    MainActivity.startShortVibration();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_Unlock() Exception:"+e.toString());
            }
        }
    }

    /**
     * Silent unlock: records event type 27 and sends sendUnlockSilent; refreshHomeView maps type
     * 27 to the silent-unlock icon.
     */
    static void doCommandBLEUnlockSilent(Context ctx)
    {
        Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_UnlockSilent()");
        if (BleManager.autoRetryEnabled==true) {
            try {
                Navigator.state = 0;

                if (BleManager.isConnectedForVehicle(MainActivity.getActiveCarId())==false) return;
                Common.stopAlarm();

                final Context ctx_ = ctx;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        History.instance.addEvent(ctx_, 27, -1, MainActivity.getActiveCarTitle());
                        if (MainActivity.instance != null) {
                            homeMode =2;
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showBLECommandIcon(R.drawable.icon16_unlock_command_blue);
                                    instance.refreshHomeView();
                                }
                            });
                        }
                    }
                });
                thread.start();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    BleManager.sendUnlockSilent(MainActivity.instance,MainActivity.getActiveCarId());
                }

                Toast.makeText(ctx, ctx.getResources().getString(R.string.ble)+" " + ctx.getResources().getString(R.string.unlock_silent_command), Toast.LENGTH_SHORT).show();

                if (Common.getSmsSirene(MainActivity.instance) == false)
                {
                    MainActivity.startShortVibration();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.debug(MainActivity.logTag,"HomeFragment doCommandBLE_UnlockSilent() Exception:"+e.toString());
            }
        }
    }

    /**
     * True only when the active car has a BLE connection and BleManager allows background use; the
     * result comes from BleManager alone.
     */
    static boolean isBLEReady(Context ctx)
    {
        return (BleManager.isConnectedForVehicle(MainActivity.getActiveCarId()) && BleManager.isBackgroundAllowed());
    }

    /**
     * Static, so it reaches the view through instance. An exception, for example before initViews
     * has bound commandIcon, is logged and the icon stays as it was.
     */
    static void showBLECommandIcon(int resourceID)
    {
        try
        {
            instance.commandIcon.setImageResource(resourceID);
            instance.commandIcon.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.error(MainActivity.logTag,"HomeFragment showBLECommandIcon() Exception: "+e);
        }
    }

    /**
     * Stops the refresh timer started in onResume; the empty catch covers a timer that is already
     * null.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            refreshTimer.cancel();
            refreshTimer = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        Log.debug(MainActivity.logTag, "HomeFragment onResume()");
        super.onResume();

        // A new timer is created on each call. The matching cancel in onPause and onDestroy must keep running,
        // or several timers would refresh the view at once.
        refreshTimer = new Timer();
        // The first tick comes 1000 ms after resume and then one every UPDATE_RATE ms, on the
        // Timer's own thread, which is why UpdateTask posts its work to the UI thread.
        refreshTimer.schedule(new UpdateTask(), 1000, UPDATE_RATE);
        try {
            // onStartupHook runs on each resume while isAppCodeProtected returns true; a failure
            // is only logged, so the resume continues.
            if (MainActivity.instance.isAppCodeProtected()) {
                MainActivity.instance.onStartupHook();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Updates the BLE row at once instead of waiting for the first tick.
        refreshBLEButtons();
    }

    /**
     * Looks up every view from getActivity(), so it must run after the layout has been inflated. It also
     * installs all the listeners and does an initial refresh.
     */
    void initViews()
    {
        Log.debug(MainActivity.logTag, "HomeFragment _init() ");

        topButtonsRow = getActivity().findViewById(R.id.topButtonsLayout);
        bottomButtonsRow = getActivity().findViewById(R.id.bottomButtonsLayout);
        bleLayout = getActivity().findViewById(R.id.BleLayout);
        swipeArea = getActivity().findViewById(R.id.swipeArea);

        layoutNormal = getActivity().findViewById(R.id.layoutNormal);
        layoutAlternative = getActivity().findViewById(R.id.layoutAlternative);

        titleView = getActivity().findViewById(R.id.titleView);
        subtitleView = getActivity().findViewById(R.id.subtitleView);

        parkingLabel = getActivity().findViewById(R.id.parkingLabel);
        parkingIcon=getActivity().findViewById(R.id.parkingIcon);
        contentFrame=getActivity().findViewById(R.id.fragmentContainer);

        homeButton = getActivity().findViewById(R.id.homeButton);
        historyButton = getActivity().findViewById(R.id.historyButton);

        vehicleNameView = getActivity().findViewById(R.id.vehicleNameField);
        vehicleIcon = getActivity().findViewById(R.id.vehicleIcon);

        bleStatusIcon = getActivity().findViewById(R.id.bleStatusIcon);
        bleStatusText = getActivity().findViewById(R.id.bleStatusText);
        commandIcon = getActivity().findViewById(R.id.commandIcon);

        lockButton = getActivity().findViewById(R.id.lockButton);
        unlockButton = getActivity().findViewById(R.id.unlockButton);
        gpsButton = getActivity().findViewById(R.id.gpsButton);
        statusButton = getActivity().findViewById(R.id.statusButton);
        hijackButton = getActivity().findViewById(R.id.hijackButton);

        statusAltButton = getActivity().findViewById(R.id.statusAltButton);
        hijackAltButton = getActivity().findViewById(R.id.hijackAltButton);

        bleButtonsRow = getActivity().findViewById(R.id.bleRow);
        bleButton = getActivity().findViewById(R.id.bleButton);
        // A long press tries the joker command; a short press only shows the hint.
        bleButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onBLEButtonLongClick();
                return true;
            }
        });
        bleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBLEStatusClick();
            }
        });

        bleToggleLayout = getActivity().findViewById(R.id.bleToggleLayout);
        bleToggleIcon = getActivity().findViewById(R.id.bleToggleIcon);
        bleToggleOnLabel = getActivity().findViewById(R.id.bleToggleOnLabel);
        bleToggleOffLabel = getActivity().findViewById(R.id.bleToggleOffLabel);

        // The toggle switches BLE use on or off, debounced inside toggleBLE.
        bleToggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBLE();
            }
        });

        // The BLE row is set up before initListeners, which calls refreshVehicleName and through
        // it refreshBLEButtons once more.
        refreshBLEButtons();

        initListeners();
        refreshBLEIcon();
        refreshBLEText();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.debug(MainActivity.logTag, "HomeFragment onStart() ");
        // The views are bound through a posted UI task, not inline. This delays initViews until
        // the current UI work, including view creation, has completed, and skips it when the
        // screen was replaced meanwhile (a code screen that leads on). It requires
        // MainActivity.instance to be non-null when the thread runs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isAdded is checked on the UI thread right before initViews, so a
                        // fragment removed while the task was queued skips binding.
                        if (isAdded()) initViews();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Counts short taps on lockButton. Example: taps at 0, 800 and 1500 ms reach a count of 3
     * within 1500 ms, so the count resets and the dialog opens with type 1. When the third tap is
     * too late the count drops to 1 but firstTapTime keeps the old first tap; with the timer
     * running, resetTapCounters usually clears such a stale count before then.
     */
    void actionUpCounterLock() {
        unlockTapCount = 0; // reset the opposite counter

        long now = System.currentTimeMillis();

        if (lockTapCount == 0) {
            firstTapTime = now; // Start timer on the first tap
        }

        lockTapCount++;

        if (lockTapCount == 3) {
            long duration = now - firstTapTime;
            if (duration < TAP_WINDOW_MS) {
                Log.debug(MainActivity.logTag, "HomeFragment actionUpCounter_Lock() show alternative LOCK");
                lockTapCount = 0;       // Reset after success
                showAlternativeButtons(1);
            } else {
                lockTapCount = 1;
            }
        }
    }

    /**
     * Mirror of actionUpCounterLock for unlockButton: three taps within 2000 ms open the dialog
     * with type 2.
     */
    void actionUpCounterUnlock() {
        lockTapCount = 0;       // reset the opposite counter
        long now = System.currentTimeMillis();

        if (unlockTapCount == 0) {
            firstTapTime = now;
        }

        unlockTapCount++;

        if (unlockTapCount == 3) {
            long duration = now - firstTapTime;
            if (duration < TAP_WINDOW_MS) {
                Log.debug(MainActivity.logTag, "HomeFragment actionUpCounter_Lock() show alternative UNLOCK");
                unlockTapCount = 0;
                showAlternativeButtons(2);
            } else {
                unlockTapCount = 1;
            }
        }
    }

    /**
     * Runs on every UpdateTask tick. Example: first tap at 10 000 ms and a tick at 12 100 ms gives
     * 2100 > 2000, so both counts go to 0 and the next tap starts a new window. firstTapTime
     * itself is left unchanged.
     */
    void resetTapCounters() {
        long now = System.currentTimeMillis();

        // If the time elapsed since the very first tap exceeds the window, reset everything
        if (now - firstTapTime > TAP_WINDOW_MS) {
            lockTapCount = 0;
            unlockTapCount = 0;
        }
    }

    /**
     * Returns an empty string when isDetached() is true or when there is no activity. Callers can always
     * use the result without a null check.
     */
    String getHomeString(int id)
    {
        String ret="";

    if (isDetached()) return ret;

    try
    {
      // Resources come from MainActivity.instance rather than the fragment, so a null instance
      // leaves the empty string.
      if (MainActivity.instance!=null) ret= MainActivity.instance.getResources().getString(id);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.debug(MainActivity.logTag, "getStringHome Exception");
    }

        return ret;
    }

    /**
     * Attaches the click, long-press, swipe and touch handlers, then decides the first home mode
     * and refreshes. All of it runs in one try, so an exception at any step skips the remaining
     * listeners and the initial refresh.
     */
    void initListeners()
    {
        try
        {
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHome();
                }
            });

            historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openHistory();
                }
            });

            // Commands need a long press; lockButton and unlockButton also get short-click
            // handlers below for the triple tap.
            lockButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MainActivity.instance.onClick_Lock(view);
                    return true;
                }
            });

            unlockButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MainActivity.instance.onClick_Unlock(view);
                    return true;
                }
            });

            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionUpCounterLock();
                }
            });

            unlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionUpCounterUnlock();
                }
            });

            gpsButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MainActivity.instance.onClick_GPS(view);
                    return true;
                }
            });

            statusButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MainActivity.instance.onClick_Status(view);
                    return true;
                }
            });

            hijackButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MainActivity.instance.onClick_Hijack(view);
                    return true;
                }
            });

            statusAltButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MainActivity.instance.onClick_Status(view);
                    return true;
                }
            });

            hijackAltButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MainActivity.instance.onClick_Hijack(view);
                    return true;
                }
            });

            refreshVehicleName();

            // Swiping up or down cycles the active vehicle; swiping left or right calls
            // onProximityTriggered with false or true.
            swipeListener = new OnSwipeListener(getActivity()) {
                @Override
                public void onSwipeDown() {
                    selectPreviousVehicle();
                }

                @Override
                public void onSwipeLeft() {
                    MainActivity.instance.onProximityTriggered(false, false);
                }

                @Override
                public void onSwipeRight() {
                    MainActivity.instance.onProximityTriggered(true, false);
                }

                @Override
                public void onSwipeUp() {
                    selectNextVehicle();
                }
            };

            statusAltButton.setOnTouchListener(this);
            hijackAltButton.setOnTouchListener(this);
            swipeArea.setOnTouchListener(this);
            setSwipeEnabled(showingDS511);

            MainActivity.instance.showNoCarsWarning();
            // The exit dialog is shown when Common.firstRunFlag is false.
            if (Common.firstRunFlag==false)
            {
                MainActivity.instance.showExitDialog(true);
            }

            // A saved parking start turns on the parking display and reloads its start time.
            if (ParkingmeterFragment.loadParkingStarted())
            {
                parkingActive=true;
                ParkingmeterFragment.loadStartTime();
            }

            //
            // Figure out what should be shown initially.
            //
            if (History.items.size() == 0 && homeMode == 3) homeMode = 1;
            ParkingmeterFragment.parkingStarted = ParkingmeterFragment.loadParkingStarted();
            refreshHomeView();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.debug(MainActivity.logTag,"HomeFragment EXCEPTION:"+e.toString());
        }
    }

    /**
     * Opens the details screen for history list item 0 and turns off the siren and alarm.
     */
    void openHistory()
    {
        HistoryListItem item=HistoryFragment.createListItem(getActivity(),0);
        Navigator.showDetailsFragment(getActivity(),item,false);
        Common.disableSireneAndStopAlarm(MainActivity.instance);
    }


    /**
     * Returns to the clock view and also turns off the siren and alarm.
     */
    void showHome()
    {
        homeMode=1;
        refreshHomeView();
        Common.disableSireneAndStopAlarm(MainActivity.instance);
    }

    /**
     * Flips the stored BLE-use flag and updates the BLE service. Example: clicks at 5000 ms and
     * 5600 ms; the second is under 1000 ms after the first and is ignored. Enabling stops early
     * when checkBTAdapterOn returns false, leaving the flag unchanged and the row unrefreshed.
     * Below API 21 only refreshBLEButtons runs.
     */
    void toggleBLE()
    {
        long now = System.currentTimeMillis();

        if (now - lastClickTime < 1000) return; // 1000ms debounce

        // lastClickTime is stored before the adapter check, so a refused enable also starts the
        // 1000 ms wait.
        lastClickTime = now;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            boolean enabled=!BleManager.isBLEUseEnabled();
            if (enabled && !BleManager.checkBTAdapterOn(MainActivity.instance)) {
                return;
            }
            // The toast names the new state, not the old one.
            String msg=getHomeString(enabled ? R.string.enabled : R.string.disabled);
            Toast.makeText(MainActivity.instance, msg, Toast.LENGTH_SHORT).show();

            // Order: the flag is stored first, then the service state is updated, then, only when
            // enabling, the battery optimisation dialog is shown.
            BleManager.updateBLEUseEnabled(MainActivity.instance, enabled);
            BleManager.updateBLEServiceState(MainActivity.instance);

            if (enabled)
            {
                MainActivity.showBatteryOptimizationDialog();
            }
        }
        refreshBLEButtons();
    }

    void onBLEStatusClick()
    {
        showBLEHint();
    }

    /**
     * Uses the same three conditions that give bleButton full alpha in refreshBLEButtons, so a
     * long press on a dimmed button only shows the hint. doCommandBLEJoker still needs
     * autoRetryEnabled and a live connection before it sends.
     */
    void onBLEButtonLongClick() {
        boolean isPaired=BleManager.isPairedForCurrentVehicle();
        boolean isBLEUseEnabled=BleManager.isBLEUseEnabled();
        boolean isJoker=BleManager.isJokerManConfirmed();
        if (isPaired && isBLEUseEnabled && isJoker)
        {
            doCommandBLEJoker(MainActivity.instance);
        }
        else
        {
            showBLEHint();
        }
    }

    /**
     * Writes the active car's title into the name view. With no cars it shows the no-vehicles text
     * and removes the icon; an index outside the list, for example 3 with three cars, shows "?".
     * Both early returns skip refreshBLEButtons.
     */
    void refreshVehicleName()
    {
        try {
            if (MainActivity.cars.size() == 0) {
                vehicleNameView.setText(getHomeString(R.string.no_vehicles_config));
                // GONE takes the icon out of the layout, unlike the INVISIBLE used elsewhere in
                // this class.
                vehicleIcon.setVisibility(View.GONE);
                return;
            }
            if (MainActivity.activeCarIndex > MainActivity.cars.size() - 1 || MainActivity.activeCarIndex < 0) {
                vehicleNameView.setText("?");
                return;
            }
            // The name shown is the car's title.
            vehicleNameView.setText(MainActivity.cars.get(MainActivity.activeCarIndex).title);
            // The icon is set INVISIBLE before its image is set, so it keeps its space but stays
            // hidden.
            vehicleIcon.setVisibility(View.INVISIBLE);
            vehicleIcon.setImageResource(MainActivity.instance.getConnectionTypeIcon());

            refreshBLEButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only on API 21 and up: shows the BLE button and row and refreshes the toggle. The
     * button has alpha 1 only when the vehicle is paired, BLE use is on and the joker is
     * confirmed, otherwise 0.5; a missing condition dims it rather than hiding it.
     */
    void refreshBLEButtons()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                boolean isPaired=BleManager.isPairedForCurrentVehicle();
                boolean isBLEUseEnabled=BleManager.isBLEUseEnabled();
                boolean isAllowBackgroundRestart=BleManager.isBackgroundAllowed();
                boolean isJokerFunctionEnabled=BleManager.isJokerFunctionEnabled();
                boolean isJokerConfirmed=BleManager.isJokerManConfirmed();

                bleButton.setVisibility(View.VISIBLE);
                bleButton.setAlpha((isPaired && isBLEUseEnabled && isJokerConfirmed)?1:0.5f);

                bleButtonsRow.setVisibility(View.VISIBLE);

                refreshBLEAlternative();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.error(MainActivity.logTag,"HomeFragment refreshBLEButtons() Exception: "+e);
            }
        }
    }

    /**
     * Shows the on/off toggle only for a paired vehicle; its icon and labels follow the BLE-use
     * flag, with one label visible at a time. INVISIBLE keeps the toggle's space in the layout.
     */
    void refreshBLEAlternative()
    {
        try
        {
            boolean isPaired=BleManager.isPairedForCurrentVehicle();
            boolean isEnabled=BleManager.isBLEUseEnabled();

            if (isPaired)
            {
                bleToggleLayout.setVisibility(View.VISIBLE);
                bleToggleIcon.setImageResource(isEnabled ? R.drawable.icon48_switch_on : R.drawable.icon48_switch_off);
                bleToggleOnLabel.setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);
                bleToggleOffLabel.setVisibility(isEnabled ? View.INVISIBLE : View.VISIBLE);
            }
            else
            {
                bleToggleLayout.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the title area for homeMode. Mode 1 shows time, date and the parking countdown; mode
     * 2 shows the command-sent text with the icon for the newest history type; mode 3 shows the
     * newest history event and picks the layout from its type. Modes 2 and 3 call
     * History.items.get(0), so an empty list throws and the catch leaves the rest of the view as
     * it was.
     */
    void refreshHomeView()
    {
        try
        {
            vehicleIcon.setVisibility(View.INVISIBLE);
            titleView.requestFocus();

            switch(homeMode) {
                case 3:         // History event
                    History.HistoryItem lastH = History.items.get(0);
                    // A negative ackId means the item is described by its event. Otherwise the title
                    // is looked up by ackId.
                    titleText = (lastH.ackId < 0 ? History.instance.getEventDescription(lastH.eventId) : History.instance.getEventTitle(lastH.ackId));
                    subtitleText = lastH.carName;

                    lastEventType = lastH.eventId;

                    titleView.setText(titleText);
                    subtitleView.setText(subtitleText);

                    parkingLabel.setVisibility(View.INVISIBLE);
                    parkingIcon.setVisibility(View.INVISIBLE);
                    commandIcon.setVisibility(View.INVISIBLE);

                    switch (lastEventType)
                    {
                        // Types 1003 and 1005 show the normal layout with both buttons.
                        case 1003:
                        case 1005:
                            layoutNormal.setVisibility(View.VISIBLE);
                            layoutAlternative.setVisibility(View.INVISIBLE);
                            homeButton.setVisibility(View.VISIBLE);
                            historyButton.setVisibility(View.VISIBLE);
                            homeButton.setText(R.string.home);
                            historyButton.setText(R.string.history);
                            break;

                        // These types change no layout or button, so whatever the previous mode
                        // showed stays.
                        case 1007:
                        case 1009:
                            break;

                        // These types switch to the alternative layout with the status and hijack
                        // alternative buttons.
                        case 1001:
                        case 1011:
                            layoutNormal.setVisibility(View.INVISIBLE);
                            layoutAlternative.setVisibility(View.VISIBLE);
                            homeButton.setVisibility(View.VISIBLE);
                            historyButton.setVisibility(View.VISIBLE);
                            homeButton.setText(R.string.home);
                            historyButton.setText(R.string.history);
                            break;

                        default:
                            layoutNormal.setVisibility(View.VISIBLE);
                            layoutAlternative.setVisibility(View.INVISIBLE);
                            historyButton.setVisibility(View.VISIBLE);
                            homeButton.setVisibility(View.VISIBLE);
                            homeButton.setText(R.string.home);
                            historyButton.setText(R.string.history);
                            break;
                    }
                    break;

                // UpdateTask redraws this mode on every tick, so the clock and the parking
                // countdown advance every 500 ms.
                case 1: //Time

                    homeButton.setVisibility(View.INVISIBLE);
                    historyButton.setVisibility(View.INVISIBLE);
                    commandIcon.setVisibility(View.INVISIBLE);

                    String date = Common.getCurrentDate();
                    String time = Common.getCurrentTime();
                    titleView.setText(time);
                    subtitleView.setText(date);

                    layoutNormal.setVisibility(View.VISIBLE);
                    layoutAlternative.setVisibility(View.INVISIBLE);
                    if (parkingActive) {
                        parkingIcon.setVisibility(View.VISIBLE);
                        parkingLabel.setVisibility(View.VISIBLE);
                        String remaining = ParkingmeterFragment.formatRemaining();
                        parkingLabel.setText(remaining);
                    }
                    else
                    {
                        parkingLabel.setVisibility(View.INVISIBLE);
                        parkingIcon.setVisibility(View.INVISIBLE);
                    }
                    break;

                case 2:

                    layoutNormal.setVisibility(View.VISIBLE);
                    layoutAlternative.setVisibility(View.INVISIBLE);

                    homeButton.setText(R.string.home);
                    // In this mode homeButton is the way back to the clock, unless
                    // showVehicleButton hides it.
                    homeButton.setVisibility(showVehicleButton ? View.VISIBLE : View.INVISIBLE);
                    historyButton.setVisibility(View.INVISIBLE);
                    parkingLabel.setVisibility(View.INVISIBLE);
                    parkingIcon.setVisibility(View.INVISIBLE);


                    titleView.setText(getHomeString(R.string.command_sent));
                    // The subtitle is cleared so no date or car name from an earlier mode remains.
                    subtitleView.setText("");


                    History.HistoryItem h = History.items.get(0);
                    int eventType = h.eventId;

                    // Picks the command icon from the last history type. 16, 17, 18, 25 and 27
                    // match the types that the BLE command methods above record. Unlisted types
                    // hide the icon.
                    if (eventType == 5) {
                        showBLECommandIcon(R.drawable.icon12_lock_command_blue);
                    } else if (eventType == 6) {
                        showBLECommandIcon(R.drawable.icon16_unlock_command_blue);
                    }
                    else if (eventType == 16)
                    {
                        showBLECommandIcon(R.drawable.icon12_lock_command_blue);
                    }
                    else if (eventType == 17)
                    {
                        showBLECommandIcon(R.drawable.icon16_unlock_command_blue);
                    }
                    else if (eventType == 18)
                        showBLECommandIcon(R.drawable.icon12_lock_command_joker_blue);
                    else if (eventType == 22 || eventType == 25)
                        showBLECommandIcon(R.drawable.icon12_lock_silent_command_blue);
                    else if (eventType == 23 || eventType == 26)
                        showBLECommandIcon(R.drawable.icon12_lock_silent_no_sensors_command_blue);
                    else if (eventType == 24 || eventType == 27)
                        showBLECommandIcon(R.drawable.icon16_unlock_silent_command_blue);
                    else
                    {
                        commandIcon.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setSwipeEnabled(boolean enabled)
    {
    }

    /**
     * Shows the BLE icon only when the active vehicle is paired and BLE use is enabled; when
     * hidden, its image is left unchanged. A connection to the active car gives the green icons at
     * full alpha, otherwise the plain ones at 0.9; the circle variant appears while a command is
     * started and BleManager.bleConnected is false. Example: paired, enabled, command started, not
     * connected gives the plain circle icon at 0.9.
     */
    void refreshBLEIcon()
    {
        try
        {
            boolean visible=BleManager.isActiveVehiclePaired() && BleManager.isBLEUseEnabled();
            bleStatusIcon.setVisibility((visible? View.VISIBLE : View.INVISIBLE));

            boolean isActive=false;
            if (visible) {
                isActive = BleManager.bleCommandStarted && !BleManager.bleConnected;
                boolean isConnected = BleManager.isConnectedForVehicle(MainActivity.getActiveCarId());
                if (isConnected) {
                    bleStatusIcon.setImageResource(isActive ? R.drawable.icon12_bluetooth_circle_green : R.drawable.icon12_bluetooth_green);
                    bleStatusIcon.setAlpha(1.0f);
                } else {
                    bleStatusIcon.setImageResource(isActive ? R.drawable.icon12_bluetooth_circle : R.drawable.icon12_bluetooth);
                    bleStatusIcon.setAlpha(0.9f);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.debug(MainActivity.logTag,"HomeFragment refreshIcon_BLE() Exception: "+e);
        }
    }

    /**
     * Shows the text when the active vehicle is paired and the joker function is enabled; it is
     * black with a BLE connection to the active car, otherwise the same black at a lower alpha.
     */
    void refreshBLEText()
    {
        try
        {
            boolean isJoker=BleManager.isActiveVehiclePaired() && BleManager.isJokerFunctionEnabled();
            bleStatusText.setVisibility((isJoker && BleManager.isJokerFunctionEnabled() ? View.VISIBLE : View.INVISIBLE));
            if (isJoker)
            {
                boolean isConnected = BleManager.isConnectedForVehicle(MainActivity.getActiveCarId());
                if (isConnected)
                {
                    bleStatusText.setTextColor(0xFF000000);
                }
                else
                {
                    bleStatusText.setTextColor(0x48000000);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.debug(MainActivity.logTag,"HomeFragment refreshIcon_BLE() Exception: "+e);
        }
    }

    /**
     * Moves to the next car, wrapping from the last to index 0; with three cars, index 2 becomes
     * 0. With one car or none it returns without changes. The new index is saved and its name
     * shown before the animation; then, on API 21 and up, the old car's persistent connection is
     * stopped, the GATT receiver is unregistered and BLE is set up for the new car with forceTimer
     * true.
     */
    void selectNextVehicle()
    {
        Log.debug(MainActivity.logTag,"HomeFragment selectNextVehicle()");
        try
        {
            if (MainActivity.cars.size()<=1) return;
            String carNameOld=MainActivity.getActiveCarTitle();

            // The old index is kept because getCarIdAt must find the car the connection belongs to
            // after activeCarIndex has moved.
            int old_car=MainActivity.activeCarIndex;
            MainActivity.activeCarIndex++;
            if (MainActivity.activeCarIndex>MainActivity.cars.size()-1) MainActivity.activeCarIndex=0;

            Common.saveSettings(MainActivity.instance);
            refreshVehicleName();

            String carNameNew=MainActivity.getActiveCarTitle();

            if (MainActivity.cars.size()>0) {
                animateVehicleName(vehicleNameView,carNameOld,carNameNew);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                int oldCarId=MainActivity.getCarIdAt(old_car);
                BleManager.sendPersistConnStop(MainActivity.instance, oldCarId);

                BleManager.unregisterGattReceiver();
                boolean forceTimer=true;
                BleManager.updateBLEStateForVehicle(MainActivity.instance, forceTimer);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.debug(MainActivity.logTag,"HomeFragment selectNextVehicle() Exception: "+e);
        }
    }

    /**
     * Moves to the previous vehicle, wrapping from index 0 to the last. The rest of the sequence
     * matches selectNextVehicle.
     */
    void selectPreviousVehicle() {
        Log.debug(MainActivity.logTag,"HomeFragment selectPreviousVehicle()");
        try
        {
            String carNameOld=MainActivity.getActiveCarTitle();

            if (MainActivity.cars.size()<=1) return;
            int old_car=MainActivity.activeCarIndex;
            // Example: with three cars, index 0 becomes 2.
            MainActivity.activeCarIndex--;
            if (MainActivity.activeCarIndex<0)
            {
                MainActivity.activeCarIndex=MainActivity.cars.size()-1;
            }
            Common.saveSettings(MainActivity.instance);
            refreshVehicleName();
            String carNameNew=MainActivity.getActiveCarTitle();

            if (MainActivity.cars.size()>0) {
                animateVehicleName(vehicleNameView,carNameOld,carNameNew);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                int oldCarId=MainActivity.getCarIdAt(old_car);
                BleManager.sendPersistConnStop(MainActivity.instance, oldCarId);

                BleManager.unregisterGattReceiver();
                boolean forceTimer=true;
                BleManager.updateBLEStateForVehicle(MainActivity.instance, forceTimer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.debug(MainActivity.logTag,"HomeFragment selectPreviousVehicle() Exception: "+e);
        }
    }

    /**
     * The swipe listener's result is ignored and false is returned, so the touched view still gets
     * its own click and long-click handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Delegate touch handling to swipe listener
        swipeListener.onTouch(view, event);

        return false;
    }

    //Called after three quick taps on the lock or unlock button
    void showAlternativeButtons(int type)
    {
        // Vehicles of device type 511 never get the alternative dialog.
        try {
            Log.debug(MainActivity.logTag, "HomeFragment showAlternativeButtons()");
            // An index outside the car list counts as not 511, so the dialog still opens.
            boolean isDS511 = false;
            if (MainActivity.cars.size() > 0) {
                if (MainActivity.activeCarIndex >= 0 && MainActivity.activeCarIndex < MainActivity.cars.size()) {
                    isDS511 = (MainActivity.cars.get(MainActivity.activeCarIndex).deviceType == 511);
                }
            }
            if (isDS511) {
                Log.debug(MainActivity.logTag, "HomeFragment showAlternativeButtons() isDS511=true, return");
                return;
            }

            // A new dialog is built on every call and replaces alternativeDialog; type tells it
            // whether the lock (1) or the unlock (2) triple tap opened it.
            alternativeDialog=new AlternativeButtonsDialog(MainActivity.instance, this,type);
            alternativeDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.debug(MainActivity.logTag,"HomeFragment showAlternativeButtons() Exception:"+e);
        }
    }

    /**
     * Shows a hint at most once every 3000 ms. It shows nothing when the vehicle is paired, BLE is
     * enabled and the joker is ready. A paired vehicle gets a toast; the no-vehicle and unpaired
     * cases go through Common.showDialog.
     */
    void showBLEHint()
    {
        try
        {
            // Example: calls at 10 000 and 12 500 ms; the second falls within 3000 ms and shows
            // nothing. lastHintTime is set before the checks, so a call that shows nothing because
            // the joker is ready still restarts the wait.
            long now = System.currentTimeMillis();
            // Show the hint at most every 3 seconds
            if (now - lastHintTime > 3000)
            {
                lastHintTime = now;
                String msg;
                if (MainActivity.cars.size() == 0)
                {
                    msg = MainActivity.instance.getResources().getString(R.string.ble_not_available);
                }
                else
                {
                    boolean isPaired=BleManager.isPairedForCurrentVehicle();
                    boolean isBLEUseEnabled=BleManager.isBLEUseEnabled();
                    boolean isJokerReady=isPaired && BleManager.isJokerManConfirmed() && BleManager.isJokerFunctionEnabled();
                    if (isPaired)
                    {
                        Toast toast;
                        if (isBLEUseEnabled)
                        {
                            if (isJokerReady) return;
                            toast = Toast.makeText(MainActivity.instance, R.string.ble_joker_not_ready, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            // The #vehicleName# placeholder in the text is replaced by the active
                            // car's title.
                            String text = MainActivity.instance.getResources().getString(R.string.ble_disabled_for_vehicle)
                                    .replace("#vehicleName#", MainActivity.getActiveCarTitle());
                            toast = Toast.makeText(MainActivity.instance, text, Toast.LENGTH_LONG);
                        }
                        toast.show();
                        return;
                    }
                    msg = MainActivity.instance.getResources().getString(R.string.ble_not_available);
                }
                Common.showDialog(msg);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Period of UpdateTask in milliseconds, two ticks a second.
     */
    private static final long UPDATE_RATE = 500;
    /**
     * Sets instance and showingDS511 and inflates the layout; the views are bound later in
     * initViews, not here. An inflate failure is logged and null is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isDS511=false;

        if (MainActivity.cars.size()>0)
        {
            if (MainActivity.activeCarIndex>=0 && MainActivity.activeCarIndex<MainActivity.cars.size())
            {
                isDS511=(MainActivity.cars.get(MainActivity.activeCarIndex).deviceType==511);
            }
        }
        // Once set, showingDS511 is not cleared here, even if a later vehicle has a different
        // device type.
        if (isDS511) showingDS511=true;

        View v;
        instance=this;

        // The locale is applied before inflating so the layout's strings use Common.language.
        if (MainActivity.instance!=null) {
            Common.setLocale(MainActivity.instance,Common.language);
        }
        try {
            v = inflater.inflate(R.layout.fragment_home, container, false);
        } catch (Exception e) {
            Log.debug(MainActivity.logTag,"HomeFragment onCreateView() Exception");
            Debug.log( "HomeFragment onCreateView() Exception e:" + e.toString());
            e.printStackTrace();
            v = null;

        }
        return v;
    }

    /**
     * Cancels the timer in case onPause did not; the null check lets this run safely after onPause
     * has already cleared it.
     */
    @Override
    public void onDestroy() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        super.onDestroy();
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * remain.
     */
    public HomeFragment() {


    }

    /**
     * Runs on the Timer thread and posts all view work to the UI thread, skipping the tick when
     * MainActivity.instance is null. Each tick redraws only in mode 1, then refreshes the BLE
     * icon, text and buttons and clears stale tap counts.
     */
    class UpdateTask extends TimerTask {
        @Override
        public void run() {
            Activity a=MainActivity.instance;
            if (a!=null) {
                a.runOnUiThread(new Runnable() {
                    public void run() {
                        if (homeMode == 1) {
                            refreshHomeView();
                        }
                        refreshBLEIcon();
                        refreshBLEText();
                        refreshBLEButtons();
                        resetTapCounters();

                        if (System.currentTimeMillis() - lastUpdateTime > 1000) {
                            lastUpdateTime = 0;
                        }
                    }
                });
            }
        }
    }
}
