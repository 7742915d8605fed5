// Stand-in for the Mobile Ads SDK's ad loader listener set through setTemplateListenerAndSettings; type only.
package com.google.android.gms.internal;

public interface s01 {}
