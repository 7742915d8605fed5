package com.obtera.ds.tytan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a saved car in the app's preferences, and MainActivity started as the host starts it.
 */
public final class TestApp {
    public static final String PIN = "12345";
    public static final String PHONE = "+48600100200";

    private TestApp() {
    }

    /** Clears the app's static state that a previous test's activity left: no activity, cars, passcode skips, history, SMS sent. */
    public static void reset() {
        // These fields are static and keep their values from one test to the next.
        MainActivity.instance = null;
        MainActivity.cars.clear();
        MainActivity.activeCarIndex = 0;
        MainActivity.enterCodeSkipped = false;
        MainActivity.temporaryEnterCodeDisabled = false;
        History.items.clear();
        HomeFragment.homeMode = 1;
        // A test that checks the last SMS sent then sees none from an earlier test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** Saves one car (name, registration, PIN, unit phone) as the active one. */
    public static void saveCar(String name) {
        Context ctx = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE. commit writes at once, so an activity built right after reads
        // this car.
        SharedPreferences.Editor e = ctx.getSharedPreferences("com.obtera.ds.tytan", 0).edit();
        // The keys end in car index 0, matching carsNumber 1 and activeCarKey 0.
        e.putInt("carsNumber", 1).putInt("activeCarKey", 0).putString("carNameKey0", name)
                .putString("carRegistrNumberKey0", "WA 12345").putString("carPINcode0", PIN)
                .putString("carGSMPhoneNumberKey0", PHONE).putString("carAUXName0", "Heater")
                .putInt("carAuxTime0", 300).putBoolean("carAuxActive0", true).putInt("carID0", 1).commit();
    }

    /** Starts MainActivity (create, start, resume, visible) and runs what it posted. */
    public static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a code on the keypad of the code screen and confirms it. */
    public static void enterCode(Activity a, String code) {
        // Indexed by digit, so code must hold only 0-9; any other character falls outside the
        // array.
        int[] keys = {R.id.keypad0, R.id.keypad1, R.id.keypad2, R.id.keypad3, R.id.keypad4,
                R.id.keypad5, R.id.keypad6, R.id.keypad7, R.id.keypad8, R.id.keypad9};
        for (char c : code.toCharArray()) a.findViewById(keys[c - '0']).performClick();
        a.findViewById(R.id.keypadOk).performClick();
    }

    /** Runs the posted work, the worker threads' hops back to the UI and the 200 ms fades. */
    public static void settle() throws InterruptedException {
        // Three rounds, because a hop back can start more work. Each idleFor moves the clock 500
        // ms, past the 200 ms fades.
        for (int i = 0; i < 3; i++) {
            idle();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
