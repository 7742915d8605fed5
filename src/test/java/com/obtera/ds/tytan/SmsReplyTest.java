/*
 * Delivers car-unit replies as real SMS_RECEIVED broadcasts built from GSM PDUs and checks what
 * MainActivity, History, Home, the radar, the map, the popups, the notifications and the siren
 * make of them. It also tests Parser's frame reading and checksums directly. Every test starts
 * from TestApp.reset with the radar and map coordinates zeroed and a car named Audi saved. receive
 * wraps each text part in a PDU, sends one ordered broadcast and idles, so each assertion sees the
 * receiver's work done, and pdu encodes the sender and the 7-bit text by hand.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

/** Replies of the car unit: SMS_RECEIVED broadcasts through SMSReceiver into MainActivity, History and Home. */
@RunWith(RobolectricTestRunner.class)
public class SmsReplyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        TestApp.reset();
        // The radar and map coordinates are static; they are zeroed so that only a reply in this
        // test can set them.
        RadarFragment.carLatitude = 0;
        RadarFragment.carLongitude = 0;
        MapsFragment.latitude = 0;
        MapsFragment.longitude = 0;
        TestApp.saveCar("Audi");
    }

    @Test
    public void statusReplyEndsInHistoryAndOnHome() throws Exception {
        MainActivity a = TestApp.start();
        receive(TestApp.PHONE, "1234 ##05000101F8");

        // The expected title comes from History's own description of event 1000, so a wording
        // change does not break the test.
        String title = History.instance.getEventDescription(1000);
        assertEquals(3, HomeFragment.homeMode);
        assertEquals(title, ((TextView) a.findViewById(R.id.titleView)).getText().toString());
        assertEquals("Audi", ((TextView) a.findViewById(R.id.subtitleView)).getText().toString());

        // Opening the history tab is given an idle, 100 ms of real time and another idle before
        // the list is read.
        a.findViewById(R.id.tab_history).performClick();
        TestApp.idle();
        Thread.sleep(100);
        TestApp.idle();
        HistoryListItem row = (HistoryListItem) ((ListView) a.findViewById(R.id.listView)).getAdapter().getItem(0);
        assertEquals(1000, row.eventId);
        assertEquals("Armed", row.text);
        assertEquals("Audi", row.carName);
    }

    @Test
    public void positionReplyGivesRadarAndMapTheCar() {
        TestApp.start();
        // A position reply from the stored number is accepted even without a PIN in front.
        receive(TestApp.PHONE, "##0C0308031CF68A01409D4427");

        assertEquals(1003, History.items.get(0).eventId);
        assertEquals(52.22977, RadarFragment.carLatitude, 1e-5);
        assertEquals(21.01178, RadarFragment.carLongitude, 1e-5);
        assertEquals(52.22977, MapsFragment.latitude, 1e-5);
        assertEquals(21.01178, MapsFragment.longitude, 1e-5);
        // The reply also raises a PopupDialog in mode 1, the mode whose negative button opens the
        // map in MoreSettingsTest.
        PopupDialog popup = (PopupDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, popup.mode);
        assertTrue(popup.isShowing());
    }

    @Test
    public void alarmReplyStartsTheSirenAndSwipingStopsIt() throws Exception {
        TestApp.start();
        receive(TestApp.PHONE, "##040100FA");

        assertEquals(1001, History.items.get(0).eventId);
        assertTrue(Common.getSmsSirene(app));
        // Notification 10220 is the one the alarm reply posts; sending its deleteIntent does what
        // a swipe would, and it clears the siren flag.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10220);
        assertNotNull(n);
        n.deleteIntent.send();
        TestApp.idle();
        assertFalse(Common.getSmsSirene(app));
    }

    @Test
    public void replyWhileInBackgroundIsStoredAndShownAtTheNextStart() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.idle();
        // The activity is stopped before the reply arrives.
        c.pause().stop();
        receive(TestApp.PHONE, "##05000100F9");

        // In the background the reply does not reach History yet; MainActivity.instance is null
        // and the receiver starts MainActivity instead.
        assertEquals(0, History.items.size());
        assertEquals(null, MainActivity.instance);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // The activity built from that intent processes the stored reply: event 1000 appears and
        // the stored-body flag is cleared.
        Robolectric.buildActivity(MainActivity.class, started).setup();
        TestApp.idle();
        assertEquals(1000, History.items.get(0).eventId);
        assertEquals("Disarmed", HistoryFragment.createListItem(app, 0).text);
        assertFalse(Common.getSmsBody(app));
    }

    @Test
    public void replyInTwoPartsIsJoined() {
        TestApp.start();
        // The text is split over two PDUs in one broadcast, and History keeps the joined text as
        // the event's code.
        receive(TestApp.PHONE, "1234 ##0500", "0101F8");
        assertEquals(1000, History.items.get(0).eventId);
        assertEquals("1234 ##05000101F8", History.items.get(0).code);
    }

    @Test
    public void parserReadsFramesAndLeavesOtherTextAsIs() {
        // A position frame is shown as latitude and longitude with six decimals, and status 3 is
        // recorded in lastStatus.
        assertEquals("51.507400, -0.127800", Parser.parseHexForDisplay(app, "##0C03080311F0C8FFFE0CC84B"));
        assertEquals(3, Parser.lastStatus);
        // A frame with status 7 is shown as its data bytes in hex, separated by spaces.
        assertEquals("0A 0B", Parser.parseHexForDisplay(app, "##0607020A0BDB"));
        assertEquals(7, Parser.lastStatus);
        // This is the status reply used above with F7 in place of F8; by the pattern in
        // checksumOfTheFixedCommands, 05+00+01+01 = 07 and FF − 07 = F8, and with F7 the frame is
        // returned unchanged with lastStatus 10, as for plain text.
        assertEquals("##05000101F7", Parser.parseHexForDisplay(app, "##05000101F7"));
        assertEquals(10, Parser.lastStatus);
        assertEquals("Battery low", Parser.parseHexForDisplay(app, "Battery low"));
        assertEquals(10, Parser.lastStatus);
        // latitude reads 0 here although the first call parsed a position, so the later
        // non-position input resets it.
        assertEquals(0, Parser.latitude, 0);
    }

    @Test
    public void messageFromAnotherNumberIsLeftAlone() {
        TestApp.start();
        // A message from a number other than the stored car's is ignored: no history, and Home
        // stays in mode 1.
        receive("+48111222333", "1234 ##05000101F8");
        assertEquals(0, History.items.size());
        assertEquals(1, HomeFragment.homeMode);
    }

    @Test
    public void parkingAlarmPostsTheEventNotification() throws Exception {
        // An alarm 120 s ahead is scheduled and its PendingIntent sent at once; the end-of-parking
        // text must then appear on notification 10220.
        ParkingmeterFragment.scheduleAlarm(app, 120);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        TestApp.idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10220);
        assertEquals(app.getString(R.string.ds_parking_over_notify_toast), n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void checksumOfTheFixedCommands() {
        // Each expected value equals FF minus the byte sum of the payload: 04+01+00 = 05 gives FA,
        // and 06+10+02+01+2C = 45 gives BA.
        assertEquals("FA", Parser.checksum("040100"));
        assertEquals("F9", Parser.checksum("040200"));
        assertEquals("E9", Parser.checksum("041200"));
        assertEquals("BA", Parser.checksum("061002012C"));
        assertEquals("D6", Parser.checksum("05220101"));
    }

    // An SMS_RECEIVED broadcast as the system sends it, ordered. Robolectric registers manifest receivers
    // without their permission (BROADCAST_SMS here), so it is sent without one.
    private void receive(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        // One PDU is built per part, and a multi-part message goes out as several PDUs in the same
        // broadcast.
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(from, parts[i]);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus);
        // format 3gpp tells the platform to parse the PDUs as GSM.
        intent.putExtra("format", "3gpp");
        app.sendOrderedBroadcast(intent, null);
        TestApp.idle();
    }

    // GSM SMS-DELIVER PDU: no SMSC, international sender, 7-bit text.
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The leading + is dropped, and the international type byte below stands for it.
        String digits = from.substring(1);
        o.write(0);
        o.write(0x04);
        // The address length counts digits, not bytes.
        o.write(digits.length());
        o.write(0x91);
        // Digits are packed two to a byte with each pair swapped, and an odd count is padded with
        // F: +123 becomes 123F and then the bytes 0x21 and 0xF3.
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length(); i += 2)
            o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        // These are the protocol identifier and the data coding scheme, both 0; coding scheme 0
        // selects the 7-bit default alphabet.
        o.write(0);
        o.write(0);
        // This is the seven-byte service-centre timestamp.
        o.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0, 0, 0}, 0, 7);
        // For 7-bit text the user data length counts characters, not bytes.
        o.write(body.length());
        // Each character's code is appended as 7 bits above those already in acc, and every full
        // byte is written low end first; for "AB", 0x41 waits, then 0x42 << 7 makes acc 0x2141
        // with 14 bits, so 0x41 is written and 0x21 remains with 6 bits.
        int acc = 0, bits = 0;
        for (char ch : body.toCharArray()) {
            acc |= ch << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) o.write(acc & 0xFF);
        }
        // The leftover bits, fewer than 8, fill one last byte, 0x21 in the AB example.
        if (bits > 0) o.write(acc);
        return o.toByteArray();
    }
}
