package com.obtera.ds.tytan;

/**
 * SharedPreferences file names. The history has a file of its own, because History.clearHistory
 * clears that whole file.
 */
public class Config {

    /**
     * The main settings file. It must stay apart from HISTORY_PREFS_NAME, so that clearing the
     * history keeps the settings.
     */
    public static final String prefsName = "com.obtera.ds.tytan";

    public static final String HISTORY_PREFS_NAME = "com.obtera.ds.tytan.history";
}
