// Stand-in for the Mobile Ads SDK's AdListener binder interface: told of each ad result (code 1 = loaded, else the error).
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface IAdListener {
    void onAdResult(kt0 ad, int code) throws RemoteException;
}
