/*
 * Robolectric tests of the car screens, driven through MainActivity's views: the car list from its
 * tab, the edit screen with its field checks and saving, the valet PIN dialog, and the code pad
 * that leads to arming. Cars and a paired BLE record are written straight into the app's
 * SharedPreferences before TestApp.start. Results are read back from toasts, dialogs, the SMS
 * manager shadow, MainActivity's static fields and the same preferences. Helpers open the car
 * list, fill fields, tap views and press save, running posted UI work after each step.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {

    @Before
    public void reset() {
        TestApp.reset();
        // The paired-unit list is static and so lives on between tests, so it is cleared here
        // along with the TestApp state.
        MainActivity.pairedBleDevices.clear();
    }

    private static SharedPreferences prefs() {
        // The app's own preference file, the one its saved cars, active car index and BLE records
        // are read from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", 0);
    }

    /** Two saved cars (Audi active, id 1; Fiat, id 2) and the car list opened from its tab. */
    private static ListView openCarList(MainActivity a) throws Exception {
        a.findViewById(R.id.tab_cars).performClick();
        TestApp.settle();
        ListView list = a.findViewById(R.id.list_cars);
        // populateItems makes the shadow ListView create its rows; without it getChildAt would
        // find no row views to read or click.
        shadowOf(list).populateItems();
        return list;
    }

    private static void saveSecondCar() {
        // Keys ending in 1 describe the second car: carsNumber 2 makes both count, and carID1
        // gives it id 2. Its phone number is the one the edit test later rejects as already used.
        prefs().edit().putInt("carsNumber", 2).putString("carNameKey1", "Fiat")
                .putString("carRegistrNumberKey1", "KR 777").putString("carPINcode1", "54321")
                .putString("carGSMPhoneNumberKey1", "+48600999888").putInt("carID1", 2).commit();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void carListShowsCarsAndLongPressMakesOneActive() throws Exception {
        TestApp.saveCar("Audi");
        saveSecondCar();
        MainActivity a = TestApp.start();
        ListView list = openCarList(a);

        assertEquals(2, list.getAdapter().getCount());
        // Row names are numbered from 1 (index + 1), and the details line shows the registration
        // number.
        assertEquals("1. Audi", text(list.getChildAt(0), R.id.txt_car_name));
        assertEquals("WA 12345", text(list.getChildAt(0), R.id.txt_car_details));
        assertEquals("2. Fiat", text(list.getChildAt(1), R.id.txt_car_name));
        assertEquals("KR 777", text(list.getChildAt(1), R.id.txt_car_details));

        // A long press on the second row makes it active: index 1 in memory, in preferences, and
        // as the car name in the header.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        TestApp.idle();
        assertEquals(1, MainActivity.activeCarIndex);
        assertEquals(1, prefs().getInt("activeCarKey", -1));
        assertEquals("Fiat", ((TextView) a.findViewById(R.id.selected_car)).getText().toString());

        // "Add vehicle" opens an empty setup for a new car
        a.findViewById(R.id.no_cars_button).performClick();
        TestApp.settle();
        // isNew set and an empty name field show the setup for a new car rather than the active
        // one.
        assertTrue(EditCarFragment.isNew);
        assertEquals("", ((TextView) a.findViewById(R.id.et_car_edit_name)).getText().toString());
        list = openCarList(a);

        // the check of the active row opens its edit
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.car_active).performClick();
        TestApp.settle();
        assertEquals("Fiat", ((TextView) a.findViewById(R.id.et_car_edit_name)).getText().toString());
        // The field ids do not match what they hold: et_car_edit_plate shows the car's phone
        // number, as the new-car test below also relies on.
        assertEquals("+48600999888", ((TextView) a.findViewById(R.id.et_car_edit_plate)).getText().toString());
    }

    @Test
    public void statusIconShowsTheBleStatusOfThePairedCar() throws Exception {
        TestApp.saveCar("Audi");
        prefs().edit().putInt("key_ble_ble_devices_count", 1).putString("key_ble_device_in_vehicle_0",
                "{\"vehicleId\":1,\"address\":\"AA:BB:CC:DD:EE:FF\",\"bleUseEnabled\":true,\"jokerEnabled\":true}").commit();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        shadowOf(bt).setBondedDevices(Collections.singleton(bt.getRemoteDevice("AA:BB:CC:DD:EE:FF")));
        MainActivity a = TestApp.start();
        ListView list = openCarList(a);

        View icon = list.getChildAt(0).findViewById(R.id.status_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        assertEquals("Audi: out of range.", ShadowToast.getTextOfLatestToast());
    }

    private static void type(MainActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void tap(View v) {
        // Sends a down and, 50 ms later, an up event at (0, 0) through dispatchTouchEvent for
        // views that act on touch events, then runs posted UI work.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        TestApp.idle();
    }

    @Test
    public void newCarFromTheNoCarsDialogIsSavedActiveAndLoadedAfterRestart() throws Exception {
        // no car left (the selection still points past the list): Home offers the setup
        prefs().edit().putBoolean("key_first_run_flag", true).putInt("activeCarKey", 1).commit();
        MainActivity a = TestApp.start();
        TestApp.settle();
        // The latest dialog is the offer to set up a car; its positive button opens the edit
        // screen.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();

        // Fields as the assertions map them: brand holds the registration, limit the PIN,
        // pin_confirm its repeat, plate the phone number and notes the aux name.
        type(a, R.id.et_car_edit_name, "Volvo");
        type(a, R.id.et_car_edit_brand, "GD 4321");
        type(a, R.id.et_car_edit_limit, "24680");
        type(a, R.id.et_car_edit_pin_confirm, "24680");
        type(a, R.id.et_car_edit_plate, "+48601222333");
        type(a, R.id.et_car_edit_notes, "Webasto");
        // The custom PIN mode is expected to store connectionType 102 and imgv_3 aux icon 3. The
        // user-defined time shows the picker group checked next.
        a.findViewById(R.id.img_set_CustomPIN).performClick();
        a.findViewById(R.id.imgv_3).performClick();
        a.findViewById(R.id.txtUserDefined).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.radioGroup0).getVisibility());
        // Two minute taps and one second tap; the saved time is expected to be 2 * 60 + 2 = 122
        // seconds.
        tap(a.findViewById(R.id.minuteUpButton));
        tap(a.findViewById(R.id.minuteUpButton));
        tap(a.findViewById(R.id.secondUpButton));
        a.findViewById(R.id.btn_update).performClick();
        TestApp.settle();

        assertEquals("Vehicle saved.", ShadowToast.getTextOfLatestToast());
        assertNotNull(a.findViewById(R.id.list_cars));
        // Emptying the static list before the restart makes the size check prove the car was read
        // back from preferences.
        MainActivity.cars.clear();
        a.finish();
        TestApp.start();
        assertEquals(1, MainActivity.cars.size());
        Car c = MainActivity.cars.get(0);
        assertEquals("Volvo", c.title);
        assertEquals("GD 4321", c.registrationNumber);
        assertEquals("24680", c.pin);
        assertEquals("+48601222333", c.phoneNumber);
        assertEquals("Webasto", c.auxName);
        assertEquals(102, c.connectionType);
        assertEquals(3, c.auxIcon);
        assertTrue(c.auxActive);
        assertEquals(2 * 60 + 2, c.auxTime);
        assertEquals(1, c.id);
        // The first car gets id 1 and becomes active at index 0.
        assertEquals(0, MainActivity.activeCarIndex);
    }

    /** The active car's edit screen, opened from the check of its row in the car list. */
    private static MainActivity editActiveCar() throws Exception {
        TestApp.saveCar("Audi");
        saveSecondCar();
        MainActivity a = TestApp.start();
        ListView list = openCarList(a);
        // Row 0 is Audi, the active car, so its check opens Audi's edit screen.
        list.getChildAt(0).findViewById(R.id.car_active).performClick();
        TestApp.settle();
        return a;
    }

    private static String saveShows(MainActivity a) {
        // Clearing toasts first makes a save that shows no toast return null instead of an earlier
        // message.
        ShadowToast.reset();
        a.findViewById(R.id.btn_update).performClick();
        TestApp.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void editRefusesWhatTheCodeChecksThenSavesAPresetTime() throws Exception {
        MainActivity a = editActiveCar();
        // The checks in the order the save reports them: the PIN and its repeat differ; a
        // four-digit PIN is wrong while five digits pass; abc is not a phone number; and the
        // Fiat's number counts as already used.
        type(a, R.id.et_car_edit_pin_confirm, "12346");
        assertEquals("The PINs are different.", saveShows(a));
        type(a, R.id.et_car_edit_limit, "1234");
        type(a, R.id.et_car_edit_pin_confirm, "1234");
        assertEquals("Wrong PIN.", saveShows(a));
        type(a, R.id.et_car_edit_limit, "12345");
        type(a, R.id.et_car_edit_pin_confirm, "12345");
        type(a, R.id.et_car_edit_plate, "abc");
        assertEquals("Wrong phone number.", saveShows(a));
        type(a, R.id.et_car_edit_plate, "+48600999888");
        assertEquals("This phone number is already used.", saveShows(a));

        // The edited car's own number, TestApp.PHONE, is accepted.
        type(a, R.id.et_car_edit_plate, TestApp.PHONE);
        // the custom PIN mode shows its own icon
        ImageView custom = a.findViewById(R.id.img_set_CustomPIN);
        custom.performClick();
        assertEquals(R.drawable.ic_sim_card_on_green, shadowOf(custom.getDrawable()).getCreatedFromResId());
        // 15 minutes is stored as 15 * 60 = 900 seconds under carAuxTime0, where the suffix 0 is
        // the active car's index. right_aux turns aux off.
        a.findViewById(R.id.txt_15min).performClick();
        a.findViewById(R.id.right_aux).performClick();
        assertEquals("Vehicle updated.", saveShows(a));
        Car c = MainActivity.cars.get(0);
        assertEquals(15 * 60, c.auxTime);
        assertFalse(c.auxActive);
        assertEquals(1, c.id);
        assertEquals(900, prefs().getInt("carAuxTime0", 0));
        assertFalse(prefs().getBoolean("carAuxActive0", true));
    }

    @Test
    public void valetPinGoesAsTheValetPinSms() throws Exception {
        MainActivity a = editActiveCar();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Cleared so the null check below sees only this test's SMS.
        sms.clearLastSentTextMessageParams();
        a.findViewById(R.id.btPINValet).performClick();
        TestApp.idle();
        EditText pin = a.findViewById(R.id.secure_password_edittext);
        View ok = a.findViewById(R.id.alternative_button);
        pin.setText("12");
        // The dialog's button acts on a long press; two digits are refused with a toast and no
        // SMS.
        ok.performLongClick();
        assertEquals("The valet PIN must have 4 digits.", ShadowToast.getTextOfLatestToast());
        assertNull(sms.getLastSentTextMessageParams());

        pin.setText("1234");
        ok.performLongClick();
        assertEquals(TestApp.PHONE, sms.getLastSentTextMessageParams().getDestinationAddress());
        // The text is the car PIN 12345, a space, ## and hex; the valet digits 1234 appear within
        // it as 01 02 03 04.
        assertEquals("12345 ##08210401020304C8", sms.getLastSentTextMessageParams().getText());
    }

    private static void enterCode(MainActivity a, String code) {
        TestApp.enterCode(a, code);
        TestApp.idle();
    }

    @Test
    public void configCodeTakesTheCarPinThenArmsOnConfirm() throws Exception {
        MainActivity a = editActiveCar();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        // The PIN OK button opens the code pad. A wrong code only shows a toast and leaves the pad
        // open for another try.
        a.findViewById(R.id.btn_car_edit_pin_ok).performClick();
        TestApp.settle();
        enterCode(a, "11111");
        assertEquals("Wrong code.", ShadowToast.getTextOfLatestToast());
        enterCode(a, TestApp.PIN);
        // The right code asks before arming, and no SMS leaves until the positive button is
        // pressed.
        AlertDialog arm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Arm the alarm now?", shadowOf(arm).getMessage().toString());
        assertNull(sms.getLastSentTextMessageParams());
        arm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        // The arm SMS carries the car PIN followed by ## and the hex command. After it, the car's
        // setup is shown again with the code pad gone.
        assertEquals("12345 ##040100FA", sms.getLastSentTextMessageParams().getText());
        // back on the car's setup, the code screen gone
        assertEquals("Audi", ((TextView) a.findViewById(R.id.et_car_edit_name)).getText().toString());
        assertNull(a.findViewById(R.id.keypadOk));
    }
}
