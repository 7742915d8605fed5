// Stand-in for the Mobile Ads SDK's native custom template ad binder interface.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface INativeCustomTemplateAd {
    String getCustomTemplateId() throws RemoteException;
}
