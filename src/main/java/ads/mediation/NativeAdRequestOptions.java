/*
 * Adds native-ad specifics to AdRequestOptions: whether URLs, multiple images, custom click
 * handling or image URLs only are requested, a custom targeting map, and the NativeAdOptions.
 */
package ads.mediation;

import java.util.Map;

import com.google.android.gms.ads.formats.NativeAdOptions;

public abstract interface NativeAdRequestOptions extends AdRequestOptions {
    public abstract boolean isReturningUrls();
    public abstract boolean isRequestingMultipleImages();
    public abstract boolean isRequestingCustomClickHandling();
    public abstract boolean isRequestingImageUrlsOnly();
    public abstract Map getCustomTargeting();
    public abstract NativeAdOptions getNativeAdOptions();
}
