package com.obtera.ds.tytan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Locale;
import java.util.Vector;

/**
 * Frames sent to and received from the unit, in hex after "##", as in SMS.java:
 *   LL CC NN D1..Dn CS   LL = n + 4 (all bytes with the checksum), NN = n,
 *                        CS = 0xFF less the byte sum of LL..Dn (see checksum).
 * A reply SMS may carry text before "##". Its CC is the History event less 1000 (lastStatus):
 *   00 status     D1 = 1 armed, 0 disarmed
 *   03, 05        position: D1..D4 latitude, D5..D8 longitude, signed big-endian, millionths of a degree
 *   other types   data shown as hex
 * A body without a valid frame (no "##", bad hex, length or checksum, type above 12) is plain
 * text: lastStatus 10, event 1010.
 * Configuration (command 80): one frame with slot 0, the phone count and the PIN, then one per
 * phone with its slot (1..), signal mask and number; PIN and number as ASCII bytes.
 */
public class Parser {

    public static float latitude;
    public static float longitude;
    public static int lastStatus;

    public static String toHexByte(int value) {
        return String.format("%02X", value & 0xFF);
    }

    /**
     * Odd trailing digits are skipped. Example: payload "05000101" sums to 7, so the checksum is
     * 0xFF - 7 = "F8".
     */
    public static String checksum(String hexPayload) {
        int sum = 0;
        for (int i = 0; i + 1 < hexPayload.length(); i += 2)
            sum += Integer.parseInt(hexPayload.substring(i, i + 2), 16);
        return toHexByte(0xFF - (sum & 0xFF));
    }

    // Command cmd with data given as hex, in full with its length bytes and checksum.
    static String frame(int cmd, String dataHex) {
        // n counts whole bytes, so dataHex needs an even number of digits. Example: frame(0x00,
        // "01") gives "05000101F8".
        int n = dataHex.length() / 2;
        String payload = toHexByte(n + 4) + toHexByte(cmd) + toHexByte(n) + dataHex;
        return payload + checksum(payload);
    }

    static String asciiHex(String text) {
        String s = "";
        for (int i = 0; i < text.length(); i++)
            s += toHexByte(text.charAt(i));
        return s;
    }

    public static String[] prepareConfigurationCode(Vector phones, String pin) {
        // Slot 0 carries the count and PIN, and the phones follow in slots 1 to size.
        String[] codes = new String[phones.size() + 1];
        codes[0] = frame(0x80, "00" + toHexByte(phones.size()) + asciiHex(pin));
        for (int i = 0; i < phones.size(); i++) {
            PhoneOnDevice phone = (PhoneOnDevice) phones.get(i);
            codes[i + 1] = frame(0x80, toHexByte(i + 1) + toHexByte(phone.signal) + asciiHex(phone.phoneNumber.trim()));
        }
        return codes;
    }

    // The frame's bytes when code holds a valid reply frame, otherwise null.
    static int[] parseFrame(String code) {
        int start = code.indexOf("##");
        if (start < 0) return null;
        int end = start + 2;
        while (end < code.length() && Character.digit(code.charAt(end), 16) >= 0) end++;
        String hex = code.substring(start + 2, end);
        // Four bytes (LL CC NN CS) at least, and whole bytes only.
        if (hex.length() < 8 || hex.length() % 2 != 0) return null;
        int[] b = new int[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // LL must equal the byte count and NN the data length, or the body is plain text.
        if (b[0] != b.length || b[2] != b.length - 4 || b[1] > 12) return null;
        // Compared without case, so lower-case hex in the SMS is accepted.
        if (!checksum(hex.substring(0, hex.length() - 2)).equalsIgnoreCase(hex.substring(hex.length() - 2))) return null;
        return b;
    }

    static double coordinate(int[] b, int at) {
        // Big-endian, and the top byte shifted into bit 31 gives the sign. Example: 02 FA F0 80 is
        // 50000000, so 50.0 degrees.
        return ((b[at] << 24) | (b[at + 1] << 16) | (b[at + 2] << 8) | b[at + 3]) / 1000000.0;
    }

    /**
     * Text of a stored reply. Sets lastStatus to its type and latitude/longitude to its
     * position (0 when it has none).
     */
    public static String parseHexForDisplay(Context context, String code) {
        // Reset first, so a body without a position never leaves the previous one behind.
        latitude = 0;
        longitude = 0;
        lastStatus = 10;
        if (code == null) return "";
        int[] b = parseFrame(code);
        // Without a frame the body itself is the text.
        if (b == null) return code;
        lastStatus = b[1];
        int n = b[2];
        // A status frame needs at least one data byte.
        if (lastStatus == 0 && n >= 1)
            return context.getString(b[3] == 1 ? R.string.parser_status_armed : R.string.parser_status_disarmed);
        // A position needs all eight coordinate bytes; shorter frames fall through to hex.
        if ((lastStatus == 3 || lastStatus == 5) && n >= 8) {
            double lat = coordinate(b, 3), lon = coordinate(b, 7);
            latitude = (float) lat;
            longitude = (float) lon;
            return String.format(Locale.US, "%.6f, %.6f", lat, lon);
        }
        String data = "";
        // Data bytes as spaced hex, for example "01 A0"; empty when n is 0.
        for (int i = 3; i < 3 + n; i++)
            data += (data.length() > 0 ? " " : "") + toHexByte(b[i]);
        return data;
    }

    /**
     * Posts the event notification (id 10220, which BleManager.hasPendingEventNotification looks
     * for). Swiping it away stops the siren through NotificationBroadcastReceiver.
     */
    public static void showNotification(Context context, String title, String text, boolean sound, boolean vibrate) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // One channel per sound and vibrate combination, since a channel's sound and vibration
            // are fixed once it exists.
            String channelId = "TytanEvents" + (sound ? "S" : "") + (vibrate ? "V" : "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name_pro), NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(vibrate);
                // Without this the channel plays the default sound.
                if (!sound) channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }

            Intent notifyIntent = new Intent(context, MainActivity.class);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is required from Android 12 on.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

            Intent swipeIntent = new Intent(context, NotificationBroadcastReceiver.class);
            swipeIntent.setAction("notificationSwipe");
            swipeIntent.putExtra("com.obtera.ds.tytan.action", "notificationSwipe");
            // FLAG_UPDATE_CURRENT replaces the extras of a pending intent already made for this
            // receiver.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, swipeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(deleteIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0));

            // Fixed id, so each new event replaces the previous notification.
            manager.notify(10220, builder.build());
        } catch (Exception e) {
            // On failure nothing is shown; the error is only logged.
            e.printStackTrace();
            Log.debug(MainActivity.logTag, "Parser showNotification() Exception: " + e);
        }
    }
}
