// Stand-in for the Mobile Ads SDK's ad item: the request it answers (a), the source of its view (b)
// and the loaded ad (E).
package com.google.android.gms.internal;

public class l6 {
    public final Object a;
    public eq0 b;
    public Object E;

    public l6(Object a, eq0 b, Object c, Object d, Object e, Object f, Object g, Object h) {
        this.a = a;
        this.b = b;
    }
}
