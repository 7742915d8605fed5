// Stand-in for the Mobile Ads SDK's native content ad; type only.
package com.google.android.gms.internal;

public interface INativeContentAd {}
