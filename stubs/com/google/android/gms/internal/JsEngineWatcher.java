// Stand-in for the Mobile Ads SDK's active-view watcher that reports through the JS engine.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.internal.js.JsEngine;

public class JsEngineWatcher {
    public final ActiveViewTracker tracker;
    public final JsEngine engine;

    public JsEngineWatcher(ActiveViewTracker tracker, JsEngine engine, Context context) {
        this.tracker = tracker;
        this.engine = engine;
    }
}
