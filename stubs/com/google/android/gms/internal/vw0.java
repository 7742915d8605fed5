// Stand-in for the Mobile Ads SDK's flags; activeViewScript is the active-view JS engine's script flag.
package com.google.android.gms.internal;

public final class vw0 {
    public static final vw0 activeViewScript = new vw0("");
    final Object defaultValue;

    vw0(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
