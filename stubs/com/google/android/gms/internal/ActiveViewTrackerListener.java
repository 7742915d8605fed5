// Stand-in for the Mobile Ads SDK's active-view tracker listener.
package com.google.android.gms.internal;

public interface ActiveViewTrackerListener {
    void onTrackerStopped(ActiveViewTracker tracker);
}
