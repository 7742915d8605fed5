/*
 * Builds text-message commands for the active car's device and sends them through the platform
 * SmsManager. Each command method reads a display name from string resources and puts the active
 * car's PIN and a space before a "##" command. It passes both to sendSms, which sends to the car's
 * phone number, shows a toast, optionally shows a wait indicator and counts sent messages in saved
 * settings. Exceptions raised while building or sending are caught in the command methods and
 * reported with a short toast. The command methods read MainActivity.instance, cars and
 * activeCarIndex, so those must be set up before any call.
 */
package com.obtera.ds.tytan;

import android.telephony.SmsManager;
import android.view.Gravity;
import android.widget.Toast;

public class SMS {

    /**
     * The active car is cars.get(activeCarIndex), so an index outside the list throws and ends in
     * showSmsError instead of sending. The fixed-text methods below follow the same pattern and
     * differ only in the literal, the resource name and the wait flag.
     */
    public static void sendCommand041100() {
        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_11_00);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##041100EA";
            sendSms(command, commandName, true);

        } catch (Exception e) {
            // The exception itself is neither printed nor logged here; the user only sees the
            // generic toast.
            showSmsError();
        }
    }

    public static void sendAuxOnCommand() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_06_10);

            int duration = MainActivity.cars.get(MainActivity.activeCarIndex).auxTime;

            // auxTime is split into two bytes, high first, keeping only its low 16 bits. For 300
            // the high byte is 300 >> 8 = 1 and the low byte is 300 & 0xFF = 44, and each is
            // turned into hex text by Parser.toHexByte.
            int durationHigh = ((duration) >> 8) & 0xFF;

            int durationLow = (duration & 0xFF);

            String strDuration = Parser.toHexByte(durationHigh);

            strDuration += Parser.toHexByte(durationLow);

            String strCommandAUXON = "061002" + strDuration;

            // A copy of the payload is kept before the "##" prefix is added, so the checksum
            // computed below covers only the payload.
            String strTemp = strCommandAUXON;

            strCommandAUXON = "##" + strCommandAUXON;

            strTemp = Parser.checksum(strTemp);

            // The final text is "##", then the payload, then its checksum, preceded by the car's
            // PIN and a space like every other command.
            strCommandAUXON += strTemp;
            Log.debug(MainActivity.logTag, "strCommandAUXON:" + strCommandAUXON);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + strCommandAUXON;
            sendSms(command, commandName, true);

        } catch (Exception e) {
            e.printStackTrace();
            showSmsError();
        }
    }

    public static void sendCommand040C00() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_0C_00);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##040C00EF";
            sendSms(command, commandName, true);

        } catch (Exception e) {
            showSmsError();
        }
    }

    public static void sendCommand040D00() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_0D_00);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##040D00ee";
            sendSms(command, commandName, true);

        } catch (Exception e) {
            showSmsError();
        }

    }

    public static void sendCommand041200() {

        try {

            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_12_00);

            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##041200E9";

            // Unlike most commands here, this passes false, so no wait indicator is shown after
            // sending.
            sendSms(command, commandName, false);

        } catch (Exception e) {
            e.printStackTrace();
            showSmsError();
        }
    }

    public static void writeGsmConfig(String cmd) {

        try {

            Log.debug(MainActivity.logTag, "ConfigGSMWrite:" + cmd);

            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_07_80_00);

            // cmd is placed after "##" unchanged; no checksum is added here, so whatever the
            // caller passes is sent as is. No wait indicator follows.
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##" + cmd;

            sendSms(command, commandName, false);
        } catch (Exception ex) {
            Log.debug(MainActivity.logTag, "ConfigGSMWrite Exception:" + ex.toString());
            showSmsError();
        }
    }

    public static void sendCommand040B00() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_0B_00);

            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##040B00F0";

            sendSms(command, commandName, true);

        } catch (Exception e) {
            showSmsError();
        }
    }

    public static void sendCommand040600() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_06_00);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##040600F5";
            sendSms(command, commandName, true);
        } catch (Exception e) {
            showSmsError();
        }
    }

    public static void sendCommand040700() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_07_00);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##040700F4";
            sendSms(command, commandName, true);
        } catch (Exception e) {
            showSmsError();
        }
    }

    public static void sendCommand040A00() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_0A_00);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##040A00F1";
            sendSms(command, commandName, true);
        } catch (Exception e) {
            showSmsError();
        }
    }

    public static void sendCommand040900() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_09_00);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##040900F2";
            sendSms(command, commandName, true);
        } catch (Exception e) {
            showSmsError();
        }
    }

    public static void sendCommand040F00() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_0F_00);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##040F00EC";
            sendSms(command, commandName, true);
        } catch (Exception e) {
            showSmsError();
        }
    }

    public static void sendStatusCommand040800() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_statusShort);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##040800F3";
            sendSms(command, commandName, true);
        } catch (Exception e) {
            // Unlike the other methods, the error toast here shows the exception text; nothing is
            // shown if MainActivity.instance is null.
            Log.debug(MainActivity.logTag, "SMS Status() Exception:" + e.toString());
            MainActivity context = MainActivity.instance;
            if (context != null) {
                Toast toast = Toast.makeText(context, "error: " + e.toString(), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    public static void sendCommand040100() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_01_00);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##040100FA";
            sendSms(command, commandName, true);
        } catch (Exception e) {
            showSmsError();
        }
    }

    public static void sendCommand05220101() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_05_22_01_on);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##05220101D6";
            sendSms(command, commandName, true);
        } catch (Exception e) {
            showSmsError();
        }
    }

    public static void sendCommand05220102() {

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_05_22_02_off);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##05220102D5";
            sendSms(command, commandName, true);
        } catch (Exception e) {
            showSmsError();
        }
    }

    /**
     * Builds a valet PIN command from a four-character PIN and sends it with the wait indicator.
     */
    public static void setValetPin(String strPINValet) {

        Log.debug(MainActivity.logTag, "SMS SystemSetPINValet()");

        try {
            // A null PIN, or one that is not exactly four characters long, is rejected with the
            // error toast before anything is built. No other check is made, so any four characters
            // pass.
            if (strPINValet == null) {
                showSmsError();
                return;
            }

            if (strPINValet.length() != 4) {
                showSmsError();
                return;
            }

            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_08_21_valetFuncOn);

            String strTemp = "";

            // Each PIN character is prefixed with "0", so "1234" becomes "01020304" and the
            // payload becomes "08210401020304". The checksum is computed over that payload without
            // the "##" prefix.
            for (int i = 0; i < strPINValet.length(); i++) {
                strTemp += "0" + strPINValet.substring(i, i + 1);
            }

            String strOrig = "082104" + strTemp;

            strTemp = Parser.checksum(strOrig);

            String strCommandPINValet = "##" + strOrig + strTemp;  // checksum

            Log.debug(MainActivity.logTag, "SMS SystemSetPINValet() command prepared");

            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + strCommandPINValet;
            sendSms(command, commandName, true);
        } catch (Exception e) {
            showSmsError();
        }
    }

    public static void sendCommand040200() {
        // ##040200F9

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_04_02_00_status);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##040200F9";
            sendSms(command, commandName, true);
        } catch (Exception e) {
            showSmsError();
        }
    }

    public static void sendCommand05230101() {
        // ##05230101D5

        try {
            String commandName = MainActivity.instance.getResources().getString(R.string.str_sms_05_23_01_call);
            String command = MainActivity.cars.get(MainActivity.activeCarIndex).pin + " " + "##05230101D5";
            sendSms(command, commandName, true);
        } catch (Exception e) {
            showSmsError();
        }
    }

    /**
     * Sends the given text to the active car and updates shared state. It catches nothing, so a
     * missing car or a failure inside SmsManager propagates to the calling command method.
     * commandName is used only in logs and in the toast.
     */
    public static void sendSms(String command, String commandName, boolean pleaseWait) {

        // The timestamp is updated before the enabled check, so it moves even when sending is
        // switched off.
        HomeFragment.lastUpdateTime = System.currentTimeMillis();

        // The permission check runs on every call, but whether the message is sent depends only on
        // smsEnabled.
        if (MainActivity.instance != null)
            MainActivity.instance.checkSmsPermissions();

        if (MainActivity.smsEnabled) {
            Log.debug(MainActivity.logTag, "SMS _sendSMS commandName:" + commandName);

            Log.debug(MainActivity.logTag, "SMS _sendSMS command:" + command);

            Log.debug(MainActivity.logTag, "SMS _sendSMS GSMphoneNumber:" + MainActivity.cars.get(MainActivity.activeCarIndex).phoneNumber);

            SmsManager smsManager = SmsManager.getDefault();
            // The message goes to the number stored in the active car's phoneNumber field, with no
            // delivery or sent intents. Send failures are not reported back to the caller here.
            smsManager.sendTextMessage(MainActivity.cars.get(MainActivity.activeCarIndex).phoneNumber, null, command, null, null);

            if (MainActivity.instance != null) {
                Toast toast = Toast.makeText(MainActivity.instance, "SMS " + commandName, Toast.LENGTH_SHORT);

                // On large screens the toast is moved to the top center, offset 300 pixels down.
                if (MainActivity.isLargeScreen(MainActivity.instance))
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);

                toast.show();

                // The vibration runs only when the sms siren setting read through Common is off.
                if (!Common.getSmsSirene(MainActivity.instance))
                    MainActivity.startShortVibration();
            }
        }

        // The wait indicator is requested whether or not a message was actually sent.
        if (pleaseWait && (MainActivity.instance != null))
            MainActivity.instance.showPleaseWaitEvent();

        // The counter is raised and saved only when sending is enabled and the activity instance
        // exists. When sending is disabled, a fixed notice toast appears instead.
        if (MainActivity.instance != null) {
            if (MainActivity.smsEnabled) {
                Common.smsCounter++;
                Common.saveSettings(MainActivity.instance);
            } else
                Toast.makeText(MainActivity.instance, "wysylanie sms'\u00f3w zablokowane w menu debugowym", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a generic toast; with no activity instance the error is dropped without any message.
     */
    public static void showSmsError() {
        MainActivity context = MainActivity.instance;
        if (context != null) {
            Toast toast = Toast.makeText(context, "sms error", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

}
