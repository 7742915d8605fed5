// Stand-in for the Mobile Ads SDK's OnCustomTemplateAdLoadedListener binder interface.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface IOnCustomTemplateAdLoadedListener {
    void onCustomTemplateAdLoaded(INativeCustomTemplateAd ad) throws RemoteException;
}
