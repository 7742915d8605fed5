package com.obtera.ds.jokercontrol;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Console log of the Joker tool: times for the console and the fob list, and a text file on
 * external storage that keeps every console line. Write failures are only logged.
 */
public class ConsoleLog {

    /** Time shown beside a fob in the list and in the status line. */
    public static String getTimeStamp() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and these
        // getters are not synchronized.
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    /** Time that starts each console line. */
    public static String getLogTime() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    public static String getLogFilePath() {
        // At the root of shared external storage, not in an app-specific folder.
        return new File(Environment.getExternalStorageDirectory(), "TytanJokerControl/console_log.txt").getPath();
    }

    /** Appends one dated line to the log file. */
    public static synchronized void write(String message) {
        File file = new File(getLogFilePath());
        // The result of mkdirs is ignored. If the folder cannot be made, the failure shows up as
        // the IOException below.
        file.getParentFile().mkdirs();
        String line = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + " " + getLogTime() + ": " + message + "\n";
        // Append mode. Nothing in this class truncates the file, so it grows with every line.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
        } catch (IOException e) {
            Log.i(JokerControlActivity.logTag, "ConsoleLog write() Exception: " + e);
        }
    }

    /** Debug line: to logcat and to the log file. */
    public static void d(String message) {
        Log.d(JokerControlActivity.logTag, message);
        // Logcat gets the line even when the file write fails.
        write(message);
    }
}
