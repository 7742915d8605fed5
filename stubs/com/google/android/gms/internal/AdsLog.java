// Stand-in for the Mobile Ads SDK's logger.
package com.google.android.gms.internal;

import android.util.Log;

public final class AdsLog {
    public static void warn(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}
