// Stand-in for the Mobile Ads SDK's OnContentAdLoadedListener binder interface.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface IOnContentAdLoadedListener {
    void onContentAdLoaded(INativeContentAd ad) throws RemoteException;
}
