package com.obtera.ds.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.obtera.ds.tytan.MainActivity;
import com.obtera.ds.tytan.R;
import com.obtera.ds.tytan.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EditCar screen's user-defined AUX time shows the picker, and a tap on a field's up arrow counts. */
@RunWith(RobolectricTestRunner.class)
public class TimePickerSecondsTest {

    @Test
    public void userDefinedAuxTimeShowsPicker() {
        TestApp.saveCar("Audi");
        MainActivity main = TestApp.start();
        main.openCarSetup(false);
        TestApp.idle();
        main.findViewById(R.id.txtUserDefined).performClick();
        TimePickerSeconds picker = main.findViewById(R.id.timePickerSeconds);
        assertTrue(picker.isShown());

        long t = SystemClock.uptimeMillis();
        main.findViewById(R.id.secondUpButton).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        TestApp.idle();
        assertEquals(1, picker.getTimeInSeconds());
    }
}
