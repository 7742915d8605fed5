// Stand-in for the Mobile Ads SDK's flag registry: no server values here, so a flag reads its default.
package com.google.android.gms.internal;

public final class FlagRegistry {
    private static final FlagRegistry instance = new FlagRegistry();

    public static FlagRegistry getInstance() {
        return instance;
    }

    public Object getValue(Object flag) {
        return ((Flag) flag).defaultValue;
    }
}
