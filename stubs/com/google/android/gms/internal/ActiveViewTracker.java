// Stand-in for the Mobile Ads SDK's active-view tracker of one ad item. It keeps its watchers and
// state: pause and resume, countCheck counts a check, stop ends tracking and tells its listener.
package com.google.android.gms.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ActiveViewTracker {
    public final AdItem item;
    public final ViewSource viewSource;
    public final List<Object> watchers = new ArrayList<>();
    public boolean paused;
    public int checks;
    private ActiveViewTrackerListener listener;
    private boolean active = true;

    public ActiveViewTracker(Context context, AdSettings settings, AdItem item, SdkVersionInfo versionInfo, ViewSource viewSource) {
        this.item = item;
        this.viewSource = viewSource;
    }

    public boolean isActive() {
        return active;
    }

    public void setListener(ActiveViewTrackerListener listener) {
        this.listener = listener;
    }

    public void addWatcher(Object watcher) {
        watchers.add(watcher);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void countCheck() {
        checks++;
    }

    public void stop() {
        active = false;
        if (listener != null) {
            listener.onTrackerStopped(this);
        }
    }
}
