/*
 * Full-screen PIN entry overlay that inflates its layout into itself and is added to a host
 * Activity's content. The constructor wires the confirm button so that a tap only shows a
 * throttled hint toast, while a long press checks the PIN and submits it; the constructor then
 * calls hide. show attaches the overlay and fades it in, and hide fades it out and removes the
 * instructions view. The static isShowing flag is shared by every instance and gates show.
 */
package com.obtera.ds.tytan;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class SetPINValetDialog extends FrameLayout   {
    /**
     * Time in milliseconds of the last hint toast. Because it starts at 0, the first tap always
     * passes the 3000 ms check.
     */
    long lastToastTime = 0;
    public Activity activity = null;
    /**
     * This flag is static, so all instances share it. It becomes true only after the fade-in ends,
     * and false only after hide removes the view.
     */
    public static boolean isShowing = false;
    EditText pinInput;
    Button confirmButton;
    RelativeLayout backgroundLayout;

    /**
     * On API 16 and up, the removal waits for a 200 ms fade to transparent; on older versions it
     * happens at once. Any exception, such as a null view lookup, is logged, and isShowing is then
     * left unchanged.
     */
    public void hide() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )   {
            this.animate().setDuration(200).alpha(0.0f).withEndAction(new Runnable() {
                public void run() {
                    // withEndAction runs on the UI thread. Posting through a Handler bound to that
                    // thread's Looper defers the removal until the animation callback has
                    // returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                View userMessage = SetPINValetDialog.this.findViewById(R.id.authenticate_by_password_instructions);
                                ViewGroup parentView = (ViewGroup) (userMessage.getParent());
                                parentView.removeView( userMessage );
                                isShowing = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.debug(MainActivity.logTag, "SetPINValetDialog hide() Exception:" + e.toString() );
                            }
                        }
                    });
                }
            });
        }   else   {
            try {
                View userMessage = SetPINValetDialog.this.findViewById(R.id.authenticate_by_password_instructions);
                ViewGroup parentView = (ViewGroup) (userMessage.getParent());
                parentView.removeView( userMessage );
                isShowing = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.debug(MainActivity.logTag, "SetPINValetDialog hide() Exception:" + e.toString() );
            }
        }
    }

    /**
     * Needs at least four characters. For example, "123" (length 3) shows the too-short toast,
     * while "1234" is sent through sendCustomCommand and the overlay is hidden.
     */
    void submitPin()    {
        Log.debug(MainActivity.logTag, "SetPINValetDialog onClick_SetPINValet()");
        String pin = pinInput.getText().toString();
        int pinLen = pin.length();
        if (pinLen < 4) {
            String message = MainActivity.instance.getString(R.string._user_pin_valet_less_then_);
            // The minimum length 4 is written into the message's #pinValetLength# placeholder.
            message = message.replaceAll("#pinValetLength#", "" + 4);
            Toast.makeText(MainActivity.instance, message, Toast.LENGTH_SHORT).show();
        } else {
            MainActivity.instance.sendCustomCommand(pin);
            hide();
        }
    }

    /**
     * Returns early once isShowing is set. The overlay fills the content area; on API 16 and up it
     * starts transparent and fades in over 200 ms.
     */
    public void  show()    {
        if (isShowing)
            return;
        int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(matchParent, matchParent);
        activity.addContentView(this, params);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )   {
            this.setAlpha(0.0f);
            this.animate().setDuration(200).alpha(1.0f).withEndAction(new Runnable() {
                      public void run() {
                          new Handler().post(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     isShowing = true;
                                                 }
                                             }
                          );
                      }
                  }
            );
        }
    }

    /**
     * Allows at most one hint toast per 3000 ms. Taps at t, t+1000 and t+3500 show the toast at t
     * and t+3500 only, because only a shown toast updates lastToastTime.
     */
    void showLongPressInfo() {
        Log.debug(MainActivity.logTag, "SetPINValetDialog showLongPressInfoToast()");
        try {
            long currentTime = System.currentTimeMillis();
            long timeDiff = currentTime - lastToastTime;
            if (timeDiff > 3000) {
                lastToastTime = currentTime;

                String str = MainActivity.instance.getString(R.string._user_pin_valet_long_28_);
                Toast.makeText(MainActivity.instance, str, Toast.LENGTH_SHORT).show();
            }
        }   catch  (Exception e)   {
            e.printStackTrace();
            Log.debug(MainActivity.logTag, "SetPINValetDialog showLongPressInfoToast() Exception: " + e );
        }
    }

    /**
     * Because the layout is inflated into this FrameLayout, the views looked up below are children
     * of the overlay. An exception while wiring is logged and leaves the later fields unset.
     */
    public SetPINValetDialog(Activity hostActivity) {
        super(hostActivity);
        Log.debug(MainActivity.logTag, "SetPINValetDialog()");
        activity = hostActivity;
        try {
            View userMessage = View.inflate(activity, R.layout.alarm_setup_prestart_view, this);

            pinInput = (EditText) userMessage.findViewById(R.id.secure_password_edittext);
            confirmButton = (Button) userMessage.findViewById(R.id.alternative_button);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLongPressInfo();
                }
            });
            // The PIN is only submitted on a long press
            confirmButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    submitPin();
                    // Returning true consumes the long press, so the click listener does not also
                    // fire for it.
                    return true;
                }
            });
            backgroundLayout = (RelativeLayout)findViewById(R.id.authenticate_by_password_instructions);
            // Consume all touches so they don't reach the views behind the dialog
            backgroundLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }   catch  (Exception e)   {
            e.printStackTrace();
            Log.debug(MainActivity.logTag, "SetPINValetDialog AlternativeButtonsDialog() Exception:" + e );
        }
        // Runs in every case, including after a wiring failure.
        hide();
    }
}
