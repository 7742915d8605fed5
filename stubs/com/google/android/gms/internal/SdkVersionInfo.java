// Stand-in for the Mobile Ads SDK's version info; type only.
package com.google.android.gms.internal;

public interface SdkVersionInfo {}
