/*
 * Drives MainActivity under Robolectric through the More tab and the screens it opens. It checks
 * where each entry leads, what the Settings checkboxes store in the shared preferences, how a
 * language change recreates the activity, which help and about pages load, how PopupDialog modes
 * behave, and when the alarm and beep players start and stop. Every test starts from setUp, which
 * clears the static players, adds a proximity sensor, saves a car named Golf and starts the
 * activity through TestApp. The click, more and yes helpers all end in idle, so each assertion
 * reads state after the main looper has run the posted work, and players started on a worker
 * thread are polled with await.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.obtera.ds.jokercontrol.JokerControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** J15, J16, J18, J19, J21-J23: More and its entries, Settings, Language, Help, About, pop-ups and alarm sounds. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {
    Application app;
    MainActivity a;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The locale is pinned to US English so that the English texts asserted below do not
        // depend on the host machine's locale.
        Locale.setDefault(Locale.US);
        // The players are static, so they are cleared here; a player left by an earlier test would
        // otherwise satisfy await at once or fail the null checks.
        Common.alarmPlayer = null;
        Common.soundPlayer = null;
        // Robolectric's MediaPlayer shadow needs media info for each data source it is given; this
        // provider hands a default one to every source so the app's players can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // A proximity sensor must exist for the settings test to find a.proximityListener
        // registered after the hidden accelerometer box is ticked.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        TestApp.saveCar("Golf");
        app.getSharedPreferences("com.obtera.ds.tytan", 0).edit().putBoolean("key_first_run_flag", true).commit();
        a = TestApp.start();
    }

    static void idle() {
        // Runs the main-looper tasks due within 100 ms, then lets 50 ms of real time pass so
        // background threads can post their results, then runs the looper again to deliver them.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    Fragment shown() {
        // Returns the fragment that currently fills the main container, the screen the user would
        // see.
        return a.getSupportFragmentManager().findFragmentById(R.id.mainActivity_container);
    }

    void more(int entry) {
        // Each entry is reached through the More tab first, so callers need not know which screen
        // is showing.
        click(R.id.tab_more);
        click(entry);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("com.obtera.ds.tytan", 0);
    }

    void yes() {
        // Presses the positive button of the newest AlertDialog, which is the confirmation raised
        // by the reset and clear-history buttons in the SMS counter test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for a player that a worker thread starts. */
    static MediaPlayer await(java.util.function.Supplier<MediaPlayer> player) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 s in all, and then returns whatever the supplier
        // gives, which is null if no player appeared; the last alarm sound check relies on that
        // null.
        for (int i = 0; i < 100 && player.get() == null; i++) Thread.sleep(20);
        return player.get();
    }

    @Test
    public void moreShowsTheAuxHeaderAndEachEntryReachesItsScreen() {
        click(R.id.tab_more);
        // The header is compared with AuxFragment.formatDuration(300) rather than with a literal,
        // so only the heater wording and the 300 are pinned, not the duration format.
        assertEquals("Heater " + AuxFragment.formatDuration(300),
                ((TextView) a.findViewById(R.id.moreFragment_titleView)).getText().toString());
        click(R.id.more_aux);
        assertTrue(shown() instanceof AuxFragment);
        // Back from the aux screen must return to More, not to Home.
        a.onBackPressed();
        idle();
        assertTrue(shown() instanceof MoreFragment);

        // entries and screens are parallel arrays: the entry at index i must open a fragment of
        // exactly the class at index i.
        int[] entries = {R.id.more_service, R.id.more_parking, R.id.more_settings, R.id.more_device_conf,
                R.id.more_help, R.id.more_about};
        Class<?>[] screens = {ServiceFragment.class, ParkingmeterFragment.class, SettingsFragment.class,
                DeviceConfFragment.class, HelpFragment.class, AboutFragment.class};
        for (int i = 0; i < entries.length; i++) {
            more(entries[i]);
            assertEquals(screens[i], shown().getClass());
        }

        // The Joker entry starts another activity for a result instead of swapping a fragment, so
        // the test checks the started intent instead of the container.
        more(R.id.moreFragment_jokerControl);
        Intent joker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(JokerControlActivity.class.getName(), joker.getComponent().getClassName());
    }

    @Test
    public void settingsCheckboxesAreSavedAndApplied() throws Exception {
        // The siren is started first so that switching it off in Settings can be seen releasing
        // this very player.
        Common.setSmsSirene(a, true);
        Common.playAlarm(a, 0);
        MediaPlayer siren = await(() -> Common.alarmPlayer);
        // A non-empty code makes the app-lock box start ticked, so the first click on it below
        // turns the lock off.
        Common.useCode = "1234";
        more(R.id.more_settings);

        // The stored value is expected to be the negation of the current static, so the check
        // holds whichever default the box starts with; the default argument matters only if
        // nothing was written.
        boolean vibrations = Common.useVibrations;
        click(R.id.check_accelerometer);
        assertEquals(!vibrations, prefs().getBoolean("key_use_vibrations", vibrations));
        boolean sound = Common.manAuthNotificationsSound;
        click(R.id.check_phone1);
        assertEquals(!sound, prefs().getBoolean("key_use_manauth_notifications_sound", sound));

        click(R.id.check_2); // siren off
        assertFalse(prefs().getBoolean("key_use_sirene", true));
        assertNull(Common.alarmPlayer);
        // END is the state a released MediaPlayer reaches, so the siren was released, not merely
        // paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(siren).getState());
        assertFalse(Common.getSmsSirene(a));

        click(R.id.auth_check_2); // notch
        assertTrue(prefs().getBoolean("key_isNotchFix", false));
        // Ticking the notch fix shows the notch layout at once, without a restart.
        assertEquals(View.VISIBLE, a.findViewById(R.id.notch_layout).getVisibility());

        click(R.id.check_1); // accelerometer, hidden
        assertTrue(prefs().getBoolean("key_use_accel", false));
        // The hidden accelerometer box is checked by its effect: a.proximityListener must be
        // registered with the sensor manager, which works only because setUp added the sensor.
        assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(a.proximityListener));

        click(R.id.auth_check); // app lock off
        // Turning the lock off stores an empty string rather than removing the key, so the null
        // default is never returned.
        assertEquals("", prefs().getString("key_use_code", null));
        // Ticking the box again does not bring back the old code; it opens the passcode screen so
        // a new one can be set.
        click(R.id.auth_check); // and on again: the passcode screen
        assertTrue(shown() instanceof AppPasscodeSetFragment);
    }

    @Test
    public void smsCounterResetAndHistoryCleared() {
        // The counter is set before Settings opens, so its text view shows 7 when the screen is
        // built.
        Common.smsCounter = 7;
        // One event is added so that clearing the history has something to remove.
        History.instance.addEvent(a, 5, -1, "Golf");
        more(R.id.more_settings);
        assertEquals("7", ((TextView) a.findViewById(R.id.count_text)).getText().toString());
        click(R.id.reset_button);
        yes();
        assertEquals(0, prefs().getInt("key_sms_counter", -1));
        assertEquals("0", ((TextView) a.findViewById(R.id.count_text)).getText().toString());

        // Home is put in mode 3 beforehand, so the final assertion shows that clearing the history
        // sets mode 1.
        HomeFragment.homeMode = 3;
        click(R.id.letis_clear_history_button);
        yes();
        assertEquals(0, History.items.size());
        assertEquals(1, HomeFragment.homeMode);
    }

    @Test
    public void languageRecreatesTheScreenInTheChosenOne() {
        more(R.id.more_settings);
        click(R.id.settings_language_button);
        ViewGroup buttons = a.findViewById(R.id.linearLayoutButtons);
        // The language screen lists eight buttons.
        assertEquals(8, buttons.getChildCount());
        // back from the background, the same eight
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(a);
        idle();
        assertEquals(8, buttons.getChildCount());
        // Child 1 is Polish; the switch back below shows that child 0 is English.
        assertEquals(a.getString(R.string.polish), ((TextView) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();
        idle();
        // Choosing a language recreates the activity, and MainActivity.instance then points at the
        // new one while a still holds the old one.
        MainActivity recreated = MainActivity.instance;
        assertTrue(recreated != a);
        assertEquals("pl", recreated.getResources().getConfiguration().locale.getLanguage());
        // The choice is stored under appLocaleKey, so it outlives the recreation.
        assertEquals("pl", prefs().getString("appLocaleKey", ""));
        assertTrue(recreated.getSupportFragmentManager().findFragmentById(R.id.mainActivity_container) instanceof HomeFragment);

        // the screens' texts are Polish, and English again after switching back
        a = recreated;
        // From here a refers to the recreated activity, so more and click act on the Polish
        // screen.
        assertEquals("Pojazdy", ((TextView) a.findViewById(R.id.tab_cars)).getText().toString());
        more(R.id.more_settings);
        assertEquals("Język", ((TextView) a.findViewById(R.id.settings_language_button)).getText().toString());
        click(R.id.settings_language_button);
        ((ViewGroup) a.findViewById(R.id.linearLayoutButtons)).getChildAt(0).performClick();
        idle();
        // The switch back recreates the activity again, so the English text is read from
        // MainActivity.instance, not from a.
        assertEquals("Cars", ((TextView) MainActivity.instance.findViewById(R.id.tab_cars)).getText().toString());
    }

    @Test
    public void helpAndAboutComeFromTheLanguagesAssetsOrEnglish() {
        // The locale is set directly, skipping the language screen.
        Common.setLocale(a, "pl");
        more(R.id.more_help);
        // Help loads a per-language asset folder as a file URL.
        assertEquals("file:///android_asset/help-pl/help.html",
                shadowOf((WebView) a.findViewById(R.id.WebView_Help)).getLastLoadedUrl());
        more(R.id.more_about);
        // About hands its page to loadData Base64-encoded, so the data is decoded before the text
        // is searched; flag 0 is Base64.DEFAULT.
        String page = new String(Base64.decode(shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadData().data, 0));
        assertTrue(page, page.contains("Wersja 1.0"));

        // German expects the English help folder and the English about text, the fallback the test
        // name describes.
        Common.setLocale(a, "de");
        more(R.id.more_help);
        assertEquals("file:///android_asset/help-en/help.html",
                shadowOf((WebView) a.findViewById(R.id.WebView_Help)).getLastLoadedUrl());
        more(R.id.more_about);
        page = new String(Base64.decode(shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadData().data, 0));
        assertTrue(page, page.contains("Version 1.0"));
        // OK on About returns to More.
        click(R.id.okButton);
        assertTrue(shown() instanceof MoreFragment);
    }

    PopupDialog popup(int mode) {
        // Builds and shows a PopupDialog in the given mode with a car name as its title and a
        // coordinate pair as its message, then advances the looper.
        PopupDialog p = new PopupDialog(a);
        p.setMode(mode);
        p.setTitleText("Golf");
        p.setMessageText("52.100000, 21.050000");
        p.show();
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS); // past the 800 ms guard
        return p;
    }

    @Test
    public void popupsShowAndTheSirenStopsWithThem() throws Exception {
        // Mode 1 has a negative button; pressing it closes the dialog and opens the map.
        PopupDialog info = popup(1);
        assertEquals(View.VISIBLE, info.negativeButton.getVisibility());
        info.negativeButton.performClick();
        idle();
        assertFalse(info.isShowing());
        assertTrue(shown() instanceof MapsFragment);

        // The siren is started before the SOS popup so its positive button can be seen to stop it.
        Common.setSmsSirene(a, true);
        Common.playAlarm(a, 0);
        MediaPlayer siren = await(() -> Common.alarmPlayer);
        assertTrue(siren.isPlaying());
        assertTrue(siren.isLooping());
        PopupDialog sos = popup(2);
        assertEquals(a.getString(R.string.popup_title_sos_received), sos.titleView.getText().toString());
        // Mode 2 colours its title red.
        assertEquals(Color.RED, sos.titleView.getCurrentTextColor());
        sos.positiveButton.performClick();
        assertFalse(sos.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(siren).getState());
        assertFalse(Common.getSmsSirene(a));

        // Mode 3 is a progress popup with its bar shown and its positive button gone; the back key
        // does not close it, so it is dismissed by hand.
        PopupDialog progress = popup(3);
        assertEquals(View.VISIBLE, progress.progressBar.getVisibility());
        assertEquals(View.GONE, progress.positiveButton.getVisibility());
        progress.onBackPressed();
        assertTrue(progress.isShowing());
        progress.dismiss();

        PopupDialog call = popup(5);
        // Starting the count at 30 lets the failed-call text appear within the polling window; the
        // loop then polls up to 30 rounds of 100 ms of real time plus looper work until the
        // message changes.
        call.elapsedSeconds = 30;
        for (int i = 0; i < 30 && !a.getString(R.string.text_call_failed).equals(call.messageView.getText().toString()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(a.getString(R.string.text_call_failed), call.messageView.getText().toString());
    }

    @Test
    public void alarmSoundsPlayStopOnSwipeAndKeepSilentWithTheRinger() throws Exception {
        Common.setSmsSirene(a, true);
        Common.playAlarm(a, 0);
        MediaPlayer siren = await(() -> Common.alarmPlayer);
        assertTrue(siren.isPlaying());
        // A notification swipe arrives as a broadcast whose action extra is notificationSwipe;
        // calling onReceive directly handles it synchronously, so the checks right after need no
        // idle.
        Intent swipe = new Intent(app, NotificationBroadcastReceiver.class)
                .putExtra("com.obtera.ds.tytan.action", "notificationSwipe");
        new NotificationBroadcastReceiver().onReceive(app, swipe);
        assertNull(Common.alarmPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(siren).getState());
        assertFalse(Common.getSmsSirene(a));

        // A beep starts synchronously, so soundPlayer is playing right away without await.
        Common.playBeep(a);
        assertTrue(Common.soundPlayer.isPlaying());
        Common.stopSound();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Common.playBeep(a);
        assertNull(Common.soundPlayer);
        Common.playAlarm(a, 0);
        assertNull(await(() -> Common.alarmPlayer));
    }
}
