// Stand-in for the Mobile Ads SDK's video controller; type only.
package com.google.android.gms.internal;

public interface hv0 {}
