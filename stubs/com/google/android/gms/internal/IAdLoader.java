// Stand-in for the Mobile Ads SDK's ad loader interface that the builder's build returns; type only.
package com.google.android.gms.internal;

public interface IAdLoader {}
