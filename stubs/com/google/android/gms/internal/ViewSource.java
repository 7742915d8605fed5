// Stand-in for the Mobile Ads SDK's source of an ad's view.
package com.google.android.gms.internal;

import android.view.View;

public interface ViewSource {
    View getView();
}
