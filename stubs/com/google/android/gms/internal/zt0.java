// Stand-in for the Mobile Ads SDK's flag registry: no server values here, so a flag reads its default.
package com.google.android.gms.internal;

public final class zt0 {
    private static final zt0 instance = new zt0();

    public static zt0 getInstance() {
        return instance;
    }

    public Object getValue(Object flag) {
        return ((Flag) flag).defaultValue;
    }
}
