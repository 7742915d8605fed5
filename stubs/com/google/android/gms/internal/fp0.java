// Stand-in for the Mobile Ads SDK's active-view watcher that reports through the JS engine.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.internal.js.JsEngine;

public class fp0 {
    public final po0 tracker;
    public final JsEngine engine;

    public fp0(po0 tracker, JsEngine engine, Context context) {
        this.tracker = tracker;
        this.engine = engine;
    }
}
