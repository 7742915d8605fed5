// Stand-in for the Auth API's parcelable that l11 creates: a string and two string arrays.
package com.google.android.gms.internal;

public final class k11 {
    public final String a;
    public final String[] b;
    public final String[] c;

    public k11(String a, String[] b, String[] c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
