/*
 * Checks MainActivity's start screen with and without an app passcode, and that long presses on
 * lock and unlock send the car's SMS and add history records, or are refused when there is no car.
 * Before each test, reset clears the statics that the assertions read, so any value they hold was
 * set by that test's own start. homeView waits until Home has bound its views before looking any
 * up.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The shadow keeps only the last message sent, so each assertion follows the press that
     * produced it.
     */
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    @Before
    public void reset() {
        TestApp.reset();
        HomeFragment.instance = null;
        // Starting from -1 means the later assertion of 3 proves that this start set the action.
        EnterCodeFragment.action = -1;
    }

    @Test
    public void startsToHomeWithItsTabsAndTheSavedCar() {
        TestApp.saveCar("Audi");
        MainActivity a = TestApp.start();
        Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.mainActivity_container);
        assertTrue(shown instanceof HomeFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tab_bar).getVisibility());
        assertTrue(a.findViewById(R.id.tab_home).isSelected());
        homeView(a, R.id.lockButton);
        assertEquals("Audi", ((TextView) a.findViewById(R.id.vehicleNameField)).getText().toString());
    }

    @Test
    public void startsToTheEnterCodeScreenWhenAPasscodeIsSet() {
        TestApp.saveCar("Audi");
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE)
                .edit().putString("key_use_code", "4321").commit();
        MainActivity a = TestApp.start();
        Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.mainActivity_container);
        assertTrue(shown instanceof EnterCodeFragment);
        // A passcode start sets action 3 and never creates Home, so HomeFragment.instance stays
        // null.
        assertEquals(3, EnterCodeFragment.action);
        assertEquals(View.GONE, a.findViewById(R.id.tab_bar).getVisibility());
        assertNull(HomeFragment.instance);
    }

    @Test
    public void longPressOnLockAndUnlockSendsTheirSmsToTheCarAndRecordsThem() {
        TestApp.saveCar("Audi");
        MainActivity a = TestApp.start();
        // Counted before the presses, since the history may already hold records after start.
        int before = History.items.size();

        homeView(a, R.id.lockButton).performLongClick();
        assertEquals(TestApp.PHONE, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(TestApp.PIN + " ##040100FA", sms.getLastSentTextMessageParams().getText());

        homeView(a, R.id.unlockButton).performLongClick();
        assertEquals(TestApp.PHONE, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(TestApp.PIN + " ##040200F9", sms.getLastSentTextMessageParams().getText());

        assertEquals(before + 2, History.items.size());
        // The newest record is first and carries the saved car's name.
        assertEquals("Audi", History.items.get(0).carName);
    }

    @Test
    public void aCommandWithNoCarIsRefusedWithItsMessage() {
        // No car is saved here, so the command must be refused.
        MainActivity a = TestApp.start();
        int before = History.items.size();
        homeView(a, R.id.lockButton).performLongClick();
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(a.getString(R.string.info_noactivecar), ShadowToast.getTextOfLatestToast());
        // A refused command adds no history record.
        assertEquals(before, History.items.size());
    }

    /** A view of Home once HomeFragment has bound its views (posted from a thread in onStart). */
    private static View homeView(MainActivity a, int id) {
        // Polls up to 50 times, 20 ms apart (about one second), idling the main looper each time,
        // until HomeFragment.instance and its lockButton are set. After that limit it still
        // returns findViewById, which may be null.
        for (int i = 0; i < 50 && (HomeFragment.instance == null || HomeFragment.instance.lockButton == null); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Wrapped as unchecked because the calling tests declare no checked exceptions.
                throw new RuntimeException(e);
            }
            TestApp.idle();
        }
        return a.findViewById(id);
    }
}
