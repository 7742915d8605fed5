// Stand-in for the Mobile Ads SDK's view source over a given view.
package com.google.android.gms.internal;

import android.view.View;

public class GivenViewSource implements ViewSource {
    private final View view;

    public GivenViewSource(View view, AdItem item) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }
}
