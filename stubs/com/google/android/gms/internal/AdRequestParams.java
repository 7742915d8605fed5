// Stand-in for the Mobile Ads SDK's ad request parameters; type only.
package com.google.android.gms.internal;

public interface AdRequestParams {}
