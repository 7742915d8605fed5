/*
 * Fragment screen for entering up to three phone numbers, each with its own signal flags, plus a
 * five-digit PIN, and then sending them as SMS configuration. The Vector `phones` of PhoneOnDevice
 * is the model. refreshPhoneViews rebuilds one row per entry and tags each control with row index
 * << 8 plus a small command code. onClick and onEditorAction decode those tags to flip flag bits
 * or store numbers in the model. readPhonesFromUI copies typed numbers back before validating,
 * adding or removing. Saving validates, asks for confirmation, stores the values in
 * SharedPreferences and sends them through Parser and SMS. Data from loadPhones appears only if
 * loadPhones runs before onActivityCreated.
 */
package com.obtera.ds.tytan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Vector;

public class DeviceConfFragment extends Fragment implements View.OnClickListener, EditText.OnEditorActionListener {

    /**
     * Preference keys; per-phone keys add the list index to the prefix, so the first number is
     * stored under phoneNumberKeyPrefix + "0".
     */
    static String phonesCountKey = "key_config_phones_cnt";
    static String phoneNumberKeyPrefix = "key_config_phone_nr";
    static String phoneConfigKeyPrefix = "key_config_phone_cfg";
    static String pinKey = "key_config_dspin";
    /**
     * Returns true only if a stored configuration exists and matches the given one. The PIN, the
     * count, each number in order and the low four signal bits of each entry must all be equal.
     * Nothing stored (count 0) gives false.
     */
    public static boolean isConfigurationSent(Context context, Vector phones,String pin) {
        SharedPreferences sp =  context.getSharedPreferences(Config.prefsName, Activity.MODE_PRIVATE);
        Vector phones_stored = new Vector();
        int phones_cnt = sp.getInt(phonesCountKey, 0);
        if (phones_cnt == 0) return false;
        for (int i=0; i<phones_cnt; i++) {
            String phoneNumber = sp.getString(phoneNumberKeyPrefix + String.valueOf(i), "");
            int phoneConfig = sp.getInt(phoneConfigKeyPrefix + String.valueOf(i), -1);
            PhoneOnDevice phoneOnDevice = new PhoneOnDevice(phoneNumber,phoneConfig);
            phones_stored.add(phoneOnDevice);
        }
        //check pin
        String pin_stored = sp.getString(pinKey, "");
        if (!pin.equals(pin_stored)) return false;
        //compare number configs
        if (phones.size() != phones_stored.size()) return false;
        // A stored count above zero with equal sizes means this list is non-empty here.
        if (phones.size() > 0) {
            for (int counter = 0; counter < phones.size(); counter++) {
                if (!((PhoneOnDevice) phones.get(counter)).phoneNumber.equals(((PhoneOnDevice) phones_stored.get(counter)).phoneNumber)) {
                    Log.print(MainActivity.logTag, "compareSentConfiguration defferent phone number");
                    return false;
                }
                int new_phonecfg = ((PhoneOnDevice) phones.get(counter)).signal;
                int old_phonecfg = ((PhoneOnDevice) phones_stored.get(counter)).signal;
                // Only bits 0x08..0x01 are compared, so new 0x0B and stored 0x1B still match.
                if ((new_phonecfg & 0x08) != (old_phonecfg & 0x08)) return false;
                if ((new_phonecfg & 0x04) != (old_phonecfg & 0x04)) return false;
                if ((new_phonecfg & 0x02) != (old_phonecfg & 0x02)) return false;
                if ((new_phonecfg & 0x01) != (old_phonecfg & 0x01)) return false;
            }
        }
        else {
            return false;
        }
        return true;
    }


