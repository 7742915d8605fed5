/*
 * A full-screen overlay of lock or unlock buttons that is placed over the activity's content. Mode
 * 1 inflates two buttons, for silent lock and lock without internal sensors; mode 2 inflates one
 * button, for silent unlock. A short tap only shows a throttled hint toast, while a long press
 * hides the overlay and then calls the matching MainActivity handler with a null view. Touching
 * the background outside the buttons hides it too. The static isShown flag is set true after the
 * fade in and false once the overlay layout has been removed, and is shared by every instance.
 */
package com.obtera.ds.tytan;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * Диалоговое окно альтернативных кнопок
 */
public class AlternativeButtonsDialog extends FrameLayout implements View.OnClickListener
{
    ImageView leftButton;
    ImageView rightButton;
    ImageView singleButton;
    RelativeLayout overlayLayout;
    int mode;
    public Activity activity;
    AlternativeButtonsDialogListener listener;

    /**
     * Static, so it reflects the last dialog shown or hidden across all instances.
     */
    public static boolean isShown = false;

    /** Скрываем диалоговое окно */
    public void hide()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // From Jelly Bean on, the overlay fades to transparent over 200 ms before it is
            // removed.
            animate().setDuration(200).alpha(0f).withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    // The removal is posted to run after the animation's end callback has
                    // returned, not from inside it.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // This removes the inner view with id overlay from its parent, not
                                // this FrameLayout itself; isShown is cleared only if that
                                // succeeds, and on an exception it keeps its old value.
                                final View v = AlternativeButtonsDialog.this.findViewById(R.id.overlay);
                                ViewGroup vGroup = (ViewGroup) v.getParent();
                                vGroup.removeView(v);
                                AlternativeButtonsDialog.isShown = false;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                Log.debug(MainActivity.logTag, "AlternativeButtonsDialog hide() Exception:" + e.toString());
                            }
                        }
                    });
                }
            });
        }
        else
        {
            try
            {
                final View v = AlternativeButtonsDialog.this.findViewById(R.id.overlay);
                ViewGroup vGroup = (ViewGroup) v.getParent();
                vGroup.removeView(v);
                AlternativeButtonsDialog.isShown = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.debug(MainActivity.logTag, "AlternativeButtonsDialog hide() Exception:" + e.toString());
            }
        }
    }

    /** Длинное нажатие */
    void onLongClickLockNoInternalSensors()
    {
        Log.debug(MainActivity.logTag, "AlternativeButtonsDialog onClickLong_LockNoInternalSensors()");

        // The overlay is hidden before the MainActivity handler runs; each long-press method
        // follows this same order.
        hide();

        MainActivity.instance.onClick_LockSilentNoInternalSensors(null);
    }

    /** Длинное нажатие */
    void onLongClickLockSilent()
    {
        Log.debug(MainActivity.logTag, "AlternativeButtonsDialog onClickLong_LockSilent()");

        hide();

        MainActivity.instance.onClick_LockSilent(null);
    }

    /** Длинное нажатие */
    void onLongClickUnlockSilent()
    {
        Log.debug(MainActivity.logTag, "AlternativeButtonsDialog onClickLong_UnlockSilent()");

        hide();

        MainActivity.instance.onClick_UnlockSilent(null);
    }

    /** Короткое нажатие */
    void onClickLockNoInternalSensors()
    {
        Log.debug(MainActivity.logTag, "AlternativeButtonsDialog onClick_LockNoInternalSensors()");

        // Short taps never trigger the action; they only tell the user that a long press is
        // needed.
        showLongPressInfoToast();
    }

    /** Короткое нажатие */
    void onClickLockSilent()
    {
        Log.debug(MainActivity.logTag, "AlternativeButtonsDialog onClick_LockSilent()");

        showLongPressInfoToast();
    }

    /** Короткое нажатие */
    void onClickUnlockSilent()
    {
        Log.debug(MainActivity.logTag, "AlternativeButtonsDialog onClick_UnlockSilent()");

        showLongPressInfoToast();
    }

    /** Показать окно */
    public void show()
    {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Each call adds this view again, so show must not be called twice on a view already
        // attached.
        activity.addContentView(AlternativeButtonsDialog.this, params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Alpha starts at 0 so the view fades in over 200 ms; isShown turns true only after
            // the fade, through a posted runnable.
            setAlpha(0f);
            animate().setDuration(200).alpha(1f).withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            isShown = true;
                        }
                    });
                }
            });
        }
    }

    /** Сообщение об инфо */
    long lastToastTime = 0;

    void showLongPressInfoToast()
    {
        try
        {
            //показываем не чаще одного раза в 3 сек

            //миллисекунды
            long timeNow = System.currentTimeMillis();
            // A toast shows only if more than 3000 ms have passed since the last one: with
            // lastToastTime 10000, a tap at 12000 shows nothing, while a tap at 13500 shows a
            // toast and moves lastToastTime to 13500. Since the field starts at 0, the first tap
            // always shows one.
            if (timeNow - lastToastTime > 3000)
            {
                // The time is stored per instance, so a newly built dialog can show its first
                // toast at once.
                lastToastTime = timeNow;

                //тост
                String strLongPressInfoToast = MainActivity.instance.getString(R.string.long_press_info_toast);
                Toast toast = Toast.makeText(MainActivity.instance, strLongPressInfoToast, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.debug(MainActivity.logTag, "AlternativeButtonsDialog showLongPressInfoToast() Exception: " + e);
        }
    }

    /** Конструктор */
    public AlternativeButtonsDialog(Activity inActivity, AlternativeButtonsDialogListener theListener, int theMode)
    {
        super(inActivity);

        Log.debug(MainActivity.logTag, "AlternativeButtonsDialog()");

        activity = inActivity;
        listener = theListener;
        mode = theMode;

        try
        {
            // Each mode inflates its own layout into this view; with any other mode nothing is
            // inflated, the overlay lookup below finds nothing and the exception from it is caught
            // and logged.
            if (mode == 1)
            {
                inflate(activity, R.layout.alternative_buttons_dialog, this);
                leftButton = (ImageView) findViewById(R.id.buttonLeft);
                rightButton = (ImageView) findViewById(R.id.buttonRight);

                leftButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onClickLockSilent();
                    }
                });
                leftButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        onLongClickLockSilent();
                        // Returning false leaves the long press unconsumed; the other two
                        // long-press listeners do the same.
                        return false;
                    }
                });

                rightButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onClickLockNoInternalSensors();
                    }
                });
                rightButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        onLongClickLockNoInternalSensors();
                        return false;
                    }
                });
            }
            else if (mode == 2)
            {
                inflate(activity, R.layout.alternative_buttons_dialog2, this);
                singleButton = (ImageView) findViewById(R.id.buttonSingle);

                singleButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onClickUnlockSilent();
                    }
                });
                singleButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        onLongClickUnlockSilent();
                        return false;
                    }
                });
            }

            overlayLayout = (RelativeLayout) findViewById(R.id.overlay);

            // Touches first reach the buttons; this listener gets only those on the background
            // layout.
            overlayLayout.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (v.getId() == R.id.overlay)
                    {
                        hide();
                    }


                    // Returning true consumes every touch on the background, so views behind the
                    // overlay never receive it.
                    return true;
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.debug(MainActivity.logTag, "AlternativeButtonsDialog AlternativeButtonsDialog() Exception:" + e);
        }
        // The constructor ends with hide, which starts a fade out and a removal, so a later show
        // must undo both.
        hide();
    }

    @Override
    public void onClick(View v)
    {
        // Only logs; the buttons use their own anonymous listeners, not this one.
        Log.debug(MainActivity.logTag, "AlternativeButtonsDialog onClick()");
    }
}
