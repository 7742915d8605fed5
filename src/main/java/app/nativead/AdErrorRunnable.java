/*
 * Runs a failed ad through its AdRequestHandler by calling process with the stored error code,
 * holding the handler's lock so it serializes with other callbacks.
 */
package app.nativead;

import com.google.android.gms.internal.kt0;

final class AdErrorRunnable implements Runnable {
    private AdRequestHandler owner;
    private kt0 ad;
    private int errorCode;

    AdErrorRunnable(AdRequestHandler owner, kt0 ad, int errorCode) {
        this.owner = owner;
        this.ad = ad;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        synchronized (owner.lock) {
            owner.process(ad, errorCode);
        }
    }
}
