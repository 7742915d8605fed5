// Stand-in for the Mobile Ads SDK's native custom template ad binder interface.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface b01 {
    String getCustomTemplateId() throws RemoteException;
}
