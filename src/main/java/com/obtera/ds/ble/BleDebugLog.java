package com.obtera.ds.ble;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * BLE debug log: appends time-stamped lines to ble_debug.txt in the app files folder. Called from
 * binder and worker threads, so it never throws.
 */
public class BleDebugLog {
    static final String FILE_NAME = "ble_debug.txt";
    /**
     * 512 * 1024 = 524288 bytes. Once the file has reached this size, the next write truncates it
     * and starts over.
     */
    static final long MAX_SIZE = 512 * 1024;

    public static synchronized void write(String line) {
        try {
            // The context from init takes precedence. Until one of the two is set, lines are
            // silently dropped.
            Context context = BleManager.contextFromInit != null ? BleManager.contextFromInit : BleManager.appContext;
            if (context == null) {
                return;
            }
            File file = new File(context.getFilesDir(), FILE_NAME);
            // starts over once the file reaches MAX_SIZE
            FileWriter writer = new FileWriter(file, file.length() < MAX_SIZE);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + line + "\n");
            writer.close();
        } catch (Exception e) {
            // Any failure is only printed, and the line is lost. write never throws to its caller.
            e.printStackTrace();
        }
    }
}
