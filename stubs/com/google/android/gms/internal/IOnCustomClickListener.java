// Stand-in for the Mobile Ads SDK's OnCustomClickListener binder interface.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface IOnCustomClickListener {
    void onCustomClick(INativeCustomTemplateAd ad) throws RemoteException;
}
