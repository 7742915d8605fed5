/*
 * Mutable record of a native ad's assets (text fields, icon, image list, price, store, star rating
 * and media) plus click and impression override flags, an extras Bundle and an arbitrary mapped
 * object. Every setter stores its value and every getter returns it, so fields read as null, or
 * false for the flags, until set. Subclasses supply trackViews, which receives the root view and
 * two maps of clickable and non-clickable views. NativeAdapterListener.onAdLoadedWithData hands
 * instances to the listener.
 */
package ads.mediation;

import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Map;

import adcore.AdMedia;
import com.google.android.gms.ads.formats.NativeAd;

public abstract class NativeAdData {
    private String advertiser, body, callToAction, headline;
    private NativeAd.Image icon;
    private List images;
    private boolean overrideImpressions, overrideClicks;
    private String price;
    /**
     * A boxed Double, so an unset rating reads as null rather than 0, unlike the primitive rating
     * in NativeAdMapper.
     */
    private Double starRating;
    private String store;
    private AdMedia mediaView;
    /**
     * Holds any object the adapter wants to associate with this ad; this class neither reads nor
     * interprets it.
     */
    private Object mappedAdObject;
    /**
     * Initialised at construction, so getExtras returns a non-null Bundle whose entries callers
     * can add to in place.
     */
    private Bundle extras = new Bundle();
    public final Object getMappedAdObject() {
        return mappedAdObject;
    }
    public final void setMappedAdObject(Object o) {
        mappedAdObject = o;
    }
    public final String getAdvertiser() {
        return advertiser;
    }
    public final String getBody() {
        return body;
    }
    public final String getCallToAction() {
        return callToAction;
    }
    public final Bundle getExtras() {
        return extras;
    }
    public final String getHeadline() {
        return headline;
    }
    public final NativeAd.Image getIcon() {
        return icon;
    }
    public final List getImages() {
        return images;
    }
    public final boolean hasOverriddenClicks() {
        return overrideClicks;
    }
    public final boolean hasOverriddenImpressions() {
        return overrideImpressions;
    }
    public final String getPrice() {
        return price;
    }
    public final Double getStarRating() {
        return starRating;
    }
    public final String getStore() {
        return store;
    }
    public final AdMedia getMediaView() {
        return mediaView;
    }
    public final void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }
    public final void setBody(String body) {
        this.body = body;
    }
    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }
    public final void setHeadline(String headline) {
        this.headline = headline;
    }
    public final void setIcon(NativeAd.Image icon) {
        this.icon = icon;
    }
    public final void setImages(List list) {
        this.images = list;
    }
    public final void setOverridesClicks(boolean overrideClicks) {
        this.overrideClicks = overrideClicks;
    }
    public final void setOverridesImpressions(boolean overrideImpressions) {
        this.overrideImpressions = overrideImpressions;
    }
    public final void setPrice(String price) {
        this.price = price;
    }
    public final void setStore(String store) {
        this.store = store;
    }
    public final void setStarRating(Double starRating) {
        this.starRating = starRating;
    }
    public final void setMediaView(AdMedia mediaView) {
        this.mediaView = mediaView;
    }
    public abstract void trackViews(View view, Map clickables, Map nonClickables);
}
