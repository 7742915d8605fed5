// Stand-in for the Mobile Ads SDK's loaded custom template ad; one kind of b01.
package com.google.android.gms.internal;

public interface ay0 extends b01 {}
