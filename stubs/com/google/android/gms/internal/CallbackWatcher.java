// Stand-in for the Mobile Ads SDK's active-view watcher that reports to a callback.
package com.google.android.gms.internal;

public class CallbackWatcher {
    public final ActiveViewTracker tracker;
    public final ActiveViewCallback callback;

    public CallbackWatcher(ActiveViewTracker tracker, ActiveViewCallback callback) {
        this.tracker = tracker;
        this.callback = callback;
    }
}
