/*
 * Shows a screen with three tappable areas that each pick a radar mode and open the radar screen.
 * onCreateView inflates the layout, then onActivityCreated looks up the three areas through the
 * activity and attaches click handlers. Each handler stores 1, 2 or 3 in
 * RadarFragment.pendingAction before calling Navigator.showRadarFragment, so the next screen reads
 * the choice from that static field. The lifecycle callbacks log; onPause also closes any open
 * dialog, and onDestroy stops sound playing through Common.
 */
package com.obtera.ds.tytan;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

public class RadarFragmentSet extends Fragment {

    static int gpsReadCount = 0;

    Handler handler = new Handler();
    AlertDialog dialog = null;
    long lastUpdateTime = 0;

    static double altitude = 0;
    static double longitude = 0;
    static double latitude = 0;

    RelativeLayout modeOneLayout;
    RelativeLayout modeTwoLayout;
    RelativeLayout modeThreeLayout;

    @Override
    public void onDetach() {
        super.onDetach();

        Log.debug(MainActivity.logTag, "RadarFragmentSet onDetach()");
    }

    @Override
    public void onPause() {

        Log.debug(MainActivity.logTag, "RadarFragmentSet onPause()");

        // Dismissing here, before super.onPause(), keeps the dialog from outliving the paused
        // fragment, and clearing the field means a later pause does not dismiss it again.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        Log.debug(MainActivity.logTag, "RadarFragmentSet onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.debug(MainActivity.logTag, "RadarFragmentSet onStart()");
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.debug(MainActivity.logTag, "RadarFragmentSet onActivityCreated()");

        super.onActivityCreated(savedInstanceState);

        try {

            // The views are looked up on the activity rather than on the inflated root, which
            // works because the fragment's view is attached by this callback. If a lookup returns
            // null, setOnClickListener throws and the catch below prints it, so the areas after
            // the failing one get no handler.
            modeOneLayout = (RelativeLayout) getActivity().findViewById(R.id.modeOne);
            modeTwoLayout = (RelativeLayout) getActivity().findViewById(R.id.modeTwo);
            modeThreeLayout = (RelativeLayout) getActivity().findViewById(R.id.modeThree);

            modeOneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pendingAction is set before navigating so the value is in place when the
                    // radar fragment starts; the other two areas repeat this with 2 and 3.
                    RadarFragment.pendingAction = 1;
                    Navigator.showRadarFragment(MainActivity.instance, false);
                }
            });

            modeTwoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadarFragment.pendingAction = 2;
                    Navigator.showRadarFragment(MainActivity.instance, false);
                }
            });

            modeThreeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadarFragment.pendingAction = 3;
                    Navigator.showRadarFragment(MainActivity.instance, false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Stays null if inflation throws; the exception is only printed and the fragment is left
        // with no view of its own.
        View rootView = null;
        try {
            rootView = inflater.inflate(R.layout.fragment_radarset, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {

        Log.debug(MainActivity.logTag, "RadarFragmentSet onDestroy()");

        // Ends any playback started through Common once this fragment is destroyed.
        Common.stopSound();

        super.onDestroy();
    }
}
