/*
 * Passes the given IBinder and a fixed IAuthService interface name string to BaseProxy's
 * constructor.
 */
package com.google.android.gms.internal;

import android.os.IBinder;

public final class AuthServiceProxy
        extends BaseProxy
        implements IAuthService {
    AuthServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
