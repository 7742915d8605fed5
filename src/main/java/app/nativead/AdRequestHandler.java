/*
 * Keeps the settings and listeners given at construction and hands each ad result to the ad
 * listener through process. Callers check shouldDefer before handing on a loaded ad. While a
 * result is being handed on, the ad goes to defer instead. When process finishes, it takes the
 * oldest deferred ad and processes it as loaded. That call in turn takes the next one, so queued
 * ads follow in the order they arrived. The class relies on that check-then-defer order. Process
 * itself takes no lock.
 */
package app.nativead;

import android.content.Context;
import android.os.RemoteException;

import androidx.collection.SimpleArrayMap;

import com.google.android.gms.ads.formats.PublisherAdViewOptions;
import com.google.android.gms.internal.AdRequestParams;
import com.google.android.gms.internal.AdSettings;
import com.google.android.gms.internal.AdsLog;
import com.google.android.gms.internal.IAdListener;
import com.google.android.gms.internal.IAdLoader;
import com.google.android.gms.internal.IOnContentAdLoadedListener;
import com.google.android.gms.internal.SdkVersionInfo;
import com.google.android.gms.internal.bv0;
import com.google.android.gms.internal.f01;
import com.google.android.gms.internal.kt0;
import com.google.android.gms.internal.s01;
import com.google.android.gms.internal.uy0;
import com.google.android.gms.internal.v01;

import java.util.ArrayDeque;

/**
 * The loader built by NativeAdBuilder.build: holds the builder's settings and listeners and hands each
 * ad result to the ad listener. A loaded ad that arrives while a result is being handed on waits and
 * follows it in order.
 */
final class AdRequestHandler implements IAdLoader {
    final Object lock = new Object();
    final Context context;
    final String adUnitId;
    final AdRequestParams requestParams;
    final SdkVersionInfo versionInfo;
    final IAdListener adListener;
    final f01 contentListener;
    final v01 imageListener;
    final IOnContentAdLoadedListener contentAdLoadedListener;
    final SimpleArrayMap customTemplateListeners;
    final SimpleArrayMap customTemplateClickListeners;
    final uy0 adClickListener;
    final bv0 adImpressionListener;
    final AdRequestSource requestSource;
    final s01 templateListener;
    final AdSettings adSettings;
    final PublisherAdViewOptions adViewOptions;
    /**
     * Loaded ads that arrived while processing was true. Add appends to the tail and poll takes
     * from the head, so the oldest comes out first.
     */
    private final ArrayDeque<kt0> deferred = new ArrayDeque<>();
    /**
     * True only while onAdResult runs inside process.
     */
    private boolean processing;

    AdRequestHandler(Context context, String adUnitId, AdRequestParams requestParams, SdkVersionInfo versionInfo, IAdListener adListener, f01 contentListener, v01 imageListener, IOnContentAdLoadedListener contentAdLoadedListener, SimpleArrayMap customTemplateListeners, SimpleArrayMap customTemplateClickListeners, uy0 adClickListener, bv0 adImpressionListener, AdRequestSource requestSource, s01 templateListener, AdSettings adSettings, PublisherAdViewOptions adViewOptions) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestParams = requestParams;
        this.versionInfo = versionInfo;
        this.adListener = adListener;
        this.contentListener = contentListener;
        this.imageListener = imageListener;
        this.contentAdLoadedListener = contentAdLoadedListener;
        this.customTemplateListeners = customTemplateListeners;
        this.customTemplateClickListeners = customTemplateClickListeners;
        this.adClickListener = adClickListener;
        this.adImpressionListener = adImpressionListener;
        this.requestSource = requestSource;
        this.templateListener = templateListener;
        this.adSettings = adSettings;
        this.adViewOptions = adViewOptions;
    }

    /**
     * True means the ad listener is running right now, for example when its own call led to
     * another ad arriving. The caller should then use defer rather than process.
     */
    boolean shouldDefer() {
        return processing;
    }

    void defer(kt0 ad) {
        deferred.add(ad);
    }

    /**
     * Code 1 is a loaded ad, any other code an error. Ads deferred meanwhile follow as loaded.
     */
    void process(kt0 ad, int code) {
        // Set before the listener call, so an ad arriving from inside onAdResult sees shouldDefer
        // return true and is queued rather than nested.
        processing = true;
        try {
            if (adListener != null) {
                // Only a RemoteException is caught and logged. Any other exception propagates,
                // although finally still clears the flag.
                adListener.onAdResult(ad, code);
            }
        } catch (RemoteException e) {
            AdsLog.warn("Could not call AdListener.onAdResult().", e);
        } finally {
            // Cleared in finally so that a listener that throws cannot leave every later ad
            // deferred.
            processing = false;
        }
        // The queue is drained after any code, errors included. Example: while ad A is handed on,
        // B and C arrive and are deferred. A finishes, then process(B, 1) runs and polls C, so C
        // is handed on from inside B's call. The nesting is one level per queued ad.
        kt0 next = deferred.poll();
        if (next != null) {
            process(next, 1);
        }
    }
}
