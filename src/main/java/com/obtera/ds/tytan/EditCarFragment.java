/*
 * Drives the screen that creates or edits one vehicle entry in MainActivity.cars, and manages
 * Bluetooth LE pairing for the active vehicle. initViews runs from onActivityCreated: it binds
 * views found through the activity, gives clickable views integer tags that onClick dispatches on,
 * and fills the form either blank or from the car at MainActivity.activeCarIndex, depending on the
 * static isNew flag. saveCar validates the form, writes a new Car into the shared list, persists
 * settings and goes back to the car list. Pairing runs on a background polling thread that drives
 * a full-screen progress overlay held in the static pairProgressView; BleManager reports the
 * outcome through blePairFinish, and updateBleSwitches redraws the pairing controls from
 * BleManager's stored state after each change.
 */
package com.obtera.ds.tytan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ble.BleManager;
import com.obtera.ds.custom.TimePickerSeconds;

import common.BleStateListener;

/**
 * Receives clicks for every view tagged in initViews. While autoRetryEnabled is set, it also
 * receives pairing results as BleManager.bleUiListener.
 */
public class EditCarFragment extends Fragment  implements View.OnClickListener, BleStateListener {

    /**
     * Overlay shown during pairing. It is non-null from showBlePairProgress until the removal at
     * the end of hideBlePairProgress, and backPressed uses it to choose between cancelling pairing
     * and leaving the screen. Being static, it is shared by every instance of this fragment.
     */
    public static View pairProgressView;
    /**
     * Holds the dialog most recently created by showSetPinValetDialog; each call replaces it.
     */
    public static SetPINValetDialog setPINValetDialog;
    /**
     * Selects the form mode: true shows empty fields and saveCar appends a car, while false loads
     * the active car and saveCar replaces it in place. It is static, so it keeps its value between
     * instances of the fragment.
     */
    public static boolean isNew = true;

    HorizontalScrollView svHorizontalAuxIcons;
    ImageView auxIcon0;
    ImageView auxIcon1;
    ImageView auxIcon2;
    ImageView auxIcon3;
    ImageView auxIcon4;
    ImageView auxIcon5;
    ImageView auxIcon6;
    ImageView auxIcon7;
    ImageView auxIcon8;
    ImageView auxIconPreview;
    ImageView imgDefPin;
    ImageView imgCustomPin;
    ImageView imgVipPin;
    ScrollView scrollView;
    ImageView nameIcon;
    ImageView idIcon;
    ImageView pinIcon;
    ImageView addressIcon;
    ImageView notesIcon;
    ImageView pinVisibilityIcon;
    LinearLayout auxGroup;
    LinearLayout auxText;
    LinearLayout radioGroup;
    TimePickerSeconds timePickerSeconds;
    RadioButton txtUserDefined;
    RelativeLayout pinValetInfoRow;
    TextView txtAuxWarning;
    Button buttonSave;
    Button buttonCars;
    Button buttonSaveEditedPIN;
    CheckBox auxCheck;
    TextView auxInfo;
    RelativeLayout relBle;
    Button btPairUnparBLE;
    TextView txtBLEPairInfo;
    CheckBox cbFunctions;
    CheckBox cbMoving;
    CheckBox cbConfirm;
    Button btPINValet;

    /**
     * Tag of the user-defined interval button. Its value differs from every fixed interval tag and
     * from 65535.
     */
    final int maxAuxValue = 131071;
    /**
     * Aux icon tags run from 100 to 108, so onClick gets the icon number by subtracting 100.
     */
    final int tag_aux0 = 100;
    final int tag_aux1 = 101;
    final int tag_aux2 = 102;
    final int tag_aux3 = 103;
    final int tag_aux4 = 104;
    final int tag_aux5 = 105;
    final int tag_aux6 = 106;
    final int tag_aux7 = 107;
    final int tag_aux8 = 108;
    /**
     * Tags of the save, back-to-list and PIN code buttons, read by onClick.
     */
    final int tag_buttonSave = 200;
    final int tag_buttonCars = 201;
    final int tag_buttonSaveEditedPIN = 202;
    /**
     * Tags of the field icons and PIN mode icons; a click on a field icon moves focus to its
     * field.
     */
    final int tag_nameIcon = 300;
    final int tag_idIcon = 301;
    final int tag_pinIcon = 302;
    final int tag_addressIcon = 303;
    final int tag_notesIcon = 304;
    final int tag_imgDefPin = 305;
    final int tag_imgCustomPin = 306;
    final int tag_imgVipPin = 307;
    /**
     * Bound to the looper of the thread that constructs the fragment. The focus helpers post to it
     * so focus moves only after the current event is handled.
     */
    private Handler uiHandler = new Handler();
    /**
     * PIN mode code: 100 for default, 102 for custom, or the stored connectionType of an edited
     * car. saveCar copies it into connectionType.
     */
    int pinMode = 100;
    /**
     * Index of the chosen aux icon, 0 to 8 from the icon row, saved as auxIcon.
     */
    int auxIconNum = 0;

