/*
 * Delivers a loaded native content ad to the listener registered in the owner's state, and does
 * nothing when no listener is set.
 */
package app.nativead;

import android.os.RemoteException;

import com.google.android.gms.internal.AdsLog;
import com.google.android.gms.internal.INativeContentAd;
import com.google.android.gms.internal.IOnContentAdLoadedListener;

final class ContentAdLoadedRunnable implements Runnable {
    private AdOwner owner;
    private INativeContentAd ad;

    ContentAdLoadedRunnable(AdOwner owner, INativeContentAd ad) {
        this.owner = owner;
        this.ad = ad;
    }

    @Override
    public final void run() {
        try {
            IOnContentAdLoadedListener listener = owner.state.contentAdLoadedListener;
            if (listener != null) {
                listener.onContentAdLoaded(ad);
            }
        } catch (RemoteException e) {
            AdsLog.warn("Could not call OnContentAdLoadedListener.onContentAdLoaded().", e);
        }
    }
}
