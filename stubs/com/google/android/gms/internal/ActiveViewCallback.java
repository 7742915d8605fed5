// Stand-in for the Mobile Ads SDK's active-view callback; type only.
package com.google.android.gms.internal;

public interface ActiveViewCallback {}
