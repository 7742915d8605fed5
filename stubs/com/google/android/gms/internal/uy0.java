// Stand-in for the Mobile Ads SDK's ad loader listener set through T1; type only.
package com.google.android.gms.internal;

public interface uy0 {}
