package com.obtera.ds.tytan;

/**
 * One-argument debug log, written under the app's log tag.
 */
public class Debug {

    public static void log(String msg) {
        Log.debug(MainActivity.logTag, msg);
    }

    /**
     * Same as log: both go to Log.debug under MainActivity.logTag.
     */
    public static void write(String msg) {
        Log.debug(MainActivity.logTag, msg);
    }
}