    /**
     * Flattens a view tree into a list. A leaf returns itself. A group adds itself once before
     * each child's flattened list, so it can appear several times. A group with no children
     * contributes nothing.
     */
    private ArrayList collectChildViews(View v) {
        if(! (v instanceof ViewGroup)) {
            ArrayList ret = new ArrayList();
            ret.add(v);
            return ret;
        }
        ArrayList<View> ret = new ArrayList<View>();
        for(int i = 0; i< ((ViewGroup)v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            ArrayList tmp = new ArrayList();
            tmp.add(v);
            tmp.addAll(collectChildViews(child));
            ret.addAll(tmp);
        }
        return ret;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the most recently shown dialog is kept in `dialog`, so only that one is dismissed
        // when the views go away.
        if (dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    EditText codeField;
    EditText pinField;
    EditText pinRepeatField;
    TextView emptyHintView;
    TextView carInfoView;
    Button addButton;
    Button saveButton;


    LinearLayout phoneListLayout;
    ScrollView scrollView;


    /**
     * Model shared by every handler. Row index i in the UI tags refers to phones.get(i).
     */
    Vector phones = new Vector(); //of PhoneOnDevice
    /**
     * Set by loadPhones and copied into the code field and both PIN fields in onActivityCreated.
     */
    String pendingCode="";




    AlertDialog dialog = null;

    /**
     * Static handle to the fragment, assigned in onActivityCreated.
     */
    static DeviceConfFragment instance;

    /**
     * Checks in a fixed order and stops at the first failure, showing a dialog for it. The two
     * PINs must be equal, the PIN must be exactly 5 characters, and every number must pass
     * MainActivity.isValidPhoneNumber. Equal PINs "1234" fail on length. An empty phone list
     * passes. Any exception leaves ret false without a dialog.
     */
    boolean validatePins() {
        boolean ret = false;
        try {
            String pin = pinField.getText().toString();
            String pin_repeat = pinRepeatField.getText().toString();
            if (!pin.equals(pin_repeat)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String title = getResources().getString(R.string.dialog_title_info);
                String message = getResources().getString(R.string.dialog_ds_pins_different);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setNegativeButton(android.R.string.ok, null);
                dialog = builder.show();
                dialog.setCanceledOnTouchOutside(false);
                return false;
            }
            if (pin.length()!=5) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String title = getResources().getString(R.string.dialog_title_info);
                String message = getResources().getString(R.string.dialog_wrong_pin_length);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setNegativeButton(android.R.string.ok, null);
                dialog = builder.show();
                dialog.setCanceledOnTouchOutside(false);
                return false;
            }
            // Typed numbers reach the model only here or on the Done action, so this runs before
            // the numbers are checked.
            readPhonesFromUI();
            if (phones.size() > 0) {
                for (int phone_counter = 0; phone_counter < phones.size(); phone_counter++) {
                    PhoneOnDevice phoneOnDevice = (PhoneOnDevice) phones.get(phone_counter);

                    if (!MainActivity.instance.isValidPhoneNumber(phoneOnDevice.phoneNumber)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        String title = getResources().getString(R.string.dialog_title_alert);
                        String message = getResources().getString(R.string.dialog_wrong_phone_number);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setNegativeButton(android.R.string.ok, null);
                        dialog = builder.show();
                        dialog.setCanceledOnTouchOutside(false);
                        return false;
                    }
                }
            }
            ret = true;

        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Replaces the model with parallel lists of numbers and packed configurations; `signals` needs
     * at least as many entries as `numbers`. It does not rebuild the rows.
     */
    public void loadPhones(Vector numbers, Vector signals, String code) {
        phones.clear();
        pendingCode = code;
        if (numbers.size() > 0) {
            for (int cntr = 0; cntr < numbers.size(); cntr++) {
                String device_name = (String) numbers.get(cntr);
                int configuration = (int) signals.get(cntr);
                int signal = -1;
                // Only the first entry keeps bit 0x08, matching the sign checkbox that is shown
                // only on row 0. For a configuration of 0x1D, row 0 gets 0x0D and any later row
                // gets 0x05.
                if (cntr == 0) {
                    signal = configuration & 0x0F;
                } else {
                    signal = configuration & 0x07;
                }
                PhoneOnDevice newPhone = new PhoneOnDevice(device_name, signal);
                phones.add(newPhone);
            }
        }
    }


    /**
     * Three entries at most. A new entry starts as "+" with no flags set.
     */
    public void addPhone() {
        if (phones.size() < 3) {
            PhoneOnDevice newPhone = new PhoneOnDevice("+", 0);
            phones.add(newPhone);
            // Copies numbers typed into the existing rows before the rebuild discards those views.
            // The new entry has no row yet, so it keeps "+".
            readPhonesFromUI();
            refreshPhoneViews();
            Handler h = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            };
            // Waits 100 ms so the rebuilt list is laid out before scrolling to its bottom.
            h.postDelayed(r, 100);
        } else {
            //info o zbyt duzej ilosci telefonow
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = getResources().getString(R.string.dialog_title_too_many_devices);
            String message = getResources().getString(R.string.dialog_too_many_devices);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setNegativeButton(android.R.string.ok, null);
            dialog = builder.show();
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Time of the previous Yes click in the save dialog, used to ignore repeated sends.
     */
    long lastSaveClickTime = 0;
    public void confirmSave() {
        if (validatePins()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = getResources().getString(R.string.dialog_title_confirm_action);
            String message =  getResources().getString(R.string.dialog_write_config);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            String yesbutton = getResources().getString(android.R.string.yes);

            // Every click updates lastSaveClickTime, but a send happens only if more than 1500 ms
            // passed since the previous click. Starting from 0, the first click at 10000 sends; a
            // second click at 11000 (1000 ms later) does not.
            builder.setPositiveButton(yesbutton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    long currentClickTime = System.currentTimeMillis();
                    long elapsedTime = currentClickTime - lastSaveClickTime;
                    lastSaveClickTime = System.currentTimeMillis();
                    if (elapsedTime > 1500) {
                        sendConfiguration();
                    }

                }
            });
            String nobutton = getResources().getString(android.R.string.no);

            builder.setNegativeButton(nobutton, null);
            dialog = builder.show();

        }

    }

    /**
     * Reads the UI first so the message shows the currently typed number. An index outside the
     * list gives an empty number in the text. An empty list shows no dialog.
     */
    void removePhone(final int counter) {
        readPhonesFromUI();
        if (phones.size() > 0) {
            String phoneNum="";
            if ((counter>=0)&&(counter<=(phones.size()-1))){
                phoneNum = ((PhoneOnDevice)phones.get(counter)).phoneNumber; }
            String message = getResources().getString(R.string.dialog_delete_phone)+" "+phoneNum+" ?";
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = getResources().getString(R.string.dialog_title_removing_phone);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            String yesbutton = getResources().getString(android.R.string.yes);
            builder.setPositiveButton(yesbutton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Removing shifts later entries down one place; the rebuild that follows
                    // renumbers rows and tags to match.
                    phones.remove(counter);
                    refreshPhoneViews();
                }
            });
            String nobutton = getResources().getString(android.R.string.no);
            builder.setNegativeButton(nobutton, null);
            dialog = builder.show();

         }
    }

    /**
     * Rebuilds every row from the model, so views never hold state the model lacks except numbers
     * typed since the last read. The list is cleared even when the method returns early.
     */
    void refreshPhoneViews() {
        if (phones.size() < 1) { emptyHintView.setText(R.string.enter_device_numbers); }
            else { emptyHintView.setText(R.string.save_or_add); }
        phoneListLayout.removeAllViews();
        if (phones.size() < 1) {
            return;
        }
        if (MainActivity.instance==null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(MainActivity.instance);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int counter = 0; counter < phones.size(); counter++) {
            PhoneOnDevice phoneOnDevice = (PhoneOnDevice) phones.get(counter);
            RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.device_configuration_list_item, null, false);
            rl.setLayoutParams(lp);
            TextView tv_title = (TextView) rl.findViewById(R.id.tv_title);
            EditText et_number = (EditText) rl.findViewById(R.id.et_number);
            CheckBox cb_sign = (CheckBox) rl.findViewById(R.id.cb_sign);
            CheckBox cb_call = (CheckBox) rl.findViewById(R.id.cb_call);
            CheckBox cb_vibrations = (CheckBox) rl.findViewById(R.id.cb_vibrations);
            CheckBox cb_siren = (CheckBox) rl.findViewById(R.id.cb_siren);
            ImageView btn_delete = (ImageView) rl.findViewById(R.id.btn_delete);
            // Tag = row << 8 + code: 8 number, 1 sign (0x08), 2 call (0x04), 3 vibrations (0x02),
            // 4 siren (0x01), 5 delete. For row 2, siren gets 2*256+4 = 516.
            et_number.setTag((counter << 8) + 8);
            cb_sign.setTag((counter << 8) + 1);
            cb_call.setTag((counter << 8) + 2);
            cb_vibrations.setTag((counter << 8) + 3);
            cb_siren.setTag((counter << 8) + 4);
            btn_delete.setTag((counter << 8) + 5);
            tv_title.setText((counter + 1) + ". " + getResources().getString(R.string.device_prefix));
            et_number.setText(phoneOnDevice.phoneNumber);
            if (counter==0) { cb_sign.setVisibility(View.VISIBLE); }
                else { cb_sign.setVisibility(View.GONE);  }
            // Each checkbox shows one bit of signal; the same bits are toggled in onClick.
            cb_sign.setChecked((phoneOnDevice.signal & 0x08)>0);
            cb_call.setChecked((phoneOnDevice.signal & 0x04)>0);
            cb_vibrations.setChecked((phoneOnDevice.signal & 0x02)>0);
            cb_siren.setChecked((phoneOnDevice.signal & 0x01)>0);
            et_number.setOnEditorActionListener(this);
            cb_sign.setOnClickListener(this);
            cb_call.setOnClickListener(this);
            cb_vibrations.setOnClickListener(this);
            cb_siren.setOnClickListener(this);
            btn_delete.setOnClickListener(this);
            phoneListLayout.addView(rl);
        }
        phoneListLayout.invalidate();
    }



