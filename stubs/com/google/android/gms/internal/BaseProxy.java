// Stand-in for the Play services base binder proxy: keeps the remote binder and its interface name.
package com.google.android.gms.internal;

import android.os.IBinder;

public class BaseProxy {
    protected final IBinder remote;
    protected final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }
}
