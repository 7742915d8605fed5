// Stand-in for the Mobile Ads SDK's ad item: the request it answers, the source of its view and the
// loaded ad.
package com.google.android.gms.internal;

public class AdItem {
    public final Object request;
    public ViewSource viewSource;
    public Object ad;

    public AdItem(Object request, ViewSource viewSource, Object c, Object d, Object e, Object f, Object g, Object h) {
        this.request = request;
        this.viewSource = viewSource;
    }
}
