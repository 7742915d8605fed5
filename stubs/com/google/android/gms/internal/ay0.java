// Stand-in for the Mobile Ads SDK's loaded custom template ad; one kind of INativeCustomTemplateAd.
package com.google.android.gms.internal;

public interface ay0 extends INativeCustomTemplateAd {}
