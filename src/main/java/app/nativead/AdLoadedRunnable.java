/*
 * Handles a loaded ad under the owner's lock: it either queues the ad with defer or processes it
 * at once with code 1. The lock keeps the check and the chosen action atomic.
 */
package app.nativead;

import com.google.android.gms.internal.kt0;

final class AdLoadedRunnable implements Runnable {
    private AdRequestHandler owner;
    private kt0 ad;

    AdLoadedRunnable(AdRequestHandler owner, kt0 ad) {
        this.owner = owner;
        this.ad = ad;
    }

    @Override
    public final void run() {
        synchronized (owner.lock) {
            if (owner.shouldDefer()) {
                owner.defer(ad);
            } else {
                owner.process(ad, 1);
            }
        }
    }
}
