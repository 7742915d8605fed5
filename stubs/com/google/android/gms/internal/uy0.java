// Stand-in for the Mobile Ads SDK's ad loader listener set through setAdClickListener; type only.
package com.google.android.gms.internal;

public interface uy0 {}
