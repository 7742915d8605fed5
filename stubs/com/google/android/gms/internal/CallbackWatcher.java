// Stand-in for the Mobile Ads SDK's active-view watcher that reports to a callback.
package com.google.android.gms.internal;

public class CallbackWatcher {
    public final ActiveViewTracker tracker;
    public final hf callback;

    public CallbackWatcher(ActiveViewTracker tracker, hf callback) {
        this.tracker = tracker;
        this.callback = callback;
    }
}
