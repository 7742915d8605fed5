/*
 * Swaps the screen shown in the main container by replacing it with a fragment tagged with its
 * class's simple name, always with a fade transition, and decides where the back button leads.
 * Each show method first stores the inputs the new screen needs, on the instance or in static
 * fields of its class; the static ones, such as DetailsFragment.fromHistory or
 * MapsFragment2.backAction, are later read by pressBack. The four tab screens (home, cars,
 * history, more) also update MainActivity's bottom navigation. pressBack tests the tags in a fixed
 * order; the first visible match picks the previous screen and returns false, while true leaves
 * the back press to the caller.
 */
package com.obtera.ds.tytan;

import android.os.Handler;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Vector;

/**
 * Static helpers that swap fragments in R.id.mainActivity_container, tagging each with its class's
 * simple name. pressBack relies on that tag to find the visible screen.
 */
public class Navigator {

    /**
     * Each show method that gets past its guards writes 0 here; no other value is written in this
     * class.
     */
    public static int state;

    /**
     * Applied to every transaction below, including those that also set custom slide animations.
     */
    static int transitionStyle = FragmentTransaction.TRANSIT_FRAGMENT_FADE;
    /**
     * Always returns true, so the guards in the home, cars and history methods never stop them.
     */
    static boolean isAllowed(){
        return true;
    }

