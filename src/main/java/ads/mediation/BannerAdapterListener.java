/*
 * Callbacks a banner adapter uses to report load success or an int error code, open, close, click,
 * leaving the app, and named app events; each call passes the adapter as its source.
 */
package ads.mediation;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

public abstract interface BannerAdapterListener {
    public abstract void onAdClosed(MediationBannerAdapter source);
    public abstract void onAdOpened(MediationBannerAdapter source);
    public abstract void onAdClicked(MediationBannerAdapter source);
    public abstract void onAppEvent(MediationBannerAdapter source, String event, String extra);
    public abstract void onAdLoaded(MediationBannerAdapter source);
    public abstract void onAdLeftApplication(MediationBannerAdapter source);
    public abstract void onAdFailedToLoad(MediationBannerAdapter source, int error);
}