    /**
     * Copies only numbers, from views tagged with code 8, into the entry at the decoded row.
     * Checkbox state is already in the model. Untagged views are skipped. Rows come from bits
     * 8..15, so 0..255.
     */
    void readPhonesFromUI() {
        try {
            ArrayList childViews = collectChildViews(phoneListLayout);
            Log.print(MainActivity.logTag,"rewriteDataFromUI phones.size:"+childViews.size());
            if (childViews.size()>0) {
                for (int i = 0; i < childViews.size(); i++) {
                    View tmp_view = (View) childViews.get(i);
                    if (tmp_view.getTag() != null) {
                        int resid = (int) tmp_view.getTag();
                        int counter = ((resid >> 8) & 0xFF);
                        int cmd = (resid & 0xFF);
                        if (cmd == 8) {
                            EditText et = (EditText) childViews.get(i);
                            // Ignores rows with no matching model entry.
                            if ((phones.size() > 0) && counter < phones.size()) {
                                Log.print(MainActivity.logTag,"rewriteDataFromUI store phone number:"+et.getText().toString());
                                ((PhoneOnDevice)phones.get(counter)).phoneNumber = et.getText().toString();
                            }
                        }
                    }
                }
            }

        } catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Writes the count, each number and signal under indexed keys, and the PIN, committing each
     * separately. An empty list writes nothing. Keys beyond the new count stay, but
     * isConfigurationSent reads only up to the count.
     */
    void saveConfiguration(Vector phones, String pin) {
        try {
        SharedPreferences sp = MainActivity.instance.getSharedPreferences(Config.prefsName, Activity.MODE_PRIVATE);
        if (phones.size() > 0) {
            sp.edit().putInt(phonesCountKey, phones.size()).commit();
            for (int counter = 0; counter < phones.size(); counter++) {
                 sp.edit().putString(phoneNumberKeyPrefix +String.valueOf(counter), ((PhoneOnDevice) phones.get(counter)).phoneNumber).commit();
                 sp.edit().putInt(phoneConfigKeyPrefix +String.valueOf(counter), ((PhoneOnDevice) phones.get(counter)).signal).commit();
            }
            sp.edit().putString(pinKey, pin).commit();
        }
        } catch(Exception e){e.printStackTrace(); }
    }

    void setCodeText(String code) {
        try {
            // Any exception, such as codeField not yet bound, is caught and printed.
            codeField.setText(code);
        } catch(Exception e){e.printStackTrace();}
    }

    /**
     * Requires an active car. Records a history event with the car title, then saves and sends
     * only if MainActivity.smsEnabled is set; otherwise it shows a fixed toast.
     */
    void sendConfiguration() { //send config to device
        try {
            if (!MainActivity.instance.hasActiveCar()) {
                Toast.makeText(getActivity(),R.string.dialog_need_define_car_before,Toast.LENGTH_SHORT).show();
                return;
            }
            String title = MainActivity.getActiveCarTitle();
            History.instance.addEvent(getActivity(), 15, -1,title);
            if (MainActivity.smsEnabled) {
                // Sets the write-config flag and starts the timeout before any SMS goes out.
                Common.setSmsWriteConfig(getActivity(),true);
                MainActivity.instance.startWriteConfigTimeout();
                String pin = pinField.getText().toString().trim();
                String confcode_arr[] = null;
                // Stores the values before sending, so isConfigurationSent later compares against
                // what was sent. The PIN is trimmed here.
                saveConfiguration(phones, pin);

                // The configuration may span several SMS; each generated code is sent in array
                // order.
                confcode_arr = Parser.prepareConfigurationCode(phones, pin);
                for (String confcode : confcode_arr) SMS.writeGsmConfig(confcode);
            } else {
                Toast.makeText(getActivity(),"wysyłanie sms'ów zablokowane w menu debugowym",Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {e.printStackTrace(); }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the activity, so they must exist in its hierarchy by now.
        instance = this;
        Activity activity = getActivity();
        codeField =  (EditText) activity.findViewById(R.id.et_code);
        pinRepeatField = (EditText) activity.findViewById(R.id.et_pin2);
        pinField = (EditText) activity.findViewById(R.id.et_pin1);
        emptyHintView = (TextView) activity.findViewById(R.id.tv_hint);
        carInfoView = (TextView) activity.findViewById(R.id.carInfoText);
        addButton = (Button) activity.findViewById(R.id.btn_add);
        saveButton = (Button) activity.findViewById(R.id.btn_send);
        phoneListLayout = (LinearLayout) activity.findViewById(R.id.layout_phones);
        scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
        try {
            // Codes 6 and 7 with row 0 send these buttons through the same onClick switch as the
            // row controls.
            addButton.setTag(6);
            saveButton.setTag(7);
            addButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);

            // If the active car lookup throws, the rest of this block is skipped, so the fields
            // stay empty and no rows are built.
            String activeCarText = getActivity().getString(R.string.device_configuration_car_is) + "\n" +
                    MainActivity.cars.get(MainActivity.activeCarIndex).title;
            carInfoView.setText(activeCarText);
            codeField.setText(pendingCode);
            // The pending code fills the code field and both PIN fields, so the PIN pair starts
            // out equal.
            pinRepeatField.setText(pendingCode);
            pinField.setText(pendingCode);
            refreshPhoneViews();
            InputMethodManager ims =  (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            ims.hideSoftInputFromWindow(pinRepeatField.getWindowToken(),0);

        } catch(Exception e) {e.printStackTrace();}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // Returns null if inflation throws.
         View res = null;
         try {
              res = inflater.inflate(R.layout.device_configuration, container, false);
         } catch(Exception e) {e.printStackTrace(); }
         return res;
    }

    @Override
    public void onClick(View view) {
        if (view!=null) {
            // Splits the tag into row (high bits) and command (low byte).
            int tagId = (int) view.getTag();
            int counter = (tagId >> 8);
            switch (tagId & 0xFF) {
                case 1: {
                    // Codes 1-4 flip one bit of the row's signal with XOR, so each click
                    // alternates that flag.
                    if ((counter>=0)&&(counter<=(phones.size()-1))) {
                        ((PhoneOnDevice) phones.get(counter)).signal = ((PhoneOnDevice) phones.get(counter)).signal ^ 0x08;
                    }
                    break;
                }
                case 2: {
                    if ((counter>=0)&&(counter<=(phones.size()-1))) {
                        ((PhoneOnDevice) phones.get(counter)).signal = ((PhoneOnDevice) phones.get(counter)).signal ^ 0x04;
                    }
                    break;
                }
                case 3: {
                    if ((counter>=0)&&(counter<=(phones.size()-1))) {
                        ((PhoneOnDevice) phones.get(counter)).signal = ((PhoneOnDevice) phones.get(counter)).signal ^ 0x02;
                    }
                    break;
                }
                case 4: {
                    if ((counter>=0)&&(counter<=(phones.size()-1))) {
                        ((PhoneOnDevice) phones.get(counter)).signal = ((PhoneOnDevice) phones.get(counter)).signal ^ 0x01;
                        // Turning siren on also forces vibrations on. From 0x00, a siren click
                        // gives 0x01, then 0x03, and the row's vibrations box is checked. Turning
                        // siren off leaves vibrations as they are.
                        if (((CheckBox) view).isChecked()) {
                            if ((((PhoneOnDevice)phones.get(counter)).signal & 0x02)==0) {
                                ((PhoneOnDevice)phones.get(counter)).signal |= 0x02;
                                ArrayList childViews = collectChildViews(phoneListLayout);
                                Log.print(MainActivity.logTag,"allChildrens size:"+childViews.size());
                                for (int i = 0; i < childViews.size(); i++) {
                                    View tmp_view = (View) childViews.get(i);
                                    if (tmp_view.getTag() != null) {
                                        int resid = (int) tmp_view.getTag();
                                        int eventCounter = (resid & 0xFF);
                                        // Finds the vibrations checkbox (code 3) of the same row
                                        // among the flattened views.
                                        if (eventCounter == 3) {
                                            int rowCounter =  (resid >> 8);
                                             if (rowCounter==counter) {
                                                 CheckBox cb = (CheckBox) childViews.get(i);
                                                 if (cb!=null) {
                                                     cb.setChecked(true);
                                                 }
                                             }
                                         }
                                    }
                                }

                             }
                        }
                    }
                    break;
                }
                case 5: {       removePhone(counter); break; }
                case 6: {       addPhone(); break; }
                case 7: {       confirmSave();    break; }

            }
        }

    }






    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        Log.print(MainActivity.logTag,"DeviceConfiguration onEditorAction actionId:"+actionId);
        // Returning false lets the default handling continue.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Only number fields (code 8) are handled, and only for an existing row. Other actions
            // leave the text to be picked up by readPhonesFromUI.
            int resid = (int) view.getTag();
            int counter = (resid >> 8);
            int cmd = (resid & 0xFF);
             if (cmd == 8) {
                 if ((phones.size() > 0) && counter < phones.size()) {
                     ((PhoneOnDevice) phones.get(counter)).phoneNumber = view.getText().toString();
                 }
             }
         }
        return false;
    }
}
