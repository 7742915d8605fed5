/*
 * Checks that each command screen sends the expected SMS and records the expected history event
 * id. Each test saves a car or leaves none, then starts MainActivity through TestApp. It opens a
 * screen through the activity's handlers or onProximityTriggered, long-presses a command button,
 * and reads the last message from Robolectric's SmsManager shadow. Device type 511 is written
 * straight onto the first car to check the buttons that are hidden for that unit.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The command screens: silent lock/unlock, AUX, Service (valet and codes) and Hijack, each sent by SMS. */
@RunWith(RobolectricTestRunner.class)
public class CommandScreensTest {

    MainActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        // The static dialog flag is cleared so that the first tap sequence starts from not shown;
        // the test then asserts that it turns true.
        AlternativeButtonsDialog.isShown = false;
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", 0).edit()
                .putBoolean("key_first_run_flag", true).commit();
    }

    private void start(boolean withCar) throws Exception {
        // Without a car, commands are refused; auxWithoutACarIsRefused relies on this.
        if (withCar) TestApp.saveCar("Golf");
        activity = TestApp.start();
        TestApp.settle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void longPress(int id) throws Exception {
        view(id).performLongClick();
        TestApp.settle();
    }

    /**
     * Returns null when nothing was sent, so assertNull(sms()) proves that no SMS went out. Any
     * message that was sent must be addressed to TestApp.PHONE.
     */
    private String sms() {
        ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (p == null) return null;
        assertEquals(TestApp.PHONE, p.getDestinationAddress());
        return p.getText();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainActivity_container);
    }

    private void setCapacity(int capacity) {
        // Writes the device type directly on the first saved car; 511 is the DS511 case these
        // tests check.
        MainActivity.cars.get(0).deviceType = capacity;
    }

    // J1a: three taps on lock, then a long press on the left / right button; three taps on unlock
    @Test
    public void silentLockAndUnlockFromTheAlternativeButtons() throws Exception {
        start(true);
        // The three arrays line up by round: lock then left, lock then right, unlock then single.
        // These are expected to record event ids 22, 23 and 24.
        String[] expected = {"12345 ##05220101D6", "12345 ##05220102D5", "12345 ##05230101D5"};
        int[] tapped = {R.id.lockButton, R.id.lockButton, R.id.unlockButton};
        int[] pressed = {R.id.buttonLeft, R.id.buttonRight, R.id.buttonSingle};
        for (int i = 0; i < 3; i++) {
            // Three quick taps open the alternative buttons; settle runs only after all three.
            for (int t = 0; t < 3; t++) view(tapped[i]).performClick();
            TestApp.settle();
            assertTrue(AlternativeButtonsDialog.isShown);
            longPress(pressed[i]);
            assertEquals(expected[i], sms());
            assertEquals(22 + i, History.items.get(0).eventId);
            // After sending, the pressed button is either gone from the hierarchy or hidden.
            assertTrue(view(pressed[i]) == null || !view(pressed[i]).isShown());
        }
        assertEquals(2, HomeFragment.homeMode);

        // a DS511 unit has no alternative buttons
        setCapacity(511);
        // With deviceType 511 the same three taps show no alternative buttons at all.
        for (int t = 0; t < 3; t++) view(R.id.lockButton).performClick();
        TestApp.settle();
        assertNull(view(R.id.buttonLeft));
    }

    // Home left on a received event whose history was cleared meanwhile shows the clock
    @Test
    public void homeWithAnEmptyHistoryShowsTheClock() throws Exception {
        // homeMode is set to 3 before start, while the history is empty after reset; Home falls
        // back to mode 1 and its title shows a time of the form digits:digits.
        HomeFragment.homeMode = 3;
        start(true);
        assertEquals(1, HomeFragment.homeMode);
        assertTrue(((TextView) view(R.id.titleView)).getText().toString().matches("\\d+:\\d+.*")); // the clock
    }

    // J10: AUX on with the car's AUX time (300 s), AUX off; the header shows the AUX name and time
    @Test
    public void auxOnAndOffBySms() throws Exception {
        start(true);
        // With these arguments the proximity trigger opens AuxFragment for the saved car.
        activity.onProximityTriggered(true, false);
        TestApp.settle();
        assertTrue(screen() instanceof AuxFragment);
        // The header shows the AUX name, with the car's 300 s AUX time shown as "5min ", trailing
        // space included.
        assertEquals("Heater (5min )", ((TextView) view(R.id.tv_car_info)).getText().toString());
        longPress(R.id.btn_aux_on);
        assertEquals("12345 ##061002012CBA", sms());
        // AUX on records event 11 and AUX off records event 12.
        assertEquals(11, History.items.get(0).eventId);
        longPress(R.id.btn_aux_off);
        assertEquals("12345 ##041100EA", sms());
        assertEquals(12, History.items.get(0).eventId);
    }

    @Test
    public void auxWithoutACarIsRefused() throws Exception {
        start(false);
        activity.onProximityTriggered(true, false);
        TestApp.settle();
        longPress(R.id.btn_aux_on);
        // Without a car the long press sends nothing, shows info_noactivecar and leaves the
        // history empty.
        assertNull(sms());
        assertEquals(activity.getString(R.string.info_noactivecar), ShadowToast.getTextOfLatestToast());
        assertTrue(History.items.isEmpty());
    }

    // J11: valet on/off and codes 9, 10, 13; the status area shows "please wait" after a command
    @Test
    public void serviceCommandsBySms() throws Exception {
        start(true);
        activity.onClickService(null);
        TestApp.settle();
        assertTrue(screen() instanceof ServiceFragment);
        // buttons, texts and events are parallel arrays, one entry per service command. The two
        // valet buttons record 7 and 8, and codes 9, 10 and 13 record 9, 10 and 13.
        int[] buttons = {R.id.button2, R.id.button3, R.id.sendCode9, R.id.sendCode10, R.id.sendCode13};
        String[] texts = {"##040900F2", "##040A00F1", "##040600F5", "##040700F4", "##040F00EC"};
        int[] events = {7, 8, 9, 10, 13};
        for (int i = 0; i < buttons.length; i++) {
            longPress(buttons[i]);
            assertEquals("12345 " + texts[i], sms());
            assertEquals(events[i], History.items.get(0).eventId);
        }
        // After a command, tCarNumber shows the wait_lbl text.
        assertEquals(activity.getString(R.string.wait_lbl), ((TextView) view(R.id.tCarNumber)).getText().toString());

        // the timer shows a reply that came meanwhile; a tap on the status text goes back to the clock
        activity.processSmsBody("##05000101F8", 0);
        for (int i = 0; i < 30 && !History.instance.getEventDescription(1000).equals(((TextView) view(R.id.tCarNumber)).getText().toString()); i++) {
            Thread.sleep(100);
            TestApp.settle();
        }
        assertEquals(History.instance.getEventDescription(1000), ((TextView) view(R.id.tCarNumber)).getText().toString());
        // A tap on the status text replaces the reply with the clock again.
        view(R.id.tStatus).performClick();
        assertTrue(((TextView) view(R.id.tCarNumber)).getText().toString().matches("\\d+:\\d+.*")); // the clock
    }

    @Test
    public void serviceHidesCodes9And10ForADS511() throws Exception {
        start(true);
        setCapacity(511);
        activity.onClickService(null);
        TestApp.settle();
        // For a DS511 the code 9 and code 10 buttons are GONE while code 13 stays visible.
        assertEquals(View.GONE, view(R.id.sendCode9).getVisibility());
        assertEquals(View.GONE, view(R.id.sendCode10).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sendCode13).getVisibility());
    }

    // J17: long press on Hijack, the car PIN, then engine start / stop; each goes back Home
    @Test
    public void hijackEngineStartAndStop() throws Exception {
        start(true);
        // Index 0 pairs with tankButton and index 1 with drainButton; they are expected to record
        // events 3 and 4.
        String[] expected = {"12345 ##040C00EF", "12345 ##040D00ee"};
        int[] buttons = {R.id.tankButton, R.id.drainButton};
        for (int i = 0; i < 2; i++) {
            // Each round goes through the car PIN gate again, since every command returns to Home.
            longPress(R.id.hijackButton);
            assertTrue(screen() instanceof EnterCodeFragment);
            typeCode(TestApp.PIN);
            assertTrue(screen() instanceof HijackFragment);
            assertEquals("Golf", ((TextView) view(R.id.carTitle)).getText().toString());
            longPress(buttons[i]);
            assertEquals(expected[i], sms());
            assertEquals(3 + i, History.items.get(0).eventId);
            assertTrue(screen() instanceof HomeFragment);
        }
    }

    // J12: two phones with their flags and the PIN twice become three configuration SMS; saved, they come back
    @Test
    public void deviceConfigurationBySms() throws Exception {
        start(true);
        activity.onClickDeviceConf(null);
        TestApp.settle();
        assertTrue(screen() instanceof DeviceConfFragment);
        // Row 0 gets a number with call and siren checked, and row 1 gets one with vibrations
        // checked.
        addPhone("+48601111222", R.id.cb_call, R.id.cb_siren);
        addPhone("+48602333444", R.id.cb_vibrations);
        setText(R.id.et_pin1, "54321");
        setText(R.id.et_pin2, "54322");
        view(R.id.btn_send).performClick();
        // Different PINs are refused with dialog_ds_pins_different before anything is sent.
        assertEquals(activity.getString(R.string.dialog_ds_pins_different), dialogMessage());
        assertNull(sms());

        setText(R.id.et_pin2, "54321");
        // smsCounter is snapshotted here because sms() can only see the last message, and one
        // confirmation sends three.
        int sent = Common.smsCounter;
        view(R.id.btn_send).performClick();
        assertEquals(activity.getString(R.string.dialog_write_config), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertEquals(sent + 3, Common.smsCounter); // 0B8007000235343332316C, 12800E0107..., then:
        assertEquals("12345 ##12800E02022B3438363032333333343434F7", sms());
        assertEquals(15, History.items.get(0).eventId);
        // After the write, the config-written flag reads true, and the last message recorded event
        // 15.
        assertTrue(Common.getSmsWriteConfig(activity));

        // the screen comes back with what was sent, which compares equal until a flag changes
        activity.onClickHome(null);
        activity.onClickDeviceConf(null);
        TestApp.settle();
        DeviceConfFragment conf = (DeviceConfFragment) screen();
        assertEquals("54321", ((TextView) view(R.id.et_pin1)).getText().toString());
        assertEquals("+48602333444", ((TextView) row(1).findViewById(R.id.et_number)).getText().toString());
        assertTrue(((CheckBox) row(0).findViewById(R.id.cb_vibrations)).isChecked());
        // isConfigurationSent compares the current phones and PIN with what was sent; toggling
        // cb_call on row 0 makes them differ.
        assertTrue(DeviceConfFragment.isConfigurationSent(activity, conf.phones, "54321"));
        row(0).findViewById(R.id.cb_call).performClick();
        assertFalse(DeviceConfFragment.isConfigurationSent(activity, conf.phones, "54321"));

        // no fourth phone
        view(R.id.btn_add).performClick();
        view(R.id.btn_add).performClick();
        assertEquals(3, ((ViewGroup) view(R.id.layout_phones)).getChildCount());
        assertEquals(activity.getString(R.string.dialog_too_many_devices), dialogMessage());
    }

    private View row(int i) {
        return ((ViewGroup) view(R.id.layout_phones)).getChildAt(i);
    }

    private void addPhone(String number, int... flags) {
        view(R.id.btn_add).performClick();
        // The new row is the last child of layout_phones.
        View row = row(((ViewGroup) view(R.id.layout_phones)).getChildCount() - 1);
        ((TextView) row.findViewById(R.id.et_number)).setText(number);
        // Each listed flag view is clicked once, so a checkbox that starts unchecked ends up
        // checked.
        for (int f : flags) row.findViewById(f).performClick();
    }

    private void setText(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Indexed by digit value, so KEYS[3] is keypad3.
     */
    private static final int[] KEYS = {R.id.keypad0, R.id.keypad1, R.id.keypad2, R.id.keypad3, R.id.keypad4,
            R.id.keypad5, R.id.keypad6, R.id.keypad7, R.id.keypad8, R.id.keypad9};

    private void typeCode(String code) throws Exception {
        // c - '0' maps '0' to '9' onto 0 to 9; a non-digit character would fall outside the array.
        for (char c : code.toCharArray()) view(KEYS[c - '0']).performClick();
        view(R.id.keypadOk).performClick();
        TestApp.settle();
    }
}
