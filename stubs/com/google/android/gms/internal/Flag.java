// Stand-in for the Mobile Ads SDK's flag type; activeViewScript is the active-view JS engine's script flag.
package com.google.android.gms.internal;

public final class Flag {
    public static final Flag activeViewScript = new Flag("");
    final Object defaultValue;

    Flag(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
