/*
 * Drives MainActivity under Robolectric through each code-entry gate and checks where a correct,
 * wrong or third wrong code leads. Each test writes the app passcode to the "key_use_code"
 * preference before the activity is built, so that value decides the first screen. Codes go in
 * through TestApp.enterCode, and TestApp.settle runs after every step. Each test then checks the
 * fragment in the main container, the keypad, the latest toast or dialog, or the SMS shadow.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The PIN gate (EnterCodeFragment) for each action, the app lock overlay and setting the app passcode. */
@RunWith(RobolectricTestRunner.class)
public class CodeGateTest {
    /**
     * Kept so that tests can move the activity through pause, stop, restart and resume after
     * setup.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        // The in-memory passcode is emptied here, so only the preference written by start can turn
        // the gate on.
        Common.useCode = "";
        // A saved car gives the car PIN and the commands a target; the SMS assertions below expect
        // its PIN prefix.
        TestApp.saveCar("Golf");
        // Written before any activity is built, so the flag is already in place at startup.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", 0).edit()
                .putBoolean("key_first_run_flag", true).commit();
    }

    /**
     * An empty appCode means no app passcode; setAndClearTheAppPasscode shows that clearing the
     * passcode also stores "". A null intent gives a plain launch.
     */
    private void start(String appCode, Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", 0).edit()
                .putString("key_use_code", appCode).commit();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Posted work has to finish before a test looks at the container or the keypad.
        TestApp.settle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void typeCode(String code) throws Exception {
        TestApp.enterCode(activity, code);
        TestApp.settle();
    }

    private Fragment screen() {
        // Returns whatever fragment currently fills the main container; every screen assertion
        // goes through this.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainActivity_container);
    }

    private boolean keypadShown() {
        // findViewById returns null when no keypad is in the hierarchy, so both a missing keypad
        // and a hidden one count as not shown.
        return view(R.id.keypadOk) != null && view(R.id.keypadOk).isShown();
    }

    private void assertWrongCodeRefused() {
        // A refused code must produce the wrongUseCodeToast and also clear the code display to "",
        // ready for the next attempt.
        assertEquals(activity.getString(R.string.wrongUseCodeToast), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) view(R.id.codeDisplay)).getText().toString());
    }

    // J4 action 3: the app passcode opens Home; a wrong one is refused, three close the app
    @Test
    public void appPasscodeAtTheStart() throws Exception {
        // With passcode "4321" the app opens on the code screen and keeps the tab bar hidden until
        // the right code is entered.
        start("4321", null);
        assertTrue(screen() instanceof EnterCodeFragment);
        assertEquals(View.GONE, view(R.id.tab_bar).getVisibility());
        typeCode("1111");
        assertWrongCodeRefused();
        // One wrong attempt leaves the gate in place; it neither moves on nor closes.
        assertTrue(screen() instanceof EnterCodeFragment);
        typeCode("4321");
        assertTrue(screen() instanceof HomeFragment);
        assertEquals(View.VISIBLE, view(R.id.tab_bar).getVisibility());
    }

    @Test
    public void threeWrongPasscodesCloseTheApp() throws Exception {
        start("4321", null);
        // Codes of any length count as attempts; "1", "2" and "3" are three wrong ones, and only
        // the third finishes the activity.
        typeCode("1");
        typeCode("2");
        assertFalse(activity.isFinishing());
        typeCode("3");
        assertTrue(activity.isFinishing());
    }

    // J4 action 5: started by the parking alarm, the passcode opens the parking meter
    @Test
    public void parkingAlarmLaunchAsksForThePasscode() throws Exception {
        // With launchFromAlarmExtra true, a correct passcode leads to ParkingmeterFragment with
        // the More tab selected instead of Home.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(ParkingmeterFragment.launchFromAlarmExtra, true);
        start("4321", intent);
        assertTrue(screen() instanceof EnterCodeFragment);
        typeCode("4321");
        assertTrue(screen() instanceof ParkingmeterFragment);
        assertTrue(view(R.id.tab_more).isSelected());
    }

    // J4 action 2: three wrong car PINs return Home without the hijack screen
    @Test
    public void threeWrongCarPinsReturnHome() throws Exception {
        start("", null);
        // There is no app passcode, so Home is already showing; the handler is called directly
        // with a null view.
        activity.onClick_Hijack(null);
        TestApp.settle();
        // "11111" is not TestApp.PIN, so each of these attempts is wrong; after the second the
        // gate remains, and after the third the app returns Home.
        typeCode("11111");
        assertWrongCodeRefused();
        typeCode("11111");
        assertTrue(screen() instanceof EnterCodeFragment);
        typeCode("11111");
        assertTrue(screen() instanceof HomeFragment);
    }

    // J4 action 1: the car PIN from the car setup; "arm now" sends the lock SMS and setup comes back
    @Test
    public void carPinFromTheCarSetupArmsTheCar() throws Exception {
        start("", null);
        activity.openCarSetup(false);
        TestApp.settle();
        // The PIN button of the car setup opens the keypad over EditCarFragment.
        view(R.id.btn_car_edit_pin_ok).performClick();
        TestApp.settle();
        assertTrue(keypadShown());
        typeCode("54321");
        assertWrongCodeRefused();
        typeCode(TestApp.PIN);
        // The correct PIN brings up the arm_now dialog; the lock SMS is sent only after its
        // positive button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.arm_now), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        // The same text that MainActivityTest expects from a long press on lock, prefixed with the
        // car PIN.
        assertEquals("12345 ##040100FA", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(screen() instanceof EditCarFragment);
        assertFalse(keypadShown());
    }

    @Test
    public void threeWrongCarPinsReturnToTheCarSetup() throws Exception {
        start("", null);
        activity.openCarSetup(false);
        TestApp.settle();
        view(R.id.btn_car_edit_pin_ok).performClick();
        TestApp.settle();
        // After three wrong PINs the keypad closes over the car setup and no SMS at all has been
        // sent.
        for (int i = 0; i < 3; i++) typeCode("54321");
        assertTrue(screen() instanceof EditCarFragment);
        assertFalse(keypadShown());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    // J4 action 4: with an app passcode, the map of a received position asks for it first
    @Test
    public void mapOfAReceivedPositionAsksForThePasscode() throws Exception {
        start("4321", null);
        // Unlocks the start gate, so the later keypad comes from the map request and not from
        // startup.
        typeCode("4321");
        // A received position body, with 0 as the second argument, raises a PopupDialog; its
        // negative button asks for the passcode instead of opening the map directly.
        activity.processSmsBody("##0C03080300000001000000E4", 0);
        TestApp.settle();
        PopupDialog popup = (PopupDialog) ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.negative_button).performClick();
        TestApp.settle();
        assertTrue(keypadShown());
        typeCode("4321");
        assertTrue(screen() instanceof MapsFragment2);
        assertFalse(keypadShown());
        // MapsFragment.latitude is taken from the received body; the 1e-5 tolerance allows for
        // float rounding.
        assertEquals(50.331648f, MapsFragment.latitude, 1e-5);
    }

    // J5: back from the background, the overlay asks for the passcode again
    @Test
    public void lockOverlayAfterTheBackground() throws Exception {
        start("4321", null);
        typeCode("4321");
        // A full background round trip; on resume the lock overlay keypad appears over Home.
        controller.pause().stop().restart().start().resume();
        TestApp.settle();
        assertTrue(keypadShown());
        typeCode("1111");
        assertWrongCodeRefused();
        typeCode("4321");
        assertFalse(keypadShown());
        assertTrue(screen() instanceof HomeFragment);

        // Even after a successful unlock, the next return from the background asks again, and
        // three wrong codes finish the activity.
        controller.pause().stop().restart().start().resume();
        TestApp.settle();
        assertTrue(keypadShown());
        for (int i = 0; i < 3; i++) typeCode("1111");
        assertTrue(activity.isFinishing());
    }

    // J6: Settings' lock box sets the passcode (typed twice) and clears it
    @Test
    public void setAndClearTheAppPasscode() throws Exception {
        start("", null);
        // The Settings handler is called with a null view; auth_check then opens
        // AppPasscodeSetFragment.
        activity.onClickSettings(null);
        TestApp.settle();
        view(R.id.auth_check).performClick();
        TestApp.settle();
        assertTrue(screen() instanceof AppPasscodeSetFragment);
        enterPasscode("2468");
        // A second entry that differs starts the sequence over: the toast is no_equals_codes and
        // the hint goes back to new_passcode_label.
        enterPasscode("2469");
        assertEquals(activity.getString(R.string.no_equals_codes), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.new_passcode_label), ((TextView) view(R.id.enterCodeHintText)).getText().toString());
        enterPasscode("2468");
        assertEquals(activity.getString(R.string.confirm_code2), ((TextView) view(R.id.enterCodeHintText)).getText().toString());
        // A matching confirmation stores the code in both Common.useCode and the preference, shows
        // passcode_set_done, and returns to Settings with the box checked.
        enterPasscode("2468");
        assertEquals("2468", Common.useCode);
        assertEquals("2468", prefs().getString("key_use_code", ""));
        assertEquals(activity.getString(R.string.passcode_set_done),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(screen() instanceof SettingsFragment);
        assertTrue(((android.widget.CheckBox) view(R.id.auth_check)).isChecked());

        // Clicking the checked box clears the passcode; the default "x" shows that the key is
        // stored as "" rather than left absent.
        view(R.id.auth_check).performClick();
        assertEquals("", prefs().getString("key_use_code", "x"));
        assertFalse(activity.isAppCodeProtected());
    }

    private android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", 0);
    }

    /**
     * The passcode screen takes input from an EditText submitted with IME_ACTION_DONE, not from
     * the keypad buttons.
     */
    private void enterPasscode(String code) throws Exception {
        EditText input = (EditText) view(R.id.passcodeInput);
        input.setText(code);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.settle();
    }
}
