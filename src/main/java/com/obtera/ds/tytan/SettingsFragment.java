/*
 * Builds the settings screen from views it looks up through the host activity once that activity
 * is created. Each checkbox mirrors a static flag in Common and writes any change back straight
 * away. Three views carry integer tags and share the fragment's own onClick, which switches on the
 * tag. The reset and clear-history buttons go through confirmation dialogs; the dialog currently
 * shown is kept in activeDialog so that onPause can dismiss it. Resetting the counter reloads the
 * fragment by detaching and reattaching it, which rebuilds its view.
 */
package com.obtera.ds.tytan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Settings screen; each checkbox writes a Common flag and persists it at once through
 * saveSettings.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
        Button languageButton;
        CheckBox lockCheckBox;
        CheckBox vibrationsCheckBox;
        CheckBox soundCheckBox;
        CheckBox sirenCheckBox;
        CheckBox notchFixCheckBox;
        CheckBox accelerometerCheckBox;
        FrameLayout hiddenContainer;
        TextView titleText;
        TextView countText;
        Button resetButton;
        Button clearHistoryButton;

        /**
         * These are final fields with constant initializers, so they are compile-time constants,
         * which the switch case labels in onClick require.
         */
        final int lockTag = 103;
        final int accelerometerTag = 104;
        final int languageTag = 105;

        public String pendingValue = "";

        /**
         * Holds only the most recent dialog from either confirm method; onPause dismisses it and
         * clears the field.
         */
        android.app.AlertDialog activeDialog = null;

        @Override
        public void onPause()   {
            super.onPause();
            if (activeDialog != null) {
                activeDialog.dismiss();
                activeDialog = null;
            }
        }

        /**
         * Zeroes the SMS counter and stamps a new counter date before the reload, so the rebuilt
         * view shows the new values. The settings are persisted afterwards.
         */
        void resetData() {
            Common.smsCounter = 0;
            Common.smsCounterDate = Common.getCurrentDateTime();
            reloadFragment();
            Common.saveSettings(getActivity());
        }

        void reloadFragment() {
            // two transactions: AndroidX folds a detach and attach in one into nothing
            getActivity().getSupportFragmentManager().beginTransaction().detach( this ).commitNow();
            // commitNow finishes the detach synchronously before the attach is queued. The attach
            // uses commit, so it runs later on the main thread. After that, the main activity, if
            // present, switches to its status tab.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.attach( this );
            ft.commit();
            if (MainActivity.instance != null)
                MainActivity.instance.selectStatusTab();
        }

        /**
         * Confirming runs resetData. The negative button has no listener, so it only closes the
         * dialog.
         */
        void showResetDialog() {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.reset_counter);
            builder.setMessage(R.string.rereset_counter);
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    resetData();
                }
            });

            builder.setNegativeButton(android.R.string.no, null);
            activeDialog = builder.show();
        }

        void showClearHistoryDialog() {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.clean_history);
            builder.setMessage(R.string.reclean_history);
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the stored history using the activity as context, then sets
                    // HomeFragment.homeMode to 1.
                    History.instance.clearHistory(getActivity());
                    HomeFragment.homeMode = 1;
                }
            });

            builder.setNegativeButton(android.R.string.no, null);
            activeDialog = builder.show();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // These lookups go through the activity, not this fragment's view, so the views must
            // already be in the activity's hierarchy. An absent id gives null; the exception that
            // follows inside the try stops the remaining wiring and is logged.
            languageButton = (Button) getActivity().findViewById(R.id.settings_language_button);
            lockCheckBox = (CheckBox) getActivity().findViewById(R.id.auth_check);
            vibrationsCheckBox = (CheckBox) getActivity().findViewById(R.id.check_accelerometer);
            soundCheckBox = (CheckBox) getActivity().findViewById(R.id.check_phone1);
            sirenCheckBox = (CheckBox) getActivity().findViewById(R.id.check_2);
            accelerometerCheckBox = (CheckBox) getActivity().findViewById(R.id.check_1);
            hiddenContainer = (FrameLayout) getActivity().findViewById(R.id.check_container2);
            titleText = (TextView) getActivity().findViewById(R.id.title_text);
            countText = (TextView) getActivity().findViewById(R.id.count_text);
            resetButton = (Button) getActivity().findViewById(R.id.reset_button);
            notchFixCheckBox = (CheckBox) getActivity().findViewById(R.id.auth_check_2);
            clearHistoryButton = (Button) getActivity().findViewById(R.id.letis_clear_history_button);

            try {
                languageButton.setTag(languageTag);
                languageButton.setOnClickListener(this);
                lockCheckBox.setTag(lockTag);
                lockCheckBox.setOnClickListener(this);
                // This line only ever checks the box and never clears it, so an unprotected app
                // keeps the layout's initial state.
                if (MainActivity.instance.isAppCodeProtected())
                    lockCheckBox.setChecked(true);

                vibrationsCheckBox.setChecked(Common.useVibrations);
                vibrationsCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Common.useVibrations = vibrationsCheckBox.isChecked();
                        Common.saveSettings(getActivity());
                    }
                });

                soundCheckBox.setChecked(Common.manAuthNotificationsSound);
                soundCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Common.manAuthNotificationsSound = soundCheckBox.isChecked();
                        Log.debug(MainActivity.logTag, "SettingsFragment click - isManAuthNotificationsSound: " + Common.manAuthNotificationsSound);
                        Common.saveSettings(getActivity());
                    }
                });

                sirenCheckBox.setChecked(Common.useSirene);
                sirenCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Common.useSirene = sirenCheckBox.isChecked();
                        Common.saveSettings(getActivity());
                        // Unchecking also stops any running alarm through Common, but only when
                        // the main activity instance exists.
                        if (MainActivity.instance != null && !Common.useSirene)
                            Common.disableSireneAndStopAlarm(MainActivity.instance);
                    }
                });

                notchFixCheckBox.setChecked(Common.notchFix);
                notchFixCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Common.notchFix = notchFixCheckBox.isChecked();
                        Common.saveSettings(getActivity());
                        // The flag is saved before the notch refresh is requested from the main
                        // activity.
                        MainActivity.instance.refreshNotchVisibility();
                    }
                });

                // The accelerometer box and its container are hidden, yet the box is still tagged,
                // wired and kept in sync with Common.useAccel.
                accelerometerCheckBox.setVisibility(View.GONE);
                hiddenContainer.setVisibility(View.GONE);
                accelerometerCheckBox.setTag(accelerometerTag);
                accelerometerCheckBox.setOnClickListener(this);
                accelerometerCheckBox.setChecked(Common.useAccel);

                // The label is followed by the date the counter started; the count itself goes
                // into a separate view.
                titleText.setText(getActivity().getResources().getString(R.string.sms_counter_message) + " " + Common.smsCounterDate + ": ");
                countText.setText("" + Common.smsCounter);

                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showResetDialog();
                    }
                });

                clearHistoryButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showClearHistoryDialog();
                    }
                });
            }   catch  (Exception e)   {
                e.printStackTrace();
                Log.error(MainActivity.logTag, "SettingsFragment onActivityCreated() Exception: " + e);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {
                return inflater.inflate(R.layout.fragment_auth_options, container, false);
            }   catch  (Exception e)  {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onClick(View view) {
            // Unboxes the Integer tag. Only the three tagged views register this listener, so
            // every call matches one of the cases.
            int id = (int)view.getTag();
            switch (id) {
                case lockTag:
                    // Checking the box opens the passcode setup screen and saves nothing here;
                    // unchecking clears Common.useCode and saves at once.
                    if (lockCheckBox.isChecked()) {
                        Navigator.showPasscodeSetFragment(getActivity());
                    }   else   {
                        Common.useCode = "";
                        Common.saveSettings(getActivity());
                    }
                    break;

                case accelerometerTag:
                    Log.debug(MainActivity.logTag, "ID_USE_ACCELEROMETER");
                    Common.useAccel = accelerometerCheckBox.isChecked();
                    Common.saveSettings(getActivity());
                    // The main activity, when present, gets the new flag through
                    // registerProximitySensor after it has been saved.
                    if (MainActivity.instance != null)
                        MainActivity.instance.registerProximitySensor(Common.useAccel);
                    break;

                case languageTag:
                    Navigator.showLanguageFragment(getActivity());
                   break;
            }
        }
}
