// Stand-in for the Mobile Ads SDK's active-view watcher that reports through the JS engine.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.internal.js.z_2;

public class fp0 {
    public final po0 tracker;
    public final z_2 engine;

    public fp0(po0 tracker, z_2 engine, Context context) {
        this.tracker = tracker;
        this.engine = engine;
    }
}
