/*
 * Implements AdLoaderBuilderStub by storing each setter argument in a field. build then passes
 * every stored value, together with the constructor's context, unit ID, params, version info and
 * request source, to a new AdRequestHandler. Custom template listeners are kept in two maps keyed
 * by template ID, one for load callbacks and one for clicks. setCustomTemplateListeners is the
 * only setter that checks its input, and it rejects a null or empty ID.
 */
package app.nativead;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.PublisherAdViewOptions;
import com.google.android.gms.internal.AdLoaderBuilderStub;
import com.google.android.gms.internal.AdRequestParams;
import com.google.android.gms.internal.AdSettings;
import com.google.android.gms.internal.IAdListener;
import com.google.android.gms.internal.IAdLoader;
import com.google.android.gms.internal.IOnContentAdLoadedListener;
import com.google.android.gms.internal.IOnCustomClickListener;
import com.google.android.gms.internal.IOnCustomTemplateAdLoadedListener;
import com.google.android.gms.internal.SdkVersionInfo;
import com.google.android.gms.internal.bv0;
import com.google.android.gms.internal.f01;
import com.google.android.gms.internal.s01;
import com.google.android.gms.internal.uy0;
import com.google.android.gms.internal.v01;

/**
 * Collects listeners and request settings, then hands them all to a new AdRequestHandler in build.
 * Setters just overwrite, so the last call wins and null clears a listener.
 */
public final class NativeAdBuilder extends AdLoaderBuilderStub {
    private final Context context;
    private final String adUnitId;
    private final AdRequestParams requestParams;
    private final SdkVersionInfo versionInfo;

    private final AdRequestSource requestSource;
    /**
     * Maps template ID to load listener. This class only adds to it together with the click map
     * under the same key, so the two maps hold the same key set.
     */
    private androidx.collection.SimpleArrayMap customTemplateListeners;
    /**
     * Maps template ID to click listener. A null click listener is stored as a value rather than
     * skipped.
     */
    private androidx.collection.SimpleArrayMap customTemplateClickListeners;

    private IAdListener adListener;
    private f01 contentListener;
    private v01 imageListener;
    private IOnContentAdLoadedListener contentAdLoadedListener;
    private uy0 adClickListener;
    private bv0 adImpressionListener;
    private s01 templateListener;
    private PublisherAdViewOptions adViewOptions;
    private AdSettings adSettings;

    public NativeAdBuilder(Context context, String adUnitId, AdRequestParams requestParams, SdkVersionInfo versionInfo, AdRequestSource requestSource) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestParams = requestParams;
        this.versionInfo = versionInfo;
        // Both maps start empty, so a build with no template registrations hands the handler empty
        // maps, not null.
        customTemplateListeners = new androidx.collection.SimpleArrayMap();
        customTemplateClickListeners = new androidx.collection.SimpleArrayMap();
        this.requestSource = requestSource;
    }

    @Override
    public final void setAdListener(IAdListener listener) {
        adListener = listener;
    }

    @Override
    public final void setContentListener(f01 listener) {
        contentListener = listener;
    }

    @Override
    public final void setImageListener(v01 listener) {
        imageListener = listener;
    }

    @Override
    public final void setContentAdLoadedListener(IOnContentAdLoadedListener listener) {
        contentAdLoadedListener = listener;
    }

    @Override
    public final void setCustomTemplateListeners(String templateId, IOnCustomTemplateAdLoadedListener templateListener, IOnCustomClickListener clickListener) {
        // The ID is checked before either map is touched, so a rejected call leaves both
        // unchanged. Registering an ID again replaces both of its listeners: a second call for "x"
        // overwrites the first pair.
        if (TextUtils.isEmpty(templateId)) {
            throw new IllegalArgumentException("Custom template ID for native custom template ad is empty. Please provide a valid template id.");
        }
        customTemplateListeners.put(templateId, templateListener);
        customTemplateClickListeners.put(templateId, clickListener);
    }

    @Override
    public final void setAdClickListener(uy0 listener) {
        adClickListener = listener;
    }

    @Override
    public final void setAdImpressionListener(bv0 listener) {
        adImpressionListener = listener;
    }

    @Override
    public final void setTemplateListenerAndSettings(s01 templateListener, AdSettings adSettings) {
        // The template listener and its settings are replaced together, so passing nulls clears
        // both.
        this.templateListener = templateListener;
        this.adSettings = adSettings;
    }

    @Override
    public final void setAdViewOptions(PublisherAdViewOptions options) {
        adViewOptions = options;
    }

    @Override
    public final IAdLoader build() {
        // Each call builds a new handler from the current field values, so two builds receive the
        // same two map objects. The argument order differs from field order (request source after
        // the impression listener, settings before view options) and must match AdRequestHandler's
        // constructor.
        return new AdRequestHandler(context, adUnitId, requestParams, versionInfo, adListener, contentListener, imageListener, contentAdLoadedListener, customTemplateListeners, customTemplateClickListeners, adClickListener, adImpressionListener, requestSource, templateListener, adSettings, adViewOptions);
    }
}
