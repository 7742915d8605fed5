/*
 * Callbacks a native adapter uses to report load failure with an int error code, open, close,
 * click, impression and leaving the app, each with the adapter as its source.
 */
package ads.mediation;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

/**
 * Native ad callbacks; a load can be reported with a mapper, with a NativeAdData, or with a
 * NativeCustomTemplateAd.
 */
public abstract interface NativeAdapterListener {
    public abstract void onAdClosed(MediationNativeAdapter source);
    public abstract void onAdOpened(MediationNativeAdapter source);
    public abstract void onAdClicked(MediationNativeAdapter source);
    public abstract void onAdImpression(MediationNativeAdapter source);
    /**
     * Unlike the banner listener's app event, this one carries the template ad it came from and an
     * action string instead of a name and an extra.
     */
    public abstract void onAppEvent(MediationNativeAdapter source, NativeCustomTemplateAd templateAd, String action);
    public abstract void onAdLeftApplication(MediationNativeAdapter source);
    public abstract void onAdLoaded(MediationNativeAdapter source, AdMapper mapper);
    public abstract void onAdFailedToLoad(MediationNativeAdapter source, int error);
    public abstract void onAdLoadedWithData(MediationNativeAdapter source, NativeAdData data);
    public abstract void onAdLoadedWithTemplateAd(MediationNativeAdapter source, NativeCustomTemplateAd templateAd);
}
