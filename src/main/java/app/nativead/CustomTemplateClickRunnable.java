/*
 * Routes a click on a custom template ad to the click listener registered under that ad's own
 * template ID in the owner's state map.
 */
package app.nativead;

import android.os.RemoteException;

import com.google.android.gms.internal.AdsLog;
import com.google.android.gms.internal.INativeCustomTemplateAd;
import com.google.android.gms.internal.IOnCustomClickListener;

final class CustomTemplateClickRunnable implements Runnable {
    private AdOwner owner;
    private INativeCustomTemplateAd ad;

    CustomTemplateClickRunnable(AdOwner owner, INativeCustomTemplateAd ad) {
        this.owner = owner;
        this.ad = ad;
    }

    @Override
    public final void run() {
        try {
            // The ID comes from the ad itself. That call and the listener call can both raise
            // RemoteException, and either one is only logged.
            String templateId = ad.getCustomTemplateId();
            ((IOnCustomClickListener) owner.state.customTemplateClickListeners.get(templateId)).onCustomClick(ad);
        } catch (RemoteException e) {
            AdsLog.warn("Could not call OnCustomClickListener.onCustomClick().", e);
        }
    }
}
