package com.obtera.ds.tytan;

/**
 * The app's log: every call takes a tag and a message and goes to android.util.Log
 * (d/debug as debug, info/write/print as info, warn as warning, e/error as error).
 */
public class Log {

    /**
     * Each method only forwards. Tag and message reach android.util.Log unchanged, with no
     * filtering by level or build type in this class.
     */
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void write(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void print(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
