// Stand-in for the Mobile Ads SDK's active-view watcher that reports to a callback.
package com.google.android.gms.internal;

public class bp0 {
    public final ActiveViewTracker tracker;
    public final hf callback;

    public bp0(ActiveViewTracker tracker, hf callback) {
        this.tracker = tracker;
        this.callback = callback;
    }
}