    /**
     * Shows the pairing failure alert, with the active car's title in place of the #vehicleName#
     * placeholder. It is posted to the UI thread so it can be called from any thread. Nothing
     * happens when autoRetryEnabled is off or MainActivity.instance is null, and any exception is
     * only printed.
     */
    static void showPairFailedDialog() {
        if (BleManager.autoRetryEnabled) {
            try {
                if (MainActivity.instance != null) {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            String strTmp = MainActivity.instance.getResources().getString(R.string.ble_pair_failed).replace("#vehicleName#", MainActivity.getActiveCarTitle());
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.instance)
                                    .setTitle("")
                                    .setMessage(strTmp)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            // Not cancelable, so the user must press OK to close it; OK does
                            // nothing else.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the pairing timeout text for the active car through Common.showDialog.
     * MainActivity.instance is used without a null check, and both callers run this inside
     * runOnUiThread.
     */
    public static void showPairTimeoutMessage() {
        String strTmp = MainActivity.instance.getResources().getString(R.string.ble_pair_timeout).replace("#vehicleName#", MainActivity.getActiveCarTitle());
        Common.showDialog(strTmp);
    }

    public EditCarFragment() {
    }

    /**
     * While the pairing overlay exists, back cancels the pairing and stays on this screen;
     * otherwise it returns to the car list.
     */
    public void backPressed() {
        Log.info(MainActivity.logTag, "EditCarFragment backPressed()");
        try {
            if (pairProgressView != null) {
                cancelBlePairing();
            } else {
                returnToCars();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View paramView) {
        // Every view registered with this listener gets an Integer tag in initViews, so the cast
        // holds for them.
        int tag = (Integer) paramView.getTag();
        switch (tag) {
            case tag_buttonSave:
                saveCar();
                break;
            case tag_buttonCars:
                onClickCars();
                break;
            case tag_buttonSaveEditedPIN:
                openEnterCodeConfig();
                break;
            case tag_aux0:
            case tag_aux1:
            case tag_aux2:
            case tag_aux3:
            case tag_aux4:
            case tag_aux5:
            case tag_aux6:
            case tag_aux7:
            case tag_aux8:
                // Tags 100 to 108 map to icons 0 to 8; for example, tag 104 gives auxIconNum 4.
                auxIconNum = tag - 100;
                break;
            case tag_nameIcon:
                focusNameField();
                break;
            case tag_idIcon:
                focusModelField();
                break;
            case tag_pinIcon:
                focusPinField();
                break;
            case tag_addressIcon:
                focusPhoneField();
                break;
            case tag_notesIcon:
                focusNotesField();
                break;
            case tag_imgDefPin:
                setModeDefault();
                break;
            case tag_imgCustomPin:
                setModeCustom();
                break;
        }
        // Runs after every click, not only icon clicks. It redraws the preview from auxIconNum and
        // shows the aux time warning; a failure here is only printed.
        try {
            auxIconPreview.setImageResource(AuxFragment.getCarIconRes(auxIconNum));
            showAuxTimeWarning(AuxFragment.getCarIconRes(auxIconNum));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posting delays the focus request until click handling has finished; the field then takes
     * focus and the soft keyboard is forced open for its window. The other four focus helpers
     * below work the same way for their own fields.
     */
    public void focusPhoneField() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                phoneField.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(phoneField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    public void focusModelField() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                modelField.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(modelField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    public void focusNameField() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                nameField.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(nameField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    public void focusPinField() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                pinField.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(pinField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    public void focusNotesField() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                notesField.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(notesField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    /**
     * Opens the code entry fragment in the activity's main container with the configuration title.
     */
    void openEnterCodeConfig() {
        Log.info(MainActivity.logTag, "EnterCodeFragment onClickEnterCodeConfig");
        Navigator.showEnterCodeFragment(getActivity(), R.string.enter_code_config_title, R.id.mainActivity_container, 1);
    }

    public void onClickCars() {
        returnToCars();
    }

    /**
     * Leaves the screen through the activity's car list handler; exceptions, such as one from a
     * null MainActivity.instance, are only printed.
     */
    void returnToCars() {
        try {
            MainActivity.instance.onClickCars(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each mode setter stores the code and redraws all three mode icons at once.
     */
    public void setModeCustom() {
        Log.info(MainActivity.logTag, "EnterCodeFragment onClickEditConnectionBT()");
        pinMode = 102;
        updateModeIcons();
    }

    public void setModeDefault() {
        pinMode = 100;
        updateModeIcons();
    }

    /**
     * Looks up every view with getActivity().findViewById, so it needs the fragment's layout in
     * place. It binds views first, then listeners and tags, then fills the form and finally sets
     * the PIN inputs to numeric password.
     */
    void initViews() {
        Log.info(MainActivity.logTag, "EditCarFragment initUI()");

        // Registers for pairing results only when autoRetryEnabled is set; onDestroy unregisters
        // only if this instance is still the listener.
        if (BleManager.autoRetryEnabled) BleManager.bleUiListener = this;

        scrollView = getActivity().findViewById(R.id.edit1_scrollView);
        nameField = getActivity().findViewById(R.id.et_car_edit_name);
        modelField = getActivity().findViewById(R.id.et_car_edit_brand);
        pinField = getActivity().findViewById(R.id.et_car_edit_limit);
        confirmField = getActivity().findViewById(R.id.et_car_edit_pin_confirm);
        phoneField = getActivity().findViewById(R.id.et_car_edit_plate);
        notesField = getActivity().findViewById(R.id.et_car_edit_notes);
        svHorizontalAuxIcons = getActivity().findViewById(R.id.auxlist);
        txtAuxWarning = getActivity().findViewById(R.id.txtAuxWarning);
        imgDefPin = getActivity().findViewById(R.id.img_set_DefPIN);
        imgCustomPin = getActivity().findViewById(R.id.img_set_CustomPIN);
        imgVipPin = getActivity().findViewById(R.id.img_set_VipPIN);
        buttonSave = getActivity().findViewById(R.id.btn_update);
        buttonCars = getActivity().findViewById(R.id.btn_cancel);
        buttonSaveEditedPIN = getActivity().findViewById(R.id.btn_car_edit_pin_ok);
        auxCheck = getActivity().findViewById(R.id.right_aux);
        auxGroup = getActivity().findViewById(R.id.auxgroup);
        auxText = getActivity().findViewById(R.id.auxtext);
        radioGroup = getActivity().findViewById(R.id.radioGroup0);
        auxInfo = getActivity().findViewById(R.id.txt_auxinfo);
        nameIcon = getActivity().findViewById(R.id.nameIcon);
        idIcon = getActivity().findViewById(R.id.idIcon);
        pinIcon = getActivity().findViewById(R.id.pinIcon);
        pinVisibilityIcon = getActivity().findViewById(R.id.pinVisibilityIcon);
        addressIcon = getActivity().findViewById(R.id.addressIcon);
        notesIcon = getActivity().findViewById(R.id.notesIcon);
        auxIcon0 = getActivity().findViewById(R.id.imgv_0);
        auxIcon1 = getActivity().findViewById(R.id.imgv_1);
        auxIcon2 = getActivity().findViewById(R.id.imgv_2);
        auxIcon3 = getActivity().findViewById(R.id.imgv_3);
        auxIcon4 = getActivity().findViewById(R.id.imgv_4);
        auxIcon5 = getActivity().findViewById(R.id.imgv_5);
        auxIcon6 = getActivity().findViewById(R.id.imgv_6);
        auxIcon7 = getActivity().findViewById(R.id.imgv_7);
        auxIcon8 = getActivity().findViewById(R.id.imgv_8);
        auxIconPreview = getActivity().findViewById(R.id.imgView_auxpreview);
        relBle = getActivity().findViewById(R.id.relBle);
        btPairUnparBLE = getActivity().findViewById(R.id.btPairUnparBLE);
        txtBLEPairInfo = getActivity().findViewById(R.id.txtBLEPairInfo);
        cbFunctions = getActivity().findViewById(R.id.cbFunctions);
        cbMoving = getActivity().findViewById(R.id.cbMoving);
        cbConfirm = getActivity().findViewById(R.id.cbConfirm);
        timePickerSeconds = getActivity().findViewById(R.id.timePickerSeconds);
        txtUserDefined = getActivity().findViewById(R.id.txtUserDefined);
        pinValetInfoRow = getActivity().findViewById(R.id.updateRow);
        btPINValet = getActivity().findViewById(R.id.btPINValet);

        // Press-and-hold reveal: while the icon is held, the PIN and confirm fields show plain
        // text, and on release or cancel they go back to hidden text. After the first press they
        // stay in the text class with password variation, not the numeric password type set later
        // in initViews.
        pinVisibilityIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        pinField.setInputType(InputType.TYPE_CLASS_TEXT);
                        confirmField.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        confirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }
                // Returning true consumes the whole gesture, so the icon keeps receiving the up or
                // cancel event that hides the PIN again.
                return true;
            }
        });

        // BLE controls are wired in their own try block, so a failure here does not stop the form
        // set-up that follows.
        try {
            btPairUnparBLE.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param) {
                    onClickBlePairUnpair();
                }
            });
            // The boxes start from stored BleManager flags; updateBleSwitches at the end of
            // initViews may then disable or clear them depending on pairing.
            cbFunctions.setChecked(BleManager.isJokerFunctionEnabled());
            cbFunctions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param) {
                    onClickBleJokerFunction(cbFunctions.isChecked());
                }
            });
            cbConfirm.setChecked(BleManager.isJokerManConfirmed());
            cbConfirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param) {
                    onClickBleJokerManualAuth(cbConfirm.isChecked());
                }
            });
            cbMoving.setChecked(BleManager.isJokerMovingEnabled());
            cbMoving.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param) {
                    onClickBleJokerMoving(cbMoving.isChecked());
                }
            });
            btPINValet.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param) {
                    onClickSetPinValet();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.info(MainActivity.logTag, "EditCarFragment initUI() BLE UI Exception: " + e);
        }

