// Stand-in for the Mobile Ads SDK's ad loader listener set through setContentListener; type only.
package com.google.android.gms.internal;

public interface f01 {}
