/*
 * Shows the active car's connection icon and name with two buttons that act only on a long press,
 * plus a link back to the home screen. Both long-press actions stop the alarm and return to the
 * home screen before sending an engine command: the left button sends start engine and the right
 * button sends stop engine. The views are looked up in the activity's hierarchy once the
 * fragment's layout is attached.
 */
package com.obtera.ds.tytan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class HijackFragment extends Fragment {

	ImageView carImage;
	ImageView leftButton;
	ImageView rightButton;
	TextView carName;
	TextView homeButton;

	/**
	 * Stops the alarm and navigates home before sending the start command. Any failure, such as a
	 * null MainActivity.instance, is printed and swallowed.
	 */
	void runLeftAction(){
		try {
			Common.stopAlarm();
			MainActivity.instance.onClickHome(null);
			MainActivity.instance.doCommandStartEngine();
		} catch(Exception ie){ie.printStackTrace();}
	}

	/**
	 * Same order as runLeftAction, but it sends the stop engine command.
	 */
	void runRightAction(){
		try {
			Common.stopAlarm();
			MainActivity.instance.onClickHome(null);
			MainActivity.instance.doCommandStopEngine();
		} catch(Exception ie){ie.printStackTrace();}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		carImage = (ImageView) getActivity().findViewById(R.id.carModelImage);
		leftButton = (ImageView)getActivity().findViewById(R.id.tankButton);
		rightButton = (ImageView)getActivity().findViewById(R.id.drainButton);
		carName = (TextView) getActivity().findViewById(R.id.carTitle);
		homeButton = (TextView)getActivity().findViewById(R.id.sendButton);
		try {
			carImage.setImageResource(MainActivity.instance.getConnectionTypeIcon());
			carName.setText(MainActivity.getActiveCarTitle());
			homeButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Navigator.showHomeFragment(getActivity(), false, false);
				}
			});
			// Requiring a long press guards against accidental taps; returning true consumes it,
			// so no ordinary click follows.
			leftButton.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					runLeftAction();
					return true;
				}
			});
			rightButton.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					runRightAction();
					return true;
				}
			});
		} catch(Exception ie){ie.printStackTrace();}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The locale is applied only when the activity instance exists, so the layout strings
		// resolve in the chosen language.
		if(MainActivity.instance != null){ Common.setLocale(MainActivity.instance, Common.language); }
		View view = null;
		try {
			view = inflater.inflate(R.layout.fragment_hijack, container, false);
		} catch(Exception ie){ie.printStackTrace();}
		return view;
	}

}
