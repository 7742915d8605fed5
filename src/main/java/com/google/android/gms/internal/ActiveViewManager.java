package com.google.android.gms.internal;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.internal.js.JsEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one tracker per ad item. The map trackers and the list trackerList are read and changed
 * only while holding the lock, so every method below takes that lock before touching them.
 */
public final class ActiveViewManager implements ActiveViewTrackerListener {
    private final Object lock = new Object();
    private final Context context;
    /**
     * Because this is a WeakHashMap, an entry can vanish once its AdItem key is no longer reachable
     * elsewhere. trackerList still holds the tracker in that case.
     */
    private final WeakHashMap<AdItem, ActiveViewTracker> trackers = new WeakHashMap<>();
    /**
     * Strong references. A tracker stays here, and so stays alive, until onTrackerStopped removes
     * it, even after its weak map key is gone.
     */
    private final ArrayList<ActiveViewTracker> trackerList = new ArrayList<>();
    private final JsEngine engine;
    private final SdkVersionInfo versionInfo;

    public ActiveViewManager(Context context, SdkVersionInfo versionInfo) {
        // Keeps the application context rather than the caller's context, so the trackers and
        // JsEngine built from it do not hold on to a short-lived context.
        this.context = context.getApplicationContext();
        this.versionInfo = versionInfo;
        // The script is read from the flag once, at construction, and cast to String. A later
        // change of the flag does not reach this engine.
        this.engine = new JsEngine(context.getApplicationContext(), versionInfo, (String) FlagRegistry.getInstance().getValue(Flag.activeViewScript));
    }

    /**
     * Returns true only when a tracker exists for the item and its isActive() returns true. A missing
     * tracker and one whose isActive() is false both count as absent.
     */
    private final boolean isTracked(AdItem item) {
        // track already holds this lock when it calls here. Java monitors are reentrant, so the
        // nested synchronized does not block.
        synchronized (this.lock) {
            ActiveViewTracker tracker = this.trackers.get(item);
            boolean active = false;
            if (tracker != null) {
                if (tracker.isActive()) {
                    active = true;
                }
            }
            return active;
        }
    }

    @Override
    public final void onTrackerStopped(ActiveViewTracker tracker) {
        synchronized (this.lock) {
            // A tracker that still reports itself active is left in both collections.
            if (tracker.isActive()) {
                return;
            }
            this.trackerList.remove(tracker);
            // Scans the whole map because the tracker is matched by identity on the value side,
            // and one tracker could sit under more than one key.
            Iterator<Map.Entry<AdItem, ActiveViewTracker>> iterator = this.trackers.entrySet().iterator();
            while (iterator.hasNext()) {
                // Compares identity, not equals, so only this exact tracker object is removed.
                if (iterator.next().getValue() != tracker) continue;
                // Removing through the iterator keeps the scan free of
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    /**
     * pause, resume, countCheck and stop forward to the item's tracker and do nothing when the item
     * has none.
     */
    public final void pause(AdItem item) {
        synchronized (this.lock) {
            ActiveViewTracker tracker = this.trackers.get(item);
            if (tracker != null) {
                tracker.pause();
            }
        }
    }

    public final void resume(AdItem item) {
        synchronized (this.lock) {
            ActiveViewTracker tracker = this.trackers.get(item);
            if (tracker != null) {
                tracker.resume();
            }
        }
    }

    public final void countCheck(AdItem item) {
        synchronized (this.lock) {
            ActiveViewTracker tracker = this.trackers.get(item);
            if (tracker != null) {
                tracker.countCheck();
            }
        }
    }

    public final void stop(AdItem item) {
        synchronized (this.lock) {
            ActiveViewTracker tracker = this.trackers.get(item);
            if (tracker != null) {
                tracker.stop();
            }
        }
    }

    /**
     * Takes the view from item.viewSource, so item.viewSource must not be null.
     */
    public final void track(AdSettings settings, AdItem item) {
        this.track(settings, item, item.viewSource.getView());
    }

    public final void track(AdSettings settings, AdItem item, View view) {
        this.track(settings, item, new GivenViewSource(view, item), null);
    }

    public final void track(AdSettings settings, AdItem item, View view, ActiveViewCallback callback) {
        this.track(settings, item, new GivenViewSource(view, item), callback);
    }

    /**
     * Reuses the item's tracker only when isTracked reports it as present. Otherwise a new tracker
     * replaces any stale entry under the same key, is registered with this object and added to
     * both collections.
     */
    public final void track(AdSettings settings, AdItem item, ViewSource viewSource, ActiveViewCallback callback) {
        synchronized (this.lock) {
            ActiveViewTracker tracker;
            // An inactive tracker under this key is not reused. put replaces it in the map, but it
            // stays in trackerList until its own onTrackerStopped.
            if (this.isTracked(item)) {
                tracker = this.trackers.get(item);
            } else {
                tracker = new ActiveViewTracker(this.context, settings, item, this.versionInfo, viewSource);
                // Registers this manager, so a stopped tracker calls back to leave both
                // collections.
                tracker.setListener(this);
                this.trackers.put(item, tracker);
                this.trackerList.add(tracker);
            }
            // With a callback, the tracker gets a CallbackWatcher wrapping it. Without one, it falls back
            // to a JsEngineWatcher built from the shared JsEngine and the application context.
            if (callback != null) {
                // Every track call adds a watcher, so tracking the same item twice puts two
                // watchers on the reused tracker.
                tracker.addWatcher(new CallbackWatcher(tracker, callback));
                return;
            }
            tracker.addWatcher(new JsEngineWatcher(tracker, this.engine, this.context));
        }
    }
}
