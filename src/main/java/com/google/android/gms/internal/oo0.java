package com.google.android.gms.internal;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.internal.js.z_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one po0 tracker per l6 item. The map b and the list c are read and changed only while
 * holding lock a, so every method below takes that lock before touching them.
 */
public final class oo0 implements ap0 {
    private final Object a = new Object();
    private final Context d;
    /**
     * Because this is a WeakHashMap, an entry can vanish once its l6 key is no longer reachable
     * elsewhere. List c still holds the tracker in that case.
     */
    private final WeakHashMap<l6, po0> b = new WeakHashMap();
    private final ArrayList<po0> c = new ArrayList();
    private final z_2 f;
    private final zb e;

    public oo0(Context context, zb zb2) {
        // Keeps the application context rather than the caller's context, so the trackers and z_2
        // built from it do not hold on to a short-lived context.
        this.d = context.getApplicationContext();
        this.e = zb2;
        this.f = new z_2(context.getApplicationContext(), zb2, (String) zt0.g().c(vw0.b));
    }

    /**
     * Returns true only when a tracker exists for the item and its isActive() returns true. A missing
     * tracker and one whose isActive() is false both count as absent.
     */
    private final boolean f(l6 item) {
        Object lock = this.a;
        synchronized (lock) {
            boolean result;
            po0 tracker = this.b.get(item);
            boolean active = result = false;
            if (tracker != null) {
                boolean alive = tracker.isActive();
                active = result;
                if (alive) {
                    active = true;
                }
            }
            return active;
        }
    }

    @Override
    public final void onTrackerStopped(po0 tracker) {
        Object lock = this.a;
        synchronized (lock) {
            if (tracker.isActive()) {
                return;
            }
            this.c.remove(tracker);
            // Scans the whole map because the tracker is matched by identity on the value side,
            // and one tracker could sit under more than one key.
            Iterator<Map.Entry<l6, po0>> iterator = this.b.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getValue() != tracker) continue;
                iterator.remove();
            }
            return;
        }
    }

    /**
     * Methods i, j, h and g forward to the item's tracker and do nothing when the item has none.
     */
    public final void i(l6 item) {
        Object lock = this.a;
        synchronized (lock) {
            po0 tracker = this.b.get(item);
            if (tracker != null) {
                tracker.pause();
            }
            return;
        }
    }

    public final void j(l6 item) {
        Object lock = this.a;
        synchronized (lock) {
            po0 tracker = this.b.get(item);
            if (tracker != null) {
                tracker.resume();
            }
            return;
        }
    }

    public final void h(l6 item) {
        Object lock = this.a;
        synchronized (lock) {
            po0 tracker = this.b.get(item);
            if (tracker != null) {
                tracker.countCheck();
            }
            return;
        }
    }

    public final void g(l6 item) {
        Object lock = this.a;
        synchronized (lock) {
            po0 tracker = this.b.get(item);
            if (tracker != null) {
                tracker.stop();
            }
            return;
        }
    }

    /**
     * Takes the view from item.b, so item.b must not be null.
     */
    public final void b(ot0 settings, l6 item) {
        this.c(settings, item, item.b.getView());
    }

    public final void c(ot0 settings, l6 item, View view) {
        this.e(settings, item, new zo0(view, item), null);
    }

    public final void d(ot0 settings, l6 item, View view, hf callback) {
        this.e(settings, item, new zo0(view, item), callback);
    }

    /**
     * Reuses the item's tracker only when f reports it as present. Otherwise a new tracker
     * replaces any stale entry under the same key, is registered with this object and added to
     * both collections.
     */
    public final void e(ot0 settings, l6 item, eq0 viewSource, hf callback) {
        Object lock = this.a;
        synchronized (lock) {
            po0 tracker;
            if (this.f(item)) {
                tracker = this.b.get(item);
            } else {
                tracker = new po0(this.d, settings, item, this.e, viewSource);
                tracker.setListener(this);
                this.b.put(item, tracker);
                this.c.add(tracker);
            }
            // With a callback, the tracker gets a bp0 wrapping it. Without one, it falls back to
            // an fp0 built from the shared z_2 and the application context.
            if (callback != null) {
                tracker.addWatcher(new bp0(tracker, callback));
                return;
            }
            tracker.addWatcher(new fp0(tracker, this.f, this.d));
            return;
        }
    }
}
