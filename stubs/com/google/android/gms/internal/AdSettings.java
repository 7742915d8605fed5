// Stand-in for the Mobile Ads SDK's ad settings (ad size / video options); type only.
package com.google.android.gms.internal;

public interface AdSettings {}
