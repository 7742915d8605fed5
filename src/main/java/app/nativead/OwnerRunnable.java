/*
 * Sends the owner's load listener an AdItem that holds only the owner's request, with its seven
 * other fields null.
 */
package app.nativead;

import com.google.android.gms.internal.AdItem;

final class OwnerRunnable implements Runnable {
    private AdHolder owner;

    OwnerRunnable(AdHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.loadListener.onAdResponse(new AdItem(owner.request, null, null, null, null, null, null, null));
    }
}