    public static void showAboutFragment(FragmentActivity activity)
    {
        state = 0;
        AboutFragment aboutFragment = new AboutFragment();

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(
                R.id.mainActivity_container,
                aboutFragment,
                AboutFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Kept between calls so the radar screen reuses one instance; pressBack sets it to null when
     * leaving radar, so the next show builds a fresh one.
     */
    static RadarFragment radarFragment;
    public static void showRadarFragment(FragmentActivity activity, boolean applyCarPosition)
    {
        state = 0;
        if(radarFragment==null)
        {
            radarFragment = new RadarFragment();
        }
        // applyCarPosition() is called on the kept instance, so it works before the fragment is
        // attached again.
        if(applyCarPosition) {
            radarFragment.applyCarPosition();
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(
                R.id.mainActivity_container,
                radarFragment,
                RadarFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Built new on each call; back from this screen returns to radar through showRadarFragment
     * without reapplying the car position.
     */
    public static void showRadarFragmentSet(FragmentActivity activity)
    {
        state = 0;
        RadarFragmentSet radarFragmentSet = new RadarFragmentSet();

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(
                R.id.mainActivity_container,
                radarFragmentSet,
                RadarFragmentSet.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showLanguageFragment(FragmentActivity activity)
    {
        state = 0;
        LanguageFragment languageFragment = new LanguageFragment();

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivity_container,
                languageFragment,
                LanguageFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showPasscodeSetFragment(FragmentActivity activity)
    {
        state = 0;
        AppPasscodeSetFragment appPasscodeSetFragment = new AppPasscodeSetFragment();

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivity_container,
                appPasscodeSetFragment,
                AppPasscodeSetFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showServiceFragment(FragmentActivity activity)
    {
        state = 0;

        ServiceFragment fragment = new ServiceFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivity_container,
                fragment,
                ServiceFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showHijackFragment(FragmentActivity activity)
    {
        state = 0;

        HijackFragment fragment = new HijackFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivity_container,
                fragment,
                HijackFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showHelpFragment(FragmentActivity activity)
    {
        state = 0;

        HelpFragment fragment = new HelpFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivity_container,
                fragment,
                HelpFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showSettingsFragment(FragmentActivity activity)
    {
        state = 0;

        SettingsFragment fragment = new SettingsFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivity_container,
                fragment,
                SettingsFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * With reverse set, the four-argument form supplies enter, exit, pop-enter and pop-exit
     * animations; without it, only the fade transition is used.
     */
    public static void showParkingmeterFragment(FragmentActivity activity, boolean reverse)
    {
        state = 0;

        ParkingmeterFragment fragment = new ParkingmeterFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        if(reverse) {
            transaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_right,
                    R.anim.slide_in_left,
                    R.anim.slide_out_left);
        }

        transaction.replace(R.id.mainActivity_container,
                fragment,
                ParkingmeterFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showParkingmeterSetFragment(FragmentActivity activity, boolean reverse)
    {
        state = 0;

        ParkingmeterSetFragment fragment = new ParkingmeterSetFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        if(reverse) {
            transaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_right,
                    R.anim.slide_in_left,
                    R.anim.slide_out_left);
        }

        transaction.replace(R.id.mainActivity_container,
                fragment,
                ParkingmeterSetFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * fromHistory is static, so the last call decides it for every DetailsFragment: pressBack goes
     * to history when true and home when false. The item is set on the instance before commit, so
     * it is there when the fragment builds its view.
     */
    public static void showDetailsFragment(FragmentActivity activity, HistoryListItem historyListItem, boolean fromHistory)
    {
        state = 0;

        DetailsFragment fragment = new DetailsFragment();
        fragment.setItem(historyListItem);
        DetailsFragment.fromHistory = fromHistory;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.mainActivity_container,
                fragment,
                DetailsFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showDeviceConfFragment(FragmentActivity activity, Vector comms, Vector devices, String carName)
    {
        state = 0;

        DeviceConfFragment deviceConfFragment = new DeviceConfFragment();
        // The phone data is loaded before commit, so it is in place before the fragment's views
        // are created; back from this screen reopens EditCarFragment as an existing car.
        deviceConfFragment.loadPhones(comms, devices, carName);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivity_container,
                deviceConfFragment,
                DeviceConfFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showAuxFragment(FragmentActivity activity, boolean slideAnim, boolean slideAnimReverse, boolean reverseSwipe)
    {
        state = 0;
        AuxFragment fragment = new AuxFragment();
        // Written through an instance, but pressBack reads AuxFragment.reverseSwipe statically.
        // The last value set decides where back goes.
        fragment.reverseSwipe = reverseSwipe;

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // The two-argument form sets only the enter and exit animations; slideAnimReverse swaps
        // both for the left-hand pair.
        if(slideAnim) {

            int animForward = com.obtera.ds.tytan.R.anim.slide_in_right;
            int animBackward = com.obtera.ds.tytan.R.anim.slide_out_right;
            if (slideAnimReverse) {
                animForward = com.obtera.ds.tytan.R.anim.slide_in_left;
                animBackward = com.obtera.ds.tytan.R.anim.slide_out_left;
            }

            transaction.setCustomAnimations(animForward,
                    animBackward);
        }

        transaction.replace(R.id.mainActivity_container,
                fragment,
                AuxFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showEditCarFragment(FragmentActivity activity, boolean isNewCar)
    {
        state = 0;
        // isNew is static and set before the fragment is built, so it applies to whichever
        // EditCarFragment is shown next; pressBack always reopens it with false.
        EditCarFragment.isNew = isNewCar;

        EditCarFragment editCarFragment = new EditCarFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivity_container,
                editCarFragment,
                EditCarFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showMapsFragment(FragmentActivity activity, boolean routingEnabled, int usedAction)
    {
        state = 0;

        // Only MapsFragment2 receives the routing flag and usedAction. pressBack reads
        // backAction statically to choose the return screen: 1 goes to history details for item
        // 0, 2 goes to details for the selected item, 3 goes to radar, and anything else does
        // nothing while still consuming the back press.
        if(Common.debugUseGoogleMapsApi) {
            MapsFragment2 mapsFragment = new MapsFragment2();
            mapsFragment.routingEnabled = routingEnabled;
            mapsFragment.backAction = usedAction;

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainActivity_container,
                    mapsFragment,
                    MapsFragment2.class.getSimpleName());
            transaction.setTransition(transitionStyle);
            transaction.commit();
        }
        else
        {
            // This branch passes neither the routing flag nor usedAction, and back from
            // MapsFragment always goes home.
            MapsFragment mapsFragment = new MapsFragment();

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainActivity_container,
                    mapsFragment,
                    MapsFragment.class.getSimpleName());
            transaction.setTransition(transitionStyle);
            transaction.commit();
        }
    }

    /** The code screen of action 4 has a container of its own above the screens: Home closes it. */
    static void removeEnterCode(FragmentActivity activity, FragmentTransaction transaction) {
        Fragment code = activity.getSupportFragmentManager().findFragmentByTag(EnterCodeFragment.class.getSimpleName());
        // The id test removes the code screen only when it sits in another container; one in the
        // main container is already swapped out by this transaction's replace.
        if (code != null && code.getId() != R.id.mainActivity_container) transaction.remove(code);
    }

    public static void showEnterCodeFragment(final FragmentActivity activity, final int titleResId, final int containerViewId, final int action)
    {
        state = 0;

        Fragment frag = activity.getSupportFragmentManager()
                .findFragmentByTag(EnterCodeFragment.class.getSimpleName());

        // A visible code screen is reused: only its action and title change, no transaction runs,
        // and containerViewId is ignored in this case.
        if (frag != null && frag.isVisible()) {
            try {
                EnterCodeFragment f = (EnterCodeFragment) frag;
                f.setAction(action);
                f.setTitleResId(titleResId);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        else {
            // Otherwise a new code screen replaces the contents of containerViewId, which can
            // differ from the main container. pressBack reads EnterCodeFragment.action to choose
            // the return screen.
            EnterCodeFragment enterCodeFragment = new EnterCodeFragment();
            enterCodeFragment.setAction(action);
            enterCodeFragment.setTitleResId(titleResId);

            try {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(containerViewId,
                        enterCodeFragment,
                        EnterCodeFragment.class.getSimpleName());
                transaction.setTransition(transitionStyle);
                transaction.commit();
            }
            catch (Exception e){
                e.printStackTrace();

                // retry the transaction later on the handler's thread
                try {

                        // The no-argument Handler binds to the calling thread's Looper, so the
                        // single retry runs on a later pass of that thread's loop. An exception
                        // inside the posted run() is outside this try and is not caught here.
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                transaction.replace(containerViewId,
                                        enterCodeFragment,
                                        EnterCodeFragment.class.getSimpleName());
                                transaction.setTransition(transitionStyle);
                                transaction.commit();
                            }
                        });
                }
                catch (Exception ee){
                    ee.printStackTrace();
                }

            }
        }
    }

    public static void showHomeFragment(FragmentActivity activity, boolean slideAnim, boolean slideAnimReverse)
    {
        // Returns before doing anything when the activity has no main container, leaving state and
        // the tabs unchanged.
        FrameLayout v = (FrameLayout) activity.findViewById(R.id.mainActivity_container);
        if(v == null) return;
        if(isAllowed()==false){
            return;
        }

        state = 0;
        HomeFragment homeFragment = new HomeFragment();

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        if(slideAnim) {

            int animForward = com.obtera.ds.tytan.R.anim.slide_in_right;
            int animBackward = com.obtera.ds.tytan.R.anim.slide_out_right;
            if (slideAnimReverse) {
                animForward = com.obtera.ds.tytan.R.anim.slide_in_left;
                animBackward = com.obtera.ds.tytan.R.anim.slide_out_left;
            }

            transaction.setCustomAnimations(animForward,
                    animBackward);
        }

        transaction.replace(R.id.mainActivity_container,
                homeFragment,
                HomeFragment.class.getSimpleName());
        // Removing an overlaid code screen in the same transaction makes home appear and the
        // overlay close in one commit.
        removeEnterCode(activity, transaction);
        transaction.setTransition(transitionStyle);
        transaction.commit();

        //bottom navigation
        MainActivity mainActivity = MainActivity.instance;
        if(mainActivity!=null){
            mainActivity.setTabSelection(true, false, false, false);
        }
    }

    public static void showCarsFragment(FragmentActivity activity)
    {
        if(isAllowed()==false){
            return;
        }

        state = 0;
        CarsFragment carsFragment = new CarsFragment();

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivity_container,
                carsFragment,
                CarsFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();

        //bottom navigation
        MainActivity mainActivity = MainActivity.instance;
        if(mainActivity!=null){
            mainActivity.setTabSelection(false, true, false, false);
        }
    }

    public static void showHistoryFragment(FragmentActivity activity)
    {
        if(isAllowed()==false){
            return;
        }

        state = 0;
        HistoryFragment historyFragment = new HistoryFragment();

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivity_container,
                historyFragment,
                HistoryFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();

        //bottom navigation
        MainActivity mainActivity = MainActivity.instance;
        if(mainActivity!=null){
            mainActivity.setTabSelection(false, false, true, false);
        }
    }

    public static void showMoreFragment(FragmentActivity activity)
    {
        // Unlike the other tab methods, this one has no isAllowed() guard.
        state = 0;
        MoreFragment moreFragment = new MoreFragment();

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivity_container,
                moreFragment,
                MoreFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();

        //bottom navigation
        MainActivity mainActivity = MainActivity.instance;
        if(mainActivity!=null){
            mainActivity.setTabSelection(false, false, false, true);
        }
    }

    public static boolean pressBack(FragmentActivity activity)
    {
        Log.d(MainActivity.logTag, "Navigator pressBack()");
        // Stays true, so a back press that matches no visible screen is left to the caller.
        boolean res = true;

        FragmentManager fm = activity.getSupportFragmentManager();
        if(fm == null){
            Log.d(MainActivity.logTag, "Navigator fm == null");
        }

        Fragment fragment;

        fragment = fm.findFragmentByTag(AboutFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showMoreFragment(activity);
            return false;
        }

        fragment = fm.findFragmentByTag(AppPasscodeSetFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showSettingsFragment(activity);
            return false;
        }

        fragment = fm.findFragmentByTag(AuxFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            // reverseSwipe holds the value last passed to showAuxFragment: true returns to More,
            // false returns home.
            if(AuxFragment.reverseSwipe) {
                Navigator.showMoreFragment(activity);
            }
            else {
                Navigator.showHomeFragment(activity, false, false);
            }
            return false;
        }

        fragment = fm.findFragmentByTag(CarsFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showHomeFragment(activity, false, false);
            return false;
        }

        Log.d(MainActivity.logTag, "Navigator onBackPressed() 4");
        fragment = fm.findFragmentByTag(DeviceConfFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showEditCarFragment(activity, false);
            return false;
        }

        Log.d(MainActivity.logTag, "Navigator onBackPressed() EditCarFragment.class.getSimpleName():"+EditCarFragment.class.getSimpleName());
        Log.d(MainActivity.logTag, "Navigator onBackPressed() EditCarFragment.class.getName():"+EditCarFragment.class.getName());
        Log.d(MainActivity.logTag, "Navigator onBackPressed() ServiceFragment.class.getSimpleName():"+ServiceFragment.class.getSimpleName());

        fragment = fm.findFragmentByTag(EditCarFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Log.d(MainActivity.logTag, "Navigator onBackPressed() fragment.getClass().getSimpleName():"+fragment.getClass().getSimpleName());
            Log.d(MainActivity.logTag, "Navigator onBackPressed() fragment.getClass().getName():"+fragment.getClass().getName());

            Log.d(MainActivity.logTag, "Navigator onBackPressed() EditCarFragment try call backPressed()");
            // EditCarFragment decides its own back behaviour; Navigator only hands the press over
            // and reports it as handled.
            EditCarFragment f = (EditCarFragment) fragment;
            f.backPressed();

            return false;
        }

        Log.d(MainActivity.logTag, "Navigator onBackPressed() 5");
        fragment = fm.findFragmentByTag(EnterCodeFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            // Actions 1, 2 and 4 are handled here. Going home for 4 also removes the code screen
            // through removeEnterCode. Any other action, for example 3, returns true and the press
            // goes to the caller.
            if(EnterCodeFragment.action == 1) { // -> showEditCarFragment
                Navigator.showEditCarFragment(activity, false);
            }
            else if(EnterCodeFragment.action == 2) { // -> showHomeFragment
                Navigator.showHomeFragment(activity, false, false);
            }
            else if(EnterCodeFragment.action == 4) { // -> showHomeFragment
                Navigator.showHomeFragment(activity, false, false);
            }
            else {
                return true;
            }
            return false;
        }

        fragment = fm.findFragmentByTag(HelpFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showMoreFragment(activity);
            return false;
        }

        fragment = fm.findFragmentByTag(HijackFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showHomeFragment(activity, false, false);
            return false;
        }

        fragment = fm.findFragmentByTag(HistoryFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showHomeFragment(activity, false, false);
            return false;
        }

        // Home has no previous screen here, so the press is left to the caller.
        fragment = fm.findFragmentByTag(HomeFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            return true;
        }

        fragment = fm.findFragmentByTag(LanguageFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showSettingsFragment(activity);
            return false;
        }

        fragment = fm.findFragmentByTag(MapsFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showHomeFragment(activity, false, false);
            return false;
        }

        fragment = fm.findFragmentByTag(MapsFragment2.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            // These branches use MainActivity.instance rather than the activity argument. For
            // action 2 the details screen gets fromHistory true, so the next back from it goes to
            // history; action 1 passes false, so it goes home.
            if(MapsFragment2.backAction == 1){ // -> history
                HistoryListItem historyListItem = HistoryFragment.createListItem(MainActivity.instance, 0);
                Navigator.showDetailsFragment(MainActivity.instance, historyListItem, false);
            }
            else if(MapsFragment2.backAction == 2){ // -> details history for logs button
                HistoryListItem historyListItem = HistoryFragment.createListItem(MainActivity.instance, HistoryFragment.selectedPosition);
                Navigator.showDetailsFragment(MainActivity.instance, historyListItem, true);
            }
            else if(MapsFragment2.backAction == 3){ // -> radar
                Navigator.showRadarFragment(MainActivity.instance, false);
            }

            return false;
        }

        fragment = fm.findFragmentByTag(MoreFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showHomeFragment(activity, false, false);
            return false;
        }

        fragment = fm.findFragmentByTag(ParkingmeterFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showMoreFragment(activity);
            return false;
        }

        fragment = fm.findFragmentByTag(ParkingmeterSetFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showParkingmeterFragment(activity, false);
            return false;
        }

        fragment = fm.findFragmentByTag(ServiceFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showMoreFragment(activity);
            return false;
        }

        fragment = fm.findFragmentByTag(SettingsFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            Navigator.showMoreFragment(activity);
            return false;
        }

        fragment = fm.findFragmentByTag(RadarFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            try {
                // The cached radar fragment is removed in its own commit, then the cache is
                // cleared so the next showRadarFragment builds a new instance; System.gc() only
                // requests a collection.
                MainActivity.instance.getSupportFragmentManager()
                        .beginTransaction()
                        .remove(radarFragment)
                        .commit();
                radarFragment = null;
                System.gc();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            Navigator.showParkingmeterFragment(activity, false);
            return false;
        }

        fragment = fm.findFragmentByTag(RadarFragmentSet.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            // Passes false, so returning from the settings screen does not reapply the car
            // position.
            Navigator.showRadarFragment(activity, false);
            return false;
        }

        fragment = fm.findFragmentByTag(DetailsFragment.class.getSimpleName());
        if(fragment != null && fragment.isVisible()){
            if(DetailsFragment.fromHistory) {
                Navigator.showHistoryFragment(activity);
            }
            else{
                Navigator.showHomeFragment(activity, false, false);
            }
            return false;
        }

        // Reached only when no tagged screen is visible.
        Log.d(MainActivity.logTag, "Navigator onBackPressed() END");
        return res;
    }

}
