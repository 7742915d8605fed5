/*
 * Callbacks an interstitial adapter uses to report load success or an int error code, open, close,
 * click and leaving the app; each passes the adapter as its source, and there is no app-event
 * callback.
 */
package ads.mediation;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

public abstract interface InterstitialAdapterListener {
    public abstract void onAdClicked(MediationInterstitialAdapter source);
    public abstract void onAdClosed(MediationInterstitialAdapter source);
    public abstract void onAdOpened(MediationInterstitialAdapter source);
    public abstract void onAdLoaded(MediationInterstitialAdapter source);
    public abstract void onAdLeftApplication(MediationInterstitialAdapter source);
    public abstract void onAdFailedToLoad(MediationInterstitialAdapter source, int error);
}
