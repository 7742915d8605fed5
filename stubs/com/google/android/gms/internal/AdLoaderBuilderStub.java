// Stand-in for the Mobile Ads SDK's ad loader builder binder stub (IAdLoaderBuilder).
package com.google.android.gms.internal;

import com.google.android.gms.ads.formats.PublisherAdViewOptions;

public abstract class AdLoaderBuilderStub {
    public abstract void setAdListener(IAdListener listener);
    public abstract void setContentListener(f01 listener);
    public abstract void setImageListener(v01 listener);
    public abstract void setContentAdLoadedListener(IOnContentAdLoadedListener listener);
    public abstract void setCustomTemplateListeners(String templateId, IOnCustomTemplateAdLoadedListener templateListener, IOnCustomClickListener clickListener);
    public abstract void setAdClickListener(uy0 listener);
    public abstract void setAdImpressionListener(bv0 listener);
    public abstract void setTemplateListenerAndSettings(s01 listener, AdSettings settings);
    public abstract void setAdViewOptions(PublisherAdViewOptions options);
    public abstract IAdLoader build();
}
