/*
 * Shows a screen whose views are looked up through the host activity after the fragment starts,
 * and fills them from the active entry of MainActivity.cars. onCreateView applies the saved
 * language and inflates fragment_more. onStart hands initViews to the UI thread, and initViews
 * sets the title and car icon, shows or hides the joker-control row, and wires its button to open
 * JokerControlActivity. The page-change callbacks keep two radio buttons in step with a two-page
 * pager, whose pages SectionsPagerAdapter builds as PlaceholderFragment instances.
 */
package com.obtera.ds.tytan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtera.ds.jokercontrol.JokerControlActivity;

public class MoreFragment extends Fragment implements ViewPager.OnPageChangeListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The locale is set before inflating so the layout's strings resolve in Common.language;
        // with no MainActivity instance the current locale is kept.
        if(MainActivity.instance != null) {
            Common.setLocale(MainActivity.instance, Common.language);
        }

        // Starts as null so a failed inflate returns null, which leaves the fragment with no view;
        // the failure is only logged.
        View view = null;
        try
        {
            view = inflater.inflate(R.layout.fragment_more, container, false);
        }
        catch (Exception e){
            Log.d(MainActivity.logTag, "MoreFragment onCreateView() Exception");
            Debug.log("MoreFragment onCreateView() Exception e:" + e.toString());
            e.printStackTrace();
        }

        return view;
    }

    /**
     * These fields are filled by initViews from the activity's whole view hierarchy, not from the
     * view returned by onCreateView, so they stay null until initViews has run.
     */
    TextView titleView;
    ImageView carIconView;
    LinearLayout jokerControlLayout;
    ImageView jokerControlButton;

    @Override
    public void onStart() {
        super.onStart();
        Log.d(MainActivity.logTag, "HistoryFragment onStart() ");

        // views are initialised on the UI thread once the fragment has started
        final Thread thread =
        new Thread(new Runnable() {
            // The worker thread does no work of its own: it only posts initViews to the UI queue,
            // so initViews runs on a later pass of the main loop after onStart has returned.
            // MainActivity.instance must be non-null when this runs, or the thread fails before
            // anything is posted.
            public void run() {

                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initViews();
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //RadioButton
    RadioButton firstTabButton;
    RadioButton secondTabButton;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only positions 0 and 1 exist, matching getCount() of 2; any other position leaves both
        // buttons unchanged.
        switch (position) {
            case 0:
                firstTabButton.setChecked(true);
                secondTabButton.setChecked(false);
                break;
            case 1:
                firstTabButton.setChecked(false);
                secondTabButton.setChecked(true);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Maps pager positions to one-based section numbers, so position 0 builds section 1 and
     * position 1 builds section 2.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    /**
     * Looks up the views through getActivity() and fills them from the active car. Any exception, such as a
     * missing view or an out-of-range activeCarIndex, is swallowed by the catch. Views already set
     * before the failure keep their state.
     */
    void initViews() {
        Log.d(MainActivity.logTag, "HistoryFragment _init() ");

        try {

            // Lookups go through getActivity(), so a detached fragment makes getActivity() null
            // and the catch below ends the setup.
            titleView = (TextView) getActivity().findViewById(R.id.moreFragment_titleView);
            carIconView = (ImageView) getActivity().findViewById(R.id.moreFragment_carIcon);
            jokerControlLayout = (LinearLayout) getActivity().findViewById(R.id.moreFragment_jokerControlLayout);
            jokerControlButton = (ImageView) getActivity().findViewById(R.id.moreFragment_jokerControl);

            // Each call installs a fresh listener, replacing any earlier one rather than adding a
            // second.
            jokerControlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openJokerControl();
                }
            });

            // When the list is empty, the title and icon keep whatever the layout shows; the
            // joker-control row below is still updated.
            if(MainActivity.cars.size()>0){
                // The title is the car's auxName, a space, then auxTime as formatted by
                // AuxFragment.formatDuration.
                String title = MainActivity.cars.get(MainActivity.activeCarIndex).auxName + " " +
                AuxFragment.formatDuration(MainActivity.cars.get(MainActivity.activeCarIndex).auxTime);

                titleView.setText(title);

                // Fallback drawable, used when auxIcon is outside 1..8.
                int drawableRes = R.drawable.car_icon_default;
                switch (MainActivity.cars.get(MainActivity.activeCarIndex).auxIcon) {
                    case 1:
                        drawableRes = R.drawable.car_iphone_black_1;
                        break;
                    case 2:
                        drawableRes = R.drawable.car_iphone_black_2;
                        break;
                    case 3:
                        drawableRes = R.drawable.car_iphone_black_3;
                        break;
                    case 4:
                        drawableRes = R.drawable.car_iphone_black_4;
                        break;
                    case 5:
                        drawableRes = R.drawable.car_iphone_black_5;
                        break;
                    case 6:
                        drawableRes = R.drawable.car_iphone_black_6;
                        break;
                    case 7:
                        drawableRes = R.drawable.car_iphone_black_7;
                        break;
                    case 8:
                        drawableRes = R.drawable.car_iphone_black_8;
                        break;
                }
                // A value of 3, for example, selects car_iphone_black_3, while 0 or 9 keeps
                // car_icon_default.
                carIconView.setImageResource(drawableRes);
            }

            // This check runs whether or not any cars exist, so the row's visibility follows
            // Car.isCurrentCarActive() alone.
            if(Car.isCurrentCarActive()){
                jokerControlLayout.setVisibility(View.VISIBLE);
            }
            else{
                jokerControlLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void openJokerControl() {
        Log.d(MainActivity.logTag, "MoreFragment onClick_BLEJokerControl()");
        // The flag is set before the launch, so it is already true when JokerControlActivity
        // starts. If startActivityForResult throws, the flag stays true.
        try {
            Intent myIntent = new Intent(MainActivity.instance, JokerControlActivity.class);
            MainActivity.temporaryEnterCodeDisabled = true;
            // Started through the fragment, so the result comes back with request code 11877 as
            // its identifier.
            startActivityForResult(myIntent, 11877);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(MainActivity.logTag, "EditCarFragment onClick_BLEJokerControl() Exception: " + e);
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number goes into the arguments Bundle under "section_number", which the
            // framework keeps when it recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflates the same fragment_more layout for every section; the section number in the
            // arguments is not read here.
            View rootView = inflater.inflate(R.layout.fragment_more, container, false);
            return rootView;
        }
    }

}
