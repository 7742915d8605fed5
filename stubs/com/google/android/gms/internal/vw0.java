// Stand-in for the Mobile Ads SDK's flags; b is the active-view JS engine's script flag.
package com.google.android.gms.internal;

public final class vw0 {
    public static final vw0 b = new vw0("");
    final Object defaultValue;

    vw0(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