        try {
            // When the icon row takes focus, the notes field loses focus and the keyboard is
            // hidden using the notes field's window token.
            svHorizontalAuxIcons.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        notesField.clearFocus();
                        Log.info(MainActivity.logTag, "svHorizontalAuxIcons onFocusChange() try hide keyboard");
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(notesField.getApplicationWindowToken(), 0);
                    }
                }
            });

            // Tags must be set before any click can reach onClick, which casts them to Integer.
            imgDefPin.setTag(tag_imgDefPin);
            imgCustomPin.setTag(tag_imgCustomPin);
            imgVipPin.setTag(tag_imgVipPin);

            buttonSave.setTag(tag_buttonSave);
            buttonCars.setTag(tag_buttonCars);
            buttonSaveEditedPIN.setTag(tag_buttonSaveEditedPIN);

            nameIcon.setTag(tag_nameIcon);
            idIcon.setTag(tag_idIcon);
            pinIcon.setTag(tag_pinIcon);
            addressIcon.setTag(tag_addressIcon);
            notesIcon.setTag(tag_notesIcon);

            auxIcon0.setTag(tag_aux0);
            auxIcon1.setTag(tag_aux1);
            auxIcon2.setTag(tag_aux2);
            auxIcon3.setTag(tag_aux3);
            auxIcon4.setTag(tag_aux4);
            auxIcon5.setTag(tag_aux5);
            auxIcon6.setTag(tag_aux6);
            auxIcon7.setTag(tag_aux7);
            auxIcon8.setTag(tag_aux8);

            imgDefPin.setOnClickListener(this);
            imgCustomPin.setOnClickListener(this);
            imgVipPin.setOnClickListener(this);

            buttonSave.setOnClickListener(this);
            buttonCars.setOnClickListener(this);
            buttonSaveEditedPIN.setOnClickListener(this);

            nameIcon.setOnClickListener(this);
            idIcon.setOnClickListener(this);
            pinIcon.setOnClickListener(this);
            addressIcon.setOnClickListener(this);
            notesIcon.setOnClickListener(this);

            auxIcon0.setOnClickListener(this);
            auxIcon1.setOnClickListener(this);
            auxIcon2.setOnClickListener(this);
            auxIcon3.setOnClickListener(this);
            auxIcon4.setOnClickListener(this);
            auxIcon5.setOnClickListener(this);
            auxIcon6.setOnClickListener(this);
            auxIcon7.setOnClickListener(this);
            auxIcon8.setOnClickListener(this);

            // Toggling the aux box only shows or hides the aux text row; saveCar reads auxActive
            // from the box itself.
            auxCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setAuxRowVisible(isChecked);
                }
            });

            // Shows icon 0 at first; the branches below may replace it.
            auxIconPreview.setImageResource(AuxFragment.getCarIconRes(auxIconNum));

            // Tags the interval buttons before setAuxTimeChecked, below, matches values against
            // those tags.
            initAuxTimeRadios();

            // The PIN code button is hidden for a new car.
            if (isNew) buttonSaveEditedPIN.setVisibility(View.GONE);

            // New car: clears all text, resets PIN mode and icon, turns aux on with a one-second
            // interval, and hides the valet row and button.
            if (isNew) {
                nameField.setText("");
                modelField.setText("");
                pinField.setText("");
                confirmField.setText("");
                phoneField.setText("");
                notesField.setText("");
                pinMode = 100;
                auxIconNum = 0;
                auxInfo.setText(R.string.edit_car_aux_timer_info);
                buttonSave.setText(R.string.btn_txt_save);
                auxCheck.setChecked(true);
                setAuxRowVisible(true);
                setAuxTimeChecked(1);
                pinValetInfoRow.setVisibility(View.GONE);
                btPINValet.setVisibility(View.GONE);
            } else {
                // Edit mode reads the car at activeCarIndex. modelField holds registrationNumber,
                // phoneField holds phoneNumber and notesField holds auxName.
                Car car = MainActivity.cars.get(MainActivity.activeCarIndex);
                Log.info(MainActivity.logTag, "edited car DSPIN:" + car.pin);
                nameField.setText(car.title);
                modelField.setText(car.registrationNumber);
                pinField.setText(car.pin);
                confirmField.setText(car.pin);
                phoneField.setText(car.phoneNumber);
                notesField.setText(car.auxName);
                try {
                    // The preview is set in its own try, so a failure loading the icon does not
                    // stop the rest of the form from loading.
                    auxIconPreview.setImageResource(AuxFragment.getCarIconRes(car.auxIcon));
                } catch (Exception e) {

                }
                pinMode = car.connectionType;
                auxIconNum = car.auxIcon;
                // Unlike the new-car branch, editing shows the aux time warning straight away.
                showAuxTimeWarning(AuxFragment.getCarIconRes(auxIconNum));
                buttonSave.setText(R.string.btn_txt_update);
                auxCheck.setChecked(car.auxActive);
                setAuxRowVisible(car.auxActive);
                setAuxTimeChecked(car.auxTime);
            }
            // Set after the text is filled in both modes, so both PIN fields take digits and hide
            // them.
            pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            confirmField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // Redraws the mode icons for the pinMode chosen above.
            updateModeIcons();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called outside the try, so the BLE controls are refreshed even if form set-up failed.
        updateBleSwitches();
    }

    // returns 65535 when no interval button is checked
    int getAuxTimeSeconds() {
        // Walks each row of auxGroup and returns the Integer tag of the checked button. With none
        // checked the result stays 65535, the same value as the tag of the txt_INF button.
        int result = 65535;
        boolean hasIntervalValue = false;

        try {
            int c = auxGroup.getChildCount();
            for (int i = 0; i < c; i++) {
                // Assumes auxGroup holds only LinearLayout rows whose children are all
                // RadioButtons. Anything else throws and is printed, and the method then returns
                // 65535 unless a value was already found.
                LinearLayout r = (LinearLayout) auxGroup.getChildAt(i);
                int cc = r.getChildCount();
                for (int j = 0; j < cc; j++) {
                    RadioButton v = (RadioButton) r.getChildAt(j);
                    if (v.isChecked()) {
                        result = (Integer) v.getTag();
                        hasIntervalValue = true;
                        // Only the inner loop ends here, so later rows are still scanned.
                        // selectAuxTime and setAuxTimeChecked keep a single button checked, so the
                        // result is the same.
                        break;
                    }
                }
            }
        } catch (Exception  e) {
            e.printStackTrace();
        }
        if (!hasIntervalValue){
            result = 65535;
        }
        return result;
    }

    void initAuxTimeRadios() {
        try {
            // Tag values in seconds for the ten buttons, in order. For example, t5 gets 5 * 60 =
            // 300 and t7 gets 1800, while txt_INF gets 65535 and txtUserDefined gets maxAuxValue.
            final int[] intervalValuesSec =
                    {1, 5, 15, 30, 60, 5 * 60, 15 * 60, 30 * 60, 65535, maxAuxValue};

            int c = auxGroup.getChildCount();
            RadioButton t0 = getActivity().findViewById(R.id.txt_1);
            RadioButton t1 = getActivity().findViewById(R.id.txt_5);
            RadioButton t2 = getActivity().findViewById(R.id.txt_15);
            RadioButton t3 = getActivity().findViewById(R.id.txt_30);
            RadioButton t4 = getActivity().findViewById(R.id.txt_60);
            RadioButton t5 = getActivity().findViewById(R.id.txt_5min);
            RadioButton t6 = getActivity().findViewById(R.id.txt_15min);
            RadioButton t7 = getActivity().findViewById(R.id.txt_30min);
            RadioButton t8 = getActivity().findViewById(R.id.txt_INF);
            RadioButton t9 = getActivity().findViewById(R.id.txtUserDefined);
            t0.setTag(intervalValuesSec[0]);
            t1.setTag(intervalValuesSec[1]);
            t2.setTag(intervalValuesSec[2]);
            t3.setTag(intervalValuesSec[3]);
            t4.setTag(intervalValuesSec[4]);
            t5.setTag(intervalValuesSec[5]);
            t6.setTag(intervalValuesSec[6]);
            t7.setTag(intervalValuesSec[7]);
            t8.setTag(intervalValuesSec[8]);
            t9.setTag(intervalValuesSec[9]);


            // Every button in the group, including the user-defined one, routes clicks to
            // selectAuxTime with its view id.
            for (int i = 0; i < c; i++) {
                LinearLayout linearLayout = (LinearLayout) auxGroup.getChildAt(i);
                int cc = linearLayout.getChildCount();
                for (int j = 0; j < cc; j++) {
                    RadioButton radioButton = (RadioButton) linearLayout.getChildAt(j);
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectAuxTime(v.getId());
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The rows are separate layouts, so radio exclusivity is kept here by hand: exactly one button
     * ends up checked across all rows. The time picker row is shown only for the user-defined
     * button. Clearing notes focus first takes the cursor off the last text field.
     */
    void selectAuxTime(int id) {
        notesField.clearFocus();
        try {
            if (id == R.id.txtUserDefined) radioGroup.setVisibility(View.VISIBLE);
            else radioGroup.setVisibility(View.GONE);

            int c = auxGroup.getChildCount();
            for (int i = 0; i < c; i++) {
                LinearLayout linearLayout = (LinearLayout) auxGroup.getChildAt(i);
                int cc = linearLayout.getChildCount();
                for (int j = 0; j < cc; j++) {
                    RadioButton radioButton = (RadioButton) linearLayout.getChildAt(j);
                    if (radioButton.getId() == id) radioButton.setChecked(true);
                    else radioButton.setChecked(false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setAuxRowVisible(boolean visible) {
        if (visible) {
            auxText.setVisibility(View.VISIBLE);
        } else {
            auxText.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the button whose tag equals s and unchecks the rest. If none matches, the
     * user-defined button is checked, the picker row is shown and the picker is set to s.
     */
    void setAuxTimeChecked(int s) {
        Log.info(MainActivity.logTag, "setAUXTimeButtonChecked:" + s);
        try {
            RadioButton radioButton;
            int value = 0;
            boolean found = false;

            int c = auxGroup.getChildCount();

            for (int i = 0; i < c; i++) {
                LinearLayout r = (LinearLayout) auxGroup.getChildAt(i);
                int cc = r.getChildCount();
                for (int j = 0; j < cc; j++) {
                    radioButton = (RadioButton) r.getChildAt(j);
                    value = (Integer) radioButton.getTag();
                    if (value == s) {
                        found = true;
                        radioButton.setChecked(true);
                    } else radioButton.setChecked(false);
                }
            }

            //if here --> show CustomTime picker
            if (!found) {

                txtUserDefined.setChecked(true);
                radioGroup.setVisibility(View.VISIBLE);

                // Values outside 1 to 0xFFFF put 1 in the picker. For example, s = 0 shows one
                // second, while s = 90 shows 90 seconds.
                if ((s < 0x0001) || (s > 0xFFFF)) timePickerSeconds.setTimeInSeconds(1);
                else timePickerSeconds.setTimeInSeconds(s);
            } else radioGroup.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in this order: the PIN and its confirmation must match, the PIN must be exactly
     * five characters, the phone must pass MainActivity's check and be unused by another car, and
     * a user-defined aux time must be in range. Each failure shows a toast and returns before
     * anything is stored. On success the car is added or replaced, settings are saved and the
     * screen returns to the car list.
     */
    public void saveCar() {
        Car car = new Car();
        // Both PINs are compared after trimming, so surrounding spaces do not cause a mismatch.
        if (!pinField.getText().toString().trim().equals(confirmField.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.pin_confirm_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }
        car.title = nameField.getText().toString().trim();
        if (car.title.length() < 1) car.title = "";

        car.registrationNumber = modelField.getText().toString().trim();
        if (car.registrationNumber.length() < 1) car.registrationNumber = "";

        car.pin = pinField.getText().toString().trim();
        // Only the trimmed length is checked; for example, "1234" and "123456" are both refused.
        if (car.pin.length() != 5) {
            Toast.makeText(getActivity(), R.string.pin_ivalid, Toast.LENGTH_SHORT).show();
            return;
        }

        car.phoneNumber = phoneField.getText().toString().trim();
        // If the phone check throws, the exception is only printed and saving goes on as if the
        // number were valid.
        try {
            if (!MainActivity.instance.isValidPhoneNumber(car.phoneNumber)) {
                Toast.makeText(getActivity(), R.string.phone_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int mCarId = SMSReceiver.findCarIndex(car.phoneNumber);
        // A match is allowed only when editing and only if it is the car being edited. For
        // example, when editing index 2, a number found at index 2 saves, one found at index 0 is
        // refused, and for a new car any match is refused.
        if ((mCarId >= 0) && (isNew || (mCarId != MainActivity.activeCarIndex))) {
            Toast.makeText(getActivity(), R.string.phone_used, Toast.LENGTH_SHORT).show();
            return;
        }

        car.auxName = notesField.getText().toString().trim();
        if (car.auxName.length() < 1) car.auxName = "";

        // Stores the current mode, icon and aux box state exactly as set on the form.
        car.connectionType = pinMode;
        car.auxIcon = auxIconNum;
        car.auxActive = auxCheck.isChecked();
        int auxTimeSeconds = 0;
        boolean isOK = false;

        // A user-defined time comes from the picker and must be 1 to 0xFFFE, so 0 or 65535 is
        // refused. Otherwise the time is the checked fixed button's tag.
        if(txtUserDefined.isChecked()) {
        try {
            auxTimeSeconds = timePickerSeconds.getTimeInSeconds();
            if ((auxTimeSeconds < 0x0001) || (auxTimeSeconds > 0xFFFE)) {
                isOK = false;
            } else
                isOK = true;
        } catch (Exception e) {
            isOK = false;
            e.printStackTrace();
        }
        if (!isOK) {
            Toast.makeText(getActivity(), R.string.aux_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        }else   {
            // getAuxTimeSeconds returns 65535 when no button is checked, so an empty choice is
            // saved the same as the txt_INF button.
            auxTimeSeconds = getAuxTimeSeconds();
        }
        car.auxTime = auxTimeSeconds;

        Log.info(MainActivity.logTag, "auxTimeSeconds:" + auxTimeSeconds);

        // For a new car this keeps the previously active index, so that car's connection can be
        // stopped below; it stays -1 when editing.
        int mNextCarIdx = -1;
        if (isNew) {
            car.id = Common.getNextCarId();
            MainActivity.cars.add(car);
            // The new car is appended and becomes active at the last index. For example, with
            // three cars and index 1 active, the list grows to four, index 3 becomes active and
            // mNextCarIdx keeps 1.
            mNextCarIdx = MainActivity.activeCarIndex;
            MainActivity.activeCarIndex = MainActivity.cars.size() - 1; //added single car stored last
            Toast.makeText(getActivity(), R.string.car_saved, Toast.LENGTH_SHORT).show();
        } else {
            try {
                // A fresh Car replaces the old one, so deviceType is copied from the stored record
                // and the id is kept. Fields not set in this method take the defaults of a new
                // Car.
                car.deviceType = MainActivity.cars.get(MainActivity.activeCarIndex).deviceType;
            } catch (Exception e) {
                e.printStackTrace();
            }
            car.id = MainActivity.getActiveCarId();
            MainActivity.cars.set(MainActivity.activeCarIndex, car);
            Toast.makeText(getActivity(), R.string.car_updated, Toast.LENGTH_SHORT).show();
        }

        // Persists the whole list after either change, before any BLE steps run.
        Common.saveSettings(MainActivity.instance);

        // After a car is added, the previously active car's persistent BLE connection is stopped
        // and the GATT receiver is unregistered. This happens only on Lollipop and later, and only
        // when a previous index was recorded.
        if (isNew && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (mNextCarIdx >= 0)) {
            int mNextCarID = MainActivity.getCarIdAt(mNextCarIdx);
            BleManager.sendPersistConnStop(MainActivity.instance, mNextCarID);
            BleManager.unregisterGattReceiver();
        }
        try {
            // Lets the activity refresh its connection type; failures are only printed.
            MainActivity.instance.refreshConnectionType();
        } catch (Exception e) {
            e.printStackTrace();
        }

        returnToCars();
    }

    /**
     * Handles the pairing outcome from BleManager: 0 only clears pairing state, 1 reports success
     * and updates the vehicle's BLE state, 2 reports failure, 3 reports a timeout, and 4 cancels
     * the bond. In every case pairModeActive is cleared first, which also ends the polling thread
     * at its next check, and the overlay is hidden.
     */
    @Override
    public void blePairFinish(int rc) {
        Log.info(MainActivity.logTag, "EditCarFragment blePairFinish()");
        BleManager.pairModeActive = false;

        hideBlePairProgress();

        switch (rc) {
            case 0:
                break;
            case 1: {
                showBlePairSuccessDialog();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BleManager.updateBLEStateForVehicle(MainActivity.instance, false);
                }
            }
            break;
            case 2: {
                showPairFailedDialog();
                Common.playTick(MainActivity.instance);
            }
            break;
            case 3: {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        showPairTimeoutMessage();
                    }
                });
                Common.playTick(MainActivity.instance);
            }
            break;
            case 4: {
                cancelBlePairing();
            }
            break;
        }

        // Afterwards, on the UI thread, the pair button takes focus and the boxes are redrawn.
        // cbFunctions is first set from the BLE use flag, but updateBleSwitches then runs at once
        // on the same thread and either sets it from the stored function flag or clears it when
        // the vehicle is unpaired.
        try {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        btPairUnparBLE.requestFocus();
                        try {
                            cbFunctions.setChecked(BleManager.isBLEUseEnabled());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateBleSwitches();
                    }
                });
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Set for 500 ms after a pair or unpair click and cleared by resetBleClickLock, so repeated
     * taps inside that window are ignored.
     */
    boolean bleClickBusy = false;

    /**
     * Turning the function on needs the Bluetooth adapter on; if checkBTAdapterOn fails the
     * method returns before any setting changes. The switches are redrawn from stored state at the
     * end, so the box then shows what was actually stored.
     */
    void onClickBleJokerFunction(boolean isChecked) {
        Log.info(MainActivity.logTag, "EditCarFragment onClick_BLEJokerFunctionUse() isChecked:" + isChecked);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isChecked && !BleManager.checkBTAdapterOn(MainActivity.instance)) return;

            if (isChecked) Common.checkBatteryOptimizations();
            BleManager.updateJokerFunctionEnabled(MainActivity.instance, isChecked);
            // If BLE use is already enabled, the joker thread is started; otherwise turning the
            // function on also switches BLE use on. Either way the service state is then updated
            // from the new flags.
            if (BleManager.isBLEUseEnabled()) BleManager.startJokerThread();
            else if (isChecked) BleManager.updateBLEUseEnabled(MainActivity.instance, true);
            BleManager.updateBLEServiceState(MainActivity.instance);
        }
        updateBleSwitches();
    }

    /**
     * Manual confirmation and moving are exclusive, so turning confirmation on also turns moving
     * off. In both directions the joker thread is started and the service state is refreshed.
     */
    void onClickBleJokerManualAuth(boolean isChecked) {
        Log.info(MainActivity.logTag, "EditCarFragment onClick_BLEJokerManualAuth()");
        BleManager.updateJokerManConfirmed(MainActivity.instance, isChecked);
        if (isChecked) BleManager.updateJokerMovingEnabled(MainActivity.instance, false);
        BleManager.startJokerThread();
        BleManager.updateBLEServiceState(MainActivity.instance);
        updateBleSwitches();
    }

    /**
     * Turning moving on clears manual confirmation and starts the joker thread; turning it off
     * only saves the flag and refreshes the service state.
     */
    void onClickBleJokerMoving(boolean isChecked) {
        Log.info(MainActivity.logTag, "EditCarFragment onClick_BLEJokerMoving()");
        BleManager.updateJokerMovingEnabled(MainActivity.instance, isChecked);
        if (isChecked) {
            BleManager.updateJokerManConfirmed(MainActivity.instance, false);
            BleManager.startJokerThread();
        }
        BleManager.updateBLEServiceState(MainActivity.instance);
        updateBleSwitches();
    }

    /**
     * Number of the current pairing session. startBlePairing increments it, and a polling thread
     * ends once it sees a number other than its own.
     */
    int pairSessionId = 0;

    /**
     * Clears the pairing and BLE command flags, cancels the bond and hides the overlay. It is
     * called from back press, the overlay's button, the polling thread's timeout and result code
     * 4, so it can run off the UI thread.
     */
    void cancelBlePairing() {
        BleManager.pairModeActive = false;
        BleManager.bleCommandStarted = false;
        BleManager.cancelBond();
        hideBlePairProgress();
    }

    /**
     * Starts a pairing session only when none is active: it sets the flags, shows the overlay and
     * starts a thread that polls every 260 ms. The thread ends after 30 seconds, when
     * pairModeActive is cleared, or when a newer session starts.
     */
    void startBlePairing() {
        if (BleManager.autoRetryEnabled) {
            if (!BleManager.pairModeActive) {
                BleManager.pairModeActive = true;
                BleManager.aclConnected = false;
                showBlePairProgress();
                pairSessionId++;
                new Thread(new Runnable() {
                    public void run() {
                        Log.info(MainActivity.logTag, "EditCarFragment onClick_BLEPairUnpair start pair process ID:" + pairSessionId);
                        // The session number is copied once, when the thread starts running, so a
                        // later increment marks this thread as outdated.
                        int currPairProgressBarsID = pairSessionId;
                        long btnPairUnparBLE_actionStartTime = System.currentTimeMillis();
                        boolean stop = false;
                        // Starting this clock 7045 ms in the past means the first pass already
                        // exceeds 6000 ms. After the first 260 ms sleep the time is about 7305, so
                        // a bond command is sent at once rather than after six seconds.
                        long BLECmdStartTime = System.currentTimeMillis() - 7045;
                        while (BleManager.pairModeActive && !stop) {
                            try {
                                Thread.sleep(260);
                                if (BleManager.pairModeActive) {
                                    // A newer session has started, so this thread leaves without
                                    // touching the overlay.
                                    if (currPairProgressBarsID != pairSessionId) {
                                        Log.info(MainActivity.logTag, "EditCarFragment   threadID != pairProgressBarsID --> break");
                                        stop = true;
                                        break;
                                    }
                                    long elapsedTime = System.currentTimeMillis() - btnPairUnparBLE_actionStartTime;
                                    // Past 30 seconds the session is cancelled, the timeout
                                    // message is shown on the UI thread and a tick is played.
                                    if (elapsedTime > 30000L) {
                                        Log.info(MainActivity.logTag, "EditCarFragment BLE_PAIR_TIMEOUT_MS");
                                        cancelBlePairing();
                                        MainActivity.instance.runOnUiThread(new Runnable() {
                                            public void run() {
                                                showPairTimeoutMessage();
                                            }
                                        });
                                        Common.playTick(MainActivity.instance);
                                        stop = true;
                                        break;
                                    } else {
                                        // The cast applies to the product, then integer division
                                        // follows; for example, 15000 ms gives 1500000 / 30000 =
                                        // 50 percent.
                                        int progress = (int) (elapsedTime * 100L) / 30000;
                                        setPairProgress(progress);

                                        long time = System.currentTimeMillis() - BLECmdStartTime;
                                        // Until the ACL link is reported, a bond command is
                                        // retried every six seconds, but only while no BLE command
                                        // is in progress. The timer restarts after each check
                                        // either way.
                                        if (!BleManager.aclConnected && (time > 6000)) {
                                            if (!BleManager.bleCommandStarted) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    BleManager.sendBondCommand(MainActivity.instance, MainActivity.getActiveCarId());
                                                }
                                            } else
                                                Log.info(MainActivity.logTag, "EditCarFragment onClick_BLEPairUnpair thread - BLE.isBLECommandStarted:" + BleManager.bleCommandStarted);
                                            BLECmdStartTime = System.currentTimeMillis();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Entry point for the pair/unpair button, active only with autoRetryEnabled and on Lollipop or
     * later. A paired vehicle gets an unpair confirmation. Otherwise permissions are checked,
     * fewer than 10 devices must already be paired, and pairing starts.
     */
    void onClickBlePairUnpair() {
        Log.info(MainActivity.logTag, "EditCarFragment onClick_BLEPairUnpair()");
        if (BleManager.autoRetryEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bleClickBusy) return;
                bleClickBusy = true;
                // The lock is set before any branch, so the early returns below still release it
                // after 500 ms.
                resetBleClickLock();

                if (BleManager.getPairedIndexForVehicle(MainActivity.instance, MainActivity.getActiveCarId()) >= 0) {
                    confirmBleUnpair();
                } else {
                    if (!MainActivity.checkBlePermissions()) {
                        Log.info(MainActivity.logTag, "EditCarFragment onClick_BLEPairUnpair() !checkPermissionsForBLE(), return...");
                        return;
                    } else {
                        // With 10 or more devices already paired, a message is shown and pairing
                        // does not start.
                        if (MainActivity.pairedBleDevices.size() >= 10) {
                            Common.showDialog(MainActivity.instance.getResources().getString(R.string.ble_pair_failed_max_device));
                            return;
                        }
                        startBlePairing();
                    }
                }
            }
        }
    }

    /**
     * Sets the three PIN mode icons from pinMode; 100, 101 and 102 have their own sets, other
     * values get the set of 100.
     */
    void updateModeIcons() {
        switch (pinMode){
            case 100:
            default:
                imgDefPin.setImageResource(R.drawable.ic_sim_card_off_white);
                imgCustomPin.setImageResource(R.drawable.ic_sim_card_green);
                imgVipPin.setImageResource(R.drawable.ic_sim_card_gray);
                break;
            case 101:
                imgDefPin.setImageResource(R.drawable.ic_sim_card_on_white);
                imgCustomPin.setImageResource(R.drawable.ic_sim_card_green);
                imgVipPin.setImageResource(R.drawable.ic_sim_card_on_gray);
                break;
            case 102:
                imgDefPin.setImageResource(R.drawable.ic_sim_card_on_white);
                imgCustomPin.setImageResource(R.drawable.ic_sim_card_on_green);
                imgVipPin.setImageResource(R.drawable.ic_sim_card_gray);
                break;
        }

    }


    void onClickSetPinValet() {
        Log.info(MainActivity.logTag, "EditCarFragment onClick_SetPINValet()");
        showSetPinValetDialog();
    }

    /**
     * Creates a new dialog on each call and keeps it in the static field.
     */
    void showSetPinValetDialog() {
        Log.info(MainActivity.logTag, "EditCarFragment showSetPINValetDialog()");
        try {
            setPINValetDialog = new SetPINValetDialog(MainActivity.instance);
            setPINValetDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.info(MainActivity.logTag, "EditCarFragment showSetPINValetDialog() Exception:" + e);
        }
    }

    /**
     * Releases bleClickBusy from a helper thread after half a second.
     */
    void resetBleClickLock() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                    bleClickBusy = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sets the aux warning text and shows the warning label; onClick and the edit branch of
     * initViews call it.
     */
    void showAuxTimeWarning(long iconRes) {
        try {
            auxInfo.setText(R.string.edit_car_aux_time_warning);
            txtAuxWarning.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the overlay: before Jelly Bean it is removed at once on the UI thread, and on later
     * versions it first fades out over 300 ms. pairProgressView stays set until the removal runs,
     * so during the fade backPressed still cancels and showBlePairProgress still returns early.
     */
    void hideBlePairProgress() {
        Log.info(MainActivity.logTag, "EditCarFragment hideBLEPairProgressBar()");
        try {
            if (pairProgressView != null) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    if (MainActivity.instance != null) {
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            public void run() {
                                ((ViewGroup) pairProgressView.getParent()).removeView(pairProgressView);
                                pairProgressView = null;
                            }
                        });
                    }
                } else {
                    // The pairing thread and the BLE callbacks call this too, so the fade starts on
                    // the UI thread.
                    final View view = pairProgressView;
                    view.post(new Runnable() {
                        public void run() {
                            view.setAlpha(1.0f);
                            // withEndAction exists only from Jelly Bean on, which is why older
                            // versions take the branch above.
                            view.animate().alpha(0.0f).setDuration(300).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (MainActivity.instance != null) {
                                            MainActivity.instance.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((ViewGroup) pairProgressView.getParent()).removeView(pairProgressView);
                                                    pairProgressView = null;
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.info(MainActivity.logTag, "EditCarFragment hideBLEPairProgressBar animation Exception:" + e.toString());
                                    }
                                }
                            });
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.info(MainActivity.logTag, "EditCarFragment hideBLEPairProgressBar Exception:" + e.toString());
        }
    }

    /**
     * Builds the full-screen overlay once; a second call while it exists returns at once.
     */
    void showBlePairProgress() {
        Log.info(MainActivity.logTag, "EditCarFragment showBLEPairProgressBar()");
        if (pairProgressView != null) return;

        try {
            LinearLayout actionGroup = new LinearLayout(MainActivity.instance);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Given a root, View.inflate returns that root, so pairProgressView is the
            // LinearLayout that wraps the inflated layout.
            pairProgressView = View.inflate(MainActivity.instance, R.layout.ble_pair_progress, actionGroup);
            pairProgressView.setLayoutParams(lparams);
            // Consuming every touch keeps the screen below from being used while pairing runs.
            pairProgressView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            pairProgressView.setEnabled(true);

            // The overlay is added on top of the activity's content, not inside this fragment's
            // layout.
            MainActivity.instance.addContentView(pairProgressView, lparams);
            Button ok = pairProgressView.findViewById(R.id.ble_ok_btn);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancelBlePairing();
                }
            });

            TextView text = pairProgressView.findViewById(R.id.ble_pair_progress_text);
            String strTmp = MainActivity.instance.getResources().getString(R.string.ble_pairing).replace("#vehicleName#", MainActivity.getActiveCarTitle());
            text.setText(strTmp);

            // Progress starts at zero before the 300 ms fade-in.
            setPairProgress(0);

            pairProgressView.setAlpha(0.0f);
            pairProgressView.animate().alpha(1.0f).setDuration(300);

        } catch (Exception e) {
            e.printStackTrace();
            Log.error(MainActivity.logTag, "EditCarFragment showBLEPairProgressBar() EXCEPTION:" + e.toString());
        }
    }

    /**
     * Posts the update to the UI thread, since the pairing thread calls it, and does nothing once
     * the overlay is gone. The percentage is scaled to the bar's maximum; for example, 50 with a
     * maximum of 1000 sets 500.
     */
    void setPairProgress(final int progress) {
        try {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        if (pairProgressView != null) {
                            ProgressBar pb = pairProgressView.findViewById(R.id.ble_pair_progress_bar);
                            pb.setProgress(progress * pb.getMax() / 100);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the pairing success alert with the car title filled in, posted to the UI thread.
     * Unlike the failure alert, it can be cancelled.
     */
    void showBlePairSuccessDialog() {
        if (BleManager.autoRetryEnabled) {
            try {
                if (MainActivity.instance != null) {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            String strTmp = MainActivity.instance.getResources().getString(R.string.ble_pair_success).replace("#vehicleName#", MainActivity.getActiveCarTitle());
                            new AlertDialog.Builder(MainActivity.instance).setTitle("").setMessage(strTmp).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks before unpairing: only OK unpairs the active vehicle's device, saves and redraws the
     * boxes, while No just closes the dialog. The dialog is shown directly, so this must run on
     * the UI thread, as the click path does.
     */
    public void confirmBleUnpair() {
        if (BleManager.autoRetryEnabled) {
            try {
                if (MainActivity.instance != null) {
                    String strTmp = MainActivity.instance.getResources().getString(R.string.ble_unpair_Are_you_sure).replace("#vehicleName#", MainActivity.getActiveCarTitle());
                    new AlertDialog.Builder(MainActivity.instance).setTitle("").setMessage(strTmp).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BleManager.unpairVehicleDeviceAndSave(MainActivity.instance, MainActivity.getActiveCarId());
                            updateBleSwitches();
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the pairing button text, info line and three boxes on the UI thread, from
     * BleManager's stored state for the active vehicle. It does nothing when autoRetryEnabled is
     * off or the activity is null.
     */
    void updateBleSwitches() {
        Log.info(MainActivity.logTag, "EditCarFragment updateBLESwitches()");
        if (BleManager.autoRetryEnabled) {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            int res = BleManager.getPairedIndexForVehicle(MainActivity.instance, MainActivity.getActiveCarId());
                            String vehicleName = MainActivity.getActiveCarTitle();
                            String strResult;

                            // A non-negative index means the vehicle is paired. The button then
                            // offers unpairing and the functions box is enabled; confirmation and
                            // moving are enabled, and shown checked, only while the functions box
                            // is checked.
                            if (res >= 0) {

                                strResult = EditCarFragment.this.getString(R.string.ble_unpair_Vehicle_paired);
                                strResult = strResult.replace("#vehicleName#", vehicleName);
                                btPairUnparBLE.setText(strResult);

                                String bleName = BleManager.getVehicleNameForId(MainActivity.getActiveCarId());
                                cbFunctions.setEnabled(true);
                                cbFunctions.setChecked(BleManager.isJokerFunctionEnabled());
                                cbConfirm.setEnabled(cbFunctions.isChecked());
                                cbConfirm.setChecked(cbFunctions.isChecked() && BleManager.isJokerManConfirmed());
                                cbMoving.setEnabled(cbFunctions.isChecked());
                                cbMoving.setChecked(cbFunctions.isChecked() && BleManager.isJokerMovingEnabled());

                                String strTmp = MainActivity.instance.getResources().getString(R.string.ble_pair_info).replace("#bleName#", bleName);
                                txtBLEPairInfo.setText(strTmp);
                            } else {

                                // Unpaired: the button offers pairing, and all three boxes are
                                // disabled and cleared.
                                strResult = EditCarFragment.this.getString(R.string.ble_pair_Vehicle_not_paired);
                                strResult = strResult.replace("#vehicleName#", vehicleName);
                                btPairUnparBLE.setText(strResult);
                                cbFunctions.setEnabled(false);
                                cbConfirm.setEnabled(false);
                                cbMoving.setEnabled(false);
                                cbFunctions.setChecked(false);
                                cbConfirm.setChecked(false);
                                cbMoving.setChecked(false);
                                String strTmp = MainActivity.instance.getResources().getString(R.string.ble_unpair_info).replace("#vehicleName#", MainActivity.getActiveCarTitle());
                                Log.info(MainActivity.logTag, "EditCarFragment updateBLEPairStatus() NOT paired strTmp: " + strTmp);
                                txtBLEPairInfo.setText(strTmp);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.error(MainActivity.logTag, "EditCarFragment updateBLESwitches() Exception:" + e.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * Form fields bound in initViews and read by the focus helpers and saveCar.
     */
    EditText nameField;
    EditText modelField;
    EditText pinField;
    EditText confirmField;
    EditText phoneField;
    EditText notesField;

    /**
     * Neither of these two listener callbacks needs any action on this screen.
     */
    @Override
    public void refreshValetState() {

    }

    @Override
    public void bleRefreshUI() {

    }

    /**
     * Drops the BLE listener only if it still refers to this instance, so a registration made by a
     * newer screen is kept.
     */
    @Override
    public void onDestroy() {
        if (BleManager.bleUiListener == this) BleManager.bleUiListener = null;
        super.onDestroy();
    }

    /**
     * onActivityCreated comes after onCreateView, so the edit_car layout exists when initViews
     * looks views up through the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Inflates edit_car without attaching it to the container; on an inflate error it returns
     * null, leaving the fragment without a view.
     */
    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            v = inflater.inflate(R.layout.edit_car, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

}
