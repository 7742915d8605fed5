// Stand-in for the Mobile Ads SDK's JavaScript engine used by active view; it keeps its setup.
package com.google.android.gms.ads.internal.js;

import android.content.Context;

import com.google.android.gms.internal.zb;

public class z_2 {
    public final Context context;
    public final String script;

    public z_2(Context context, zb versionInfo, String script) {
        this.context = context;
        this.script = script;
    }
}
