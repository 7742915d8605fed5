// Stand-in for the Mobile Ads SDK's JavaScript engine used by active view; it keeps its setup.
package com.google.android.gms.ads.internal.js;

import android.content.Context;

import com.google.android.gms.internal.SdkVersionInfo;

public class JsEngine {
    public final Context context;
    public final String script;

    public JsEngine(Context context, SdkVersionInfo versionInfo, String script) {
        this.context = context;
        this.script = script;
    }
}
