package app.nativead;

import android.os.RemoteException;

import com.google.android.gms.internal.AdItem;
import com.google.android.gms.internal.AdsLog;
import com.google.android.gms.internal.IOnCustomTemplateAdLoadedListener;
import com.google.android.gms.internal.ay0;

/**
 * Dispatches a loaded custom template ad to the listener registered for its template ID.
 */
final class CustomTemplateLoadedRunnable implements Runnable {
    private AdOwner owner;
    private String templateId;
    private AdItem templateData;

    CustomTemplateLoadedRunnable(AdOwner owner, String templateId, AdItem templateData) {
        this.owner = owner;
        this.templateId = templateId;
        this.templateData = templateData;
    }

    @Override
    public final void run() {
        // There is no null check: an unregistered ID, or template data whose ad is not an ay0,
        // throws at run time rather than being caught here.
        try {
            ((IOnCustomTemplateAdLoadedListener) owner.state.customTemplateListeners.get(templateId)).onCustomTemplateAdLoaded((ay0) templateData.ad);
        } catch (RemoteException e) {
            // Only remote-call failures are caught and logged.
            AdsLog.warn("Could not call onCustomTemplateAdLoadedListener.onCustomTemplateAdLoaded().", e);
        }
    }
}
