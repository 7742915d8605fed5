/*
 * Sets a new app passcode in two entries. The first entry must be at most 9 characters; the second
 * must equal the first. On a match the code is stored in Common.useCode and saved, the keyboard is
 * hidden, a confirmation dialog appears and the settings screen opens. enteredCodes holds the
 * entries between editor actions and is cleared whenever the flow goes back to the first step.
 */
package com.obtera.ds.tytan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Vector;

public class AppPasscodeSetFragment extends Fragment implements TextView.OnEditorActionListener
{
    EditText passcodeInput;
    TextView hintText;
    /**
     * Holds the first entry, then both; its size is what tells onEditorAction which step is
     * running.
     */
    Vector enteredCodes = new Vector(2);

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            //фокус
            passcodeInput.requestFocus();
            // The keyboard is requested after a 100 ms delay, giving the just-focused field time
            // to be ready to take input.
            passcodeInput.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passcodeInput, 0);
                }
            }, 100);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        hintText = (TextView) getActivity().findViewById(R.id.enterCodeHintText);
        passcodeInput = (EditText) getActivity().findViewById(R.id.passcodeInput);

        try
        {
            passcodeInput.setOnEditorActionListener(this);
            hintText.setText(R.string.new_passcode_label);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Clearing here makes a newly created view always start at the first entry.
        enteredCodes.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = null;
        try
        {
            rootView = inflater.inflate(R.layout.fragment_app_passcode, container, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;

        // Both Done and Next on the keyboard submit the current text.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
        {
            Log.debug(MainActivity.logTag, "EnterCodeActivity onEditorAction actionId == IME_ACTION_DONE");

            String strEnterCode = v.getText().toString();
            enteredCodes.add(strEnterCode);

            if (enteredCodes.size() == 1)
            {
                // For example, a 10-character first entry clears the list and shows a toast,
                // leaving the text in the field, while "1234" moves on to the confirm step with an
                // empty field.
                if(strEnterCode.length() > 9)
                {
                    enteredCodes.clear();
                    Toast.makeText(getActivity(), R.string.longer_then_9_digits_code, Toast.LENGTH_LONG).show();
                }
                else
                {
                    hintText.setText(R.string.confirm_code2);
                    passcodeInput.setText("");
                }
            }
            else if (enteredCodes.size() == 2)
            {
                String firstCode = (String) enteredCodes.get(0);
                String secondCode = (String) enteredCodes.get(1);

                // Only the first entry's length is checked; a matching second entry is the same
                // length. A mismatch, such as "1234" then "1243", resets everything to the first
                // step.
                if (!firstCode.equals(secondCode))
                {
                    enteredCodes.clear();
                    passcodeInput.setText("");
                    hintText.setText(R.string.new_passcode_label);
                    Toast.makeText(getActivity(), R.string.no_equals_codes, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Common.useCode = firstCode;
                    Common.saveSettings(getActivity());

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passcodeInput.getWindowToken(), 0);

                    //сообщаем пользователю, что код установлен
                    if (MainActivity.instance != null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                        builder.setTitle(R.string.app_passcode_title);
                        builder.setMessage(R.string.passcode_set_done);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        // The button only closes the dialog; with setCancelable(false), it is the
                        // only way to dismiss it.
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }

                    //показываем форму настроек
                    Navigator.showSettingsFragment(getActivity());
                }
            }

            // Returning true for Done and Next marks the action as handled, so the keyboard's
            // default action for them does not run.
            handled = true;
        }
        return handled;
    }
}
