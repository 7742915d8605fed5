// Stand-in for the Mobile Ads SDK's loaded-ad result handed to the ad loader's runnables; type only.
package com.google.android.gms.internal;

public interface kt0 {}
