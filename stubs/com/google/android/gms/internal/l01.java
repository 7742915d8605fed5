// Stand-in for the Mobile Ads SDK's OnCustomClickListener binder interface.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface l01 {
    void onCustomClick(b01 ad) throws RemoteException;
}
