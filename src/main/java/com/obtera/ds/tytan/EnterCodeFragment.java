/*
 * A keypad screen that collects up to nine digits, shows them masked as asterisks, and on OK
 * checks them against a code chosen by the static action field (1 to 5). Actions 2 and 1 compare
 * against the active car's pin, while actions 3, 4 and 5 compare against Common.useCode. A match
 * opens a screen that depends on the action. Each wrong entry shows a toast and is counted: the
 * first two clear the entry for a retry, and the third runs a fallback (home view, closing the
 * activity, or car setup). onCreateView inflates the layout, then onActivityCreated looks up the
 * views from the activity and calls bindViews, which needs those fields to be set first.
 */
package com.obtera.ds.tytan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class EnterCodeFragment extends Fragment {

	TextView title;
	TextView subtitle;

	TextView codeDisplay;
	ImageView digitKey0;
	ImageView digitKey1;
	ImageView digitKey2;
	ImageView digitKey3;
	ImageView digitKey4;
	ImageView digitKey5;
	ImageView digitKey6;
	ImageView digitKey7;
	ImageView digitKey8;
	ImageView digitKey9;
	ImageView backspaceKey;
	ImageView okKey;
	TextView forgotButton;

	/**
	 * Static, so it is shared by every instance and setAction on one fragment changes the choice
	 * for all of them. Values 1 to 5 select a check in confirmCode. The starting value -1, or any
	 * other value, makes OK do nothing.
	 */
	public static int action = -1;
	/**
	 * Kept so onPause can cancel the confirmation dialog that checkMenuConfigurationCode shows.
	 */
	AlertDialog dialog = null;

	String enteredCode = "";
	/**
	 * -1 means no title was set; bindViews then substitutes R.string.useCode.
	 */
	int titleResId = -1;
	/**
	 * Counts wrong entries for this instance; the third wrong entry triggers the action's fallback
	 * instead of a retry.
	 */
	int failedAttempts = 0;
	/**
	 * Time of the last tap on the dialog's positive button, used to ignore taps that come too
	 * quickly after it.
	 */
	long lastClickTime = 0L;

	/**
	 * Does nothing while the ringer is silent. Otherwise it cancels any running vibration and
	 * plays the pattern once (repeat index -1): wait 10 ms, vibrate 45 ms, then pause 100 ms. Any
	 * exception, including one from a null MainActivity.instance, is printed and swallowed, so a
	 * key press never fails because of haptics.
	 */
	public static void vibrateClick(){
		try {
			AudioManager audio = (AudioManager) MainActivity.instance.getSystemService(
					Context.AUDIO_SERVICE);

			if(audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				Vibrator vibrator = (Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
				if(vibrator != null){vibrator.cancel();}

				long[] pattern = {10, 45, 100};
				vibrator.vibrate(pattern, -1);
			}
		} catch(Exception ie){ie.printStackTrace();}
	}

	/**
	 * Cancels an open dialog when the fragment pauses, so its buttons cannot act after the
	 * fragment has left the foreground.
	 */
	@Override public void onPause(){
		super.onPause();
		if(dialog != null){dialog.cancel();}
	}

	/**
	 * Must run after onActivityCreated has assigned the view fields. Everything is inside one try,
	 * so a null view stops all wiring that follows it.
	 */
	void bindViews() {
		try {
			updateCodeDisplay();
			forgotButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Navigator.pressBack(getActivity());
				}
			});
			// Actions 3 and 5 hide the forgot link. INVISIBLE keeps its layout space, so the rest
			// of the screen does not shift.
			if(action == 3 || action == 5){
				forgotButton.setVisibility(View.INVISIBLE);
			}
			// The nested try keeps a failure in setting the title or subtitle from skipping the
			// keypad wiring below.
			try {
				if(titleResId < 0){titleResId = R.string.useCode;}
				title.setText(titleResId);
				subtitle.setText(MainActivity.getActiveCarTitle());
			} catch(Exception ie) {ie.printStackTrace();}

			digitKey0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appendDigit("0");
				}
			});
			digitKey1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appendDigit("1");
				}
			});
			digitKey2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appendDigit("2");
				}
			});
			digitKey3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appendDigit("3");
				}
			});
			digitKey4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appendDigit("4");
				}
			});
			digitKey5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appendDigit("5");
				}
			});
			digitKey6.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appendDigit("6");
				}
			});
			digitKey7.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appendDigit("7");
				}
			});
			digitKey8.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appendDigit("8");
				}
			});
			digitKey9.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appendDigit("9");
				}
			});
			backspaceKey.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteDigit();
				}
			});
			okKey.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmCode();
				}
			});
		} catch(Exception ie) {ie.printStackTrace();}
	}

	void deleteDigit(){
		vibrateClick();
		// Every keypad press, including appendDigit and confirmCode, resets Navigator.state to 0.
		Navigator.state = 0;
		int codeLen = enteredCode.length();
		// On an empty entry nothing is removed and the display is not redrawn.
		if(codeLen > 0){
			enteredCode = enteredCode.substring(0, codeLen - 1);
			updateCodeDisplay();
		}
	}

	void appendDigit(String digitToAdd){
		vibrateClick();
		Navigator.state = 0;
		// Caps the entry at nine digits; a tenth press still vibrates but is ignored.
		if(enteredCode.length() < 9) {
			enteredCode += digitToAdd;
			updateCodeDisplay();
		}
	}

	void confirmCode(){
		Log.d(MainActivity.logTag, "EnterCodeFragment pressOk ");
		vibrateClick();
		Navigator.state = 0;
		// OK on an empty entry only vibrates, and it does not count as a failed attempt.
		if(enteredCode.length() < 1){return;}
		switch(action) {
			case 1:
				checkMenuConfigurationCode();
				break;
			case 2:
				checkHijackCode();
				break;
			case 3:
				checkMenuMainCode();
				break;
			case 4:
				checkMapCode();
				break;
			case 5:
				checkParkmeterCode();
				break;
		}
	}

	public void setAction(int iAction){
		action = iAction;
	}

	public void setTitleResId(int iResId){
		titleResId = iResId;
	}

	/**
	 * Compares the entry with the pin of the car at MainActivity.activeCarIndex; for example, a
	 * pin of "1234" and an entry of "1234" open the hijack menu. After the third mismatch it
	 * returns to the home view. A bad index or a null car is caught and printed.
	 */
	void checkHijackCode(){
		Log.d(MainActivity.logTag, "EnterCodeFragment tryGoToHijack");
		try {
			String expectedCode = MainActivity.cars.get(MainActivity.activeCarIndex).pin;
			if(enteredCode.equals(expectedCode)){
				MainActivity.instance.openHijackMenu();
			} else {
				Toast.makeText(getActivity(), R.string.wrongUseCodeToast, Toast.LENGTH_SHORT).show();
				failedAttempts++;
				// failedAttempts of 1 or 2 clears the entry for another try; reaching 3 takes the
				// else branch.
				if(failedAttempts < 3){
					enteredCode = "";
					updateCodeDisplay();
				} else {
					MainActivity.instance.initHomeView();
				}
			}
		} catch(Exception ie){ie.printStackTrace();}
	}

	/**
	 * On a match it resets the home view first, then opens the navigator page, passing
	 * MapsFragment2.routingEnabled and -1. The third mismatch finishes the activity.
	 */
	void checkMapCode(){
		Log.d(MainActivity.logTag, "EnterCodeFragment tryGoToMap");
		try {
			if(enteredCode.equals(Common.useCode)){
				MainActivity.instance.initHomeView();
				boolean showRoute = MapsFragment2.routingEnabled;
				MainActivity.instance.openNavigatorPage(showRoute, -1);
			} else {
				Toast.makeText(getActivity(), R.string.wrongUseCodeToast, Toast.LENGTH_SHORT).show();
				failedAttempts++;
				if(failedAttempts < 3){
					enteredCode = "";
					updateCodeDisplay();
				} else {
					MainActivity.instance.finish();
				}
			}
		} catch(Exception ie){ie.printStackTrace();}
	}

	/**
	 * This check has no try/catch, so an exception from the cars lookup reaches the key's click
	 * handler. On a match it asks a yes/no question. Both answers open car setup with
	 * EditCarFragment.isNew, and "yes" also calls sendCommandWithConfirm. The third mismatch opens
	 * car setup without asking.
	 */
	void checkMenuConfigurationCode(){
		Log.d(MainActivity.logTag, "EnterCodeFragment tryGoToMenuConfiguration");
		String expectedCode = MainActivity.cars.get(MainActivity.activeCarIndex).pin;
		if(enteredCode.equals(expectedCode)){
			AlertDialog.Builder builderNextScreen = new AlertDialog.Builder(getActivity());
			builderNextScreen.setTitle(R.string.alert);
			builderNextScreen.setMessage(R.string.arm_now);
			builderNextScreen.setIcon(android.R.drawable.ic_dialog_alert);
			builderNextScreen.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							// ignore repeated taps within 1.5 s
							long now = System.currentTimeMillis();
							long elapsedTime = now - lastClickTime;
							// The timestamp is updated even for ignored taps, so each tap is
							// measured against the one just before it. For example, taps at 0,
							// 1000, 2000 and 3600 ms pass, fail, fail and pass: the first is
							// measured against the initial 0L, and the last comes 1600 ms after
							// the previous tap.
							lastClickTime = System.currentTimeMillis();
							if(elapsedTime > 1500) {
								if (MainActivity.instance != null) {
									MainActivity.instance.openCarSetup(EditCarFragment.isNew);
									MainActivity.instance.sendCommandWithConfirm();
								}
							}
						}});
			builderNextScreen.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							if(MainActivity.instance != null) {
								MainActivity.instance.openCarSetup(EditCarFragment.isNew);
							}
						}});
			// show() returns the dialog, which is kept for onPause. Turning off
			// cancel-on-touch-outside means only the two buttons, the back key or onPause can
			// close it.
			dialog = builderNextScreen.show();
			dialog.setCanceledOnTouchOutside(false);
		} else {
			Toast.makeText(getActivity(), R.string.wrongUseCodeToast, Toast.LENGTH_SHORT).show();
			failedAttempts++;
			if(failedAttempts < 3){
				enteredCode = "";
				updateCodeDisplay();
			} else {
				if(MainActivity.instance != null) {
					MainActivity.instance.openCarSetup(EditCarFragment.isNew);
				}
			}
		}

	}

	/**
	 * On a match it returns to the home view; the third mismatch finishes the activity.
	 */
	void checkMenuMainCode(){
		Log.d(MainActivity.logTag, "EnterCodeFragment tryGoToMenuMain");
		try {
			if(enteredCode.equals(Common.useCode)){
				MainActivity.instance.initHomeView();
			} else {
				Toast.makeText(getActivity(), R.string.wrongUseCodeToast, Toast.LENGTH_SHORT).show();
				failedAttempts++;
				if(failedAttempts < 3){
					enteredCode = "";
					updateCodeDisplay();
				} else {
					MainActivity.instance.finish();
				}
			}
		} catch(Exception ie){ie.printStackTrace();}
	}

	/**
	 * On a match it rebuilds the home view before showing the parking meter fragment, selects only
	 * the last of the four tab flags, and clears launchedFromParkometer. The third mismatch
	 * finishes the activity.
	 */
	void checkParkmeterCode(){
		Log.d(MainActivity.logTag, "EnterCodeFragment tryGoToParkmeter");
		try {
			if(enteredCode.equals(Common.useCode)){
				MainActivity.instance.initHomeView();
				Navigator.showParkingmeterFragment(MainActivity.instance, false);
				MainActivity.instance.setTabSelection(false, false, false, true);
				MainActivity.launchedFromParkometer = false;
			} else {
				Toast.makeText(getActivity(), R.string.wrongUseCodeToast, Toast.LENGTH_SHORT).show();
				failedAttempts++;
				if(failedAttempts < 3){
					enteredCode = "";
					updateCodeDisplay();
				} else {
					MainActivity.instance.finish();
				}
			}
		} catch(Exception ie){ie.printStackTrace();}
	}

	/**
	 * Writes one asterisk per entered digit, so "507" shows "***". An empty entry writes "", which
	 * clears the field.
	 */
	void updateCodeDisplay(){
		String codeToDisplay = "", noChar = "*";
		if(enteredCode.length() > 0){
			for(int i = 0; i < enteredCode.length(); i++){
				codeToDisplay += noChar;
			}
		}
		codeDisplay.setText(codeToDisplay);
	}

	/**
	 * The views are looked up in the activity's hierarchy rather than the fragment's own view, so
	 * the layout must already be attached when this runs. bindViews is called last because it uses
	 * every field set here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		subtitle = (TextView) getActivity().findViewById(R.id.subtitleText);
		title = (TextView) getActivity().findViewById(R.id.titleText);

		codeDisplay = (TextView)getActivity().findViewById(R.id.codeDisplay);
		forgotButton = (TextView)getActivity().findViewById(R.id.forgotButton);

		digitKey0 = (ImageView)getActivity().findViewById(R.id.keypad0);
		digitKey1 = (ImageView)getActivity().findViewById(R.id.keypad1);
		digitKey2 = (ImageView)getActivity().findViewById(R.id.keypad2);
		digitKey3 = (ImageView)getActivity().findViewById(R.id.keypad3);
		digitKey4 = (ImageView)getActivity().findViewById(R.id.keypad4);
		digitKey5 = (ImageView)getActivity().findViewById(R.id.keypad5);
		digitKey6 = (ImageView)getActivity().findViewById(R.id.keypad6);
		digitKey7 = (ImageView)getActivity().findViewById(R.id.keypad7);
		digitKey8 = (ImageView)getActivity().findViewById(R.id.keypad8);
		digitKey9 = (ImageView)getActivity().findViewById(R.id.keypad9);
		backspaceKey = (ImageView)getActivity().findViewById(R.id.keypadBackspace);
		okKey = (ImageView)getActivity().findViewById(R.id.keypadOk);

		bindViews();
	}

	/**
	 * Applies the chosen locale before inflating, so strings in the layout resolve in that
	 * language. If inflation throws, the exception is printed and null is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		try {
			Common.setLocale(MainActivity.instance, Common.language);
		} catch(Exception ie){ie.printStackTrace();}
		View view = null;
		try {
			view = inflater.inflate(R.layout.fragment_enter_code, container, false);
		} catch(Exception ie){ie.printStackTrace();}
		return view;
	}

}
