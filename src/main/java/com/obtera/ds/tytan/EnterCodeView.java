/*
 * A keypad overlay that covers the current activity content: it is built, attached and shown in
 * the constructor, without a fragment. The constructor inflates the layout into a new
 * LinearLayout, makes it absorb all touches, wires the keypad through bindViews, adds it over the
 * activity's content and calls showView. Digits build a masked entry of at most nine characters.
 * OK compares the entry with Common.useCode: a match fades the overlay out, and the third mismatch
 * finishes the activity. showView resets the entry and the attempt count, so every showing starts
 * fresh, and the visible field records whether the overlay is up.
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class EnterCodeView {

    /**
     * Set to true at the end of showView, and set to false at the start of hideView before the
     * fade has finished.
     */
    public boolean visible = false;
    /**
     * Because View.inflate is given a non-null root, it attaches the layout to that root and
     * returns it, so this holds the wrapping LinearLayout.
     */
    View rootView = null;

    TextView carNameView;
    TextView titleView;
    TextView codeDisplay;
    ImageView digitKey0;
    ImageView digitKey1;
    ImageView digitKey2;
    ImageView digitKey3;
    ImageView digitKey4;
    ImageView digitKey5;
    ImageView digitKey6;
    ImageView digitKey7;
    ImageView digitKey8;
    ImageView digitKey9;
    ImageView backspaceKey;
    ImageView okKey;
    TextView forgotButton;
    String enteredCode = "";
    int titleResId = -1;
    /**
     * Reset to 0 by showView; the third wrong entry in one showing closes the activity.
     */
    int failedAttempts = 0;

    /**
     * Same haptic as the fragment's version: skipped while the ringer is silent, otherwise it
     * cancels and then plays a 10/45/100 ms pattern once. Exceptions are printed and swallowed.
     */
    public static void vibrateClick() {
        try {
            AudioManager audio = (AudioManager) MainActivity.instance.getSystemService(
                    Context.AUDIO_SERVICE);

            if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                Vibrator vibrator = (Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.cancel();
                }
                long[] pattern = {10, 45, 100};
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Called only from confirmCode after the empty check. It compares the entry with
     * Common.useCode and hides the overlay on a match.
     */
    void verifyCode() {
        Log.d(MainActivity.logTag, "EnterCodeView checkHide()");
        try {
            if (enteredCode.equals(Common.useCode)) {
                hideView();
            } else {
                Toast.makeText(MainActivity.instance, R.string.wrongUseCodeToast, Toast.LENGTH_SHORT).show();
                failedAttempts++;
                // Wrong attempts 1 and 2 clear the entry for a retry; the third finishes the
                // activity.
                if (failedAttempts < 3) {
                    enteredCode = "";
                    updateCodeDisplay();
                } else {
                    MainActivity.instance.finish();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(MainActivity.logTag, "EnterCodeView checkHide() Exception: " + ex);
        }
    }

    /**
     * Hides the overlay without removing it from the hierarchy, so showView can bring it back.
     * visible is cleared at once, even though the view stays on screen for another 300 ms on newer
     * systems.
     */
    void hideView() {
        Log.d(MainActivity.logTag, "EnterCodeView doHide()");
        visible = false;
        // withEndAction needs API level 16 (Jelly Bean), so older systems skip the fade and hide
        // the view immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (MainActivity.instance != null) {
                Log.d(MainActivity.logTag, "EnterCodeView doHide() removeView() JELLY_BEAN");
                rootView.setVisibility(View.GONE);
            }
        } else {
            // Starts from full opacity, fades to 0 over 300 ms, and only then sets GONE; while
            // fading, the view still absorbs touches.
            rootView.setAlpha(1);
            rootView.animate()
                    .alpha(0)
                    .setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                rootView.setVisibility(View.GONE);
                            } catch (Exception ier) {
                                ier.printStackTrace();
                                Log.d(MainActivity.logTag, "EditCarView hideBLEPairProgressBar " +
                                        "animation Exception:" + ier.toString());
                            }
                        }
                    });
        }
    }

    /**
     * The parameter shadows the rootView field; the constructor passes the same view. A single try
     * means one missing view stops all wiring after it, and the exception is logged.
     */
    void bindViews(View rootView) {
        Log.d(MainActivity.logTag, "EnterCodeView init()");
        try {
            carNameView = (TextView) rootView.findViewById(R.id.subtitleText);
            titleView = (TextView) rootView.findViewById(R.id.titleText);

            codeDisplay = (TextView) rootView.findViewById(R.id.codeDisplay);
            forgotButton = (TextView) rootView.findViewById(R.id.forgotButton);

            digitKey0 = (ImageView) rootView.findViewById(R.id.keypad0);
            digitKey1 = (ImageView) rootView.findViewById(R.id.keypad1);
            digitKey2 = (ImageView) rootView.findViewById(R.id.keypad2);
            digitKey3 = (ImageView) rootView.findViewById(R.id.keypad3);
            digitKey4 = (ImageView) rootView.findViewById(R.id.keypad4);
            digitKey5 = (ImageView) rootView.findViewById(R.id.keypad5);
            digitKey6 = (ImageView) rootView.findViewById(R.id.keypad6);
            digitKey7 = (ImageView) rootView.findViewById(R.id.keypad7);
            digitKey8 = (ImageView) rootView.findViewById(R.id.keypad8);
            digitKey9 = (ImageView) rootView.findViewById(R.id.keypad9);
            backspaceKey = (ImageView) rootView.findViewById(R.id.keypadBackspace);
            okKey = (ImageView) rootView.findViewById(R.id.keypadOk);
            // Runs only after codeDisplay is found, because updateCodeDisplay writes to it.
            updateCodeDisplay();

            forgotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.pressBack(MainActivity.instance);
                }
            });

            // The forgot link still gets a listener but is always hidden here, and the title is
            // always R.string.useCode; there is no per-action setup as in the fragment.
            forgotButton.setVisibility(View.INVISIBLE);
            titleView.setText(R.string.useCode);
            carNameView.setText(MainActivity.getActiveCarTitle());

            digitKey0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("0");
                }
            });
            digitKey1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("1");
                }
            });
            digitKey2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("2");
                }
            });
            digitKey3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("3");
                }
            });
            digitKey4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("4");
                }
            });
            digitKey5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("5");
                }
            });
            digitKey6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("6");
                }
            });
            digitKey7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("7");
                }
            });
            digitKey8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("8");
                }
            });
            digitKey9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("9");
                }
            });
            backspaceKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDigit();
                }
            });
            okKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmCode();
                }
            });
            // Reads the rootView field, not the parameter; the constructor assigns the field
            // before calling bindViews, so both point to the same view.
            refreshNotchVisibility();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(MainActivity.logTag, "EnterCodeView init() Exception:" + ex);
        }
    }

    void deleteDigit() {
        vibrateClick();
        Navigator.state = 0;
        int codeLen = enteredCode.length();
        // Backspace on an empty entry changes nothing and skips the redraw.
        if (codeLen > 0) {
            enteredCode = enteredCode.substring(0, codeLen - 1);
            updateCodeDisplay();
        }
    }

    void appendDigit(String digitToAdd) {
        vibrateClick();
        Navigator.state = 0;
        // Limits the entry to nine digits; extra presses vibrate but add nothing.
        if (enteredCode.length() < 9) {
            enteredCode += digitToAdd;
            updateCodeDisplay();
        }
    }

    void confirmCode() {
        Log.d(MainActivity.logTag, "EnterCodeView pressOk ");
        vibrateClick();
        Navigator.state = 0;
        // An empty OK is ignored and not counted against the three attempts.
        if (enteredCode.length() < 1) {
            return;
        }
        verifyCode();
    }

    /**
     * Shows the notch spacer when Common.notchFix is true and removes it from layout otherwise.
     * Layouts without the spacer are skipped, and errors are only logged. It is called again on
     * each showView so a changed setting takes effect.
     */
    public void refreshNotchVisibility() {
        Log.d(MainActivity.logTag, "EnterCodeView refreshNotchFix()");
        try {
            // Notch fix update
            FrameLayout notchFrame = (FrameLayout) rootView.findViewById(R.id.notch_layout);
            if (notchFrame != null) {
                if (Common.notchFix) {
                    notchFrame.setVisibility(View.VISIBLE);
                } else {
                    notchFrame.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            Log.d(MainActivity.logTag, "EnterCodeView refreshNotchFix() Exception:" +
                    ex.toString());
        }
    }

    /**
     * Clears the entry and the attempt count, then restores visibility and alpha 1 to undo a
     * previous hideView fade. visible is set last, so it stays false if any step throws.
     */
    void showView() {
        Log.d(MainActivity.logTag, "EnterCodeView show()");
        try {
            enteredCode = "";
            failedAttempts = 0;
            updateCodeDisplay();
            rootView.setVisibility(View.VISIBLE);
            rootView.setAlpha(1);
            refreshNotchVisibility();
            visible = true;
        } catch (Exception ie) {
            ie.printStackTrace();
            Log.e(MainActivity.logTag, "EnterCodeView show() Exception:" + ie);
        }
    }

    /**
     * One asterisk per digit, so "2481" shows "****"; an empty entry clears the field.
     */
    void updateCodeDisplay() {
        String codeToDisplay = "", noChar = "*";
        if (enteredCode.length() > 0) {
            for (int i = 0; i < enteredCode.length(); i++) {
                codeToDisplay += noChar;
            }
        }
        codeDisplay.setText(codeToDisplay);
    }

    /**
     * The order matters: inflate, give full-size layout params, absorb touches, bind the views,
     * add the view over the activity content, then show it. Every step uses MainActivity.instance,
     * so a null instance lands in the catch and leaves the overlay unbuilt.
     */
    public EnterCodeView(final Context context, int layoutId) {
        Log.d(MainActivity.logTag, "EnterCodeView EnterCodeView()");
        try {
            LinearLayout parentView = new LinearLayout(MainActivity.instance);
            rootView = View.inflate(MainActivity.instance, layoutId, parentView);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            rootView.setLayoutParams(layoutParams);

            // swallow touches so views underneath stay inactive
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            rootView.setEnabled(true);

            bindViews(rootView);
            // addContentView places the overlay on top of the existing content, and each new
            // EnterCodeView adds another overlay.
            MainActivity.instance.addContentView(rootView, layoutParams);
            showView();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(MainActivity.logTag, "EnterCodeView EnterCodeView() Exception:" + ex);
        }
    }

}
