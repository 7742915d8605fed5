/*
 * Extends AdMapper with a native ad's body, advertiser, headline, icon, image list, price, store
 * and star rating, each a private field behind a final getter and setter; unlike
 * UnifiedNativeAdMapper it has no call-to-action.
 */
package ads.mediation;

import java.util.List;

import com.google.android.gms.ads.formats.NativeAd;

public abstract class NativeAdMapper extends AdMapper {
    private String body, advertiser, headline;
    private NativeAd.Image icon;
    /**
     * Stored by reference, so changes the caller later makes to the list show through getImages.
     */
    private List images;
    private String price, store;
    /**
     * A primitive double, so an unset rating reads as 0.0 and cannot be told apart from a real
     * rating of zero.
     */
    private double starRating;
    public final String getBody() {
        return body;
    }
    public final String getAdvertiser() {
        return advertiser;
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
    public final String getPrice() {
        return price;
    }
    public final double getStarRating() {
        return starRating;
    }
    public final String getStore() {
        return store;
    }
    public final void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }
    public final void setBody(String body) {
        this.body = body;
    }
    public final void setHeadline(String headline) {
        this.headline = headline;
    }
    public final void setIcon(NativeAd.Image icon) {
        this.icon = icon;
    }
    public final void setImages(List list) {
        images = list;
    }
    public final void setPrice(String price) {
        this.price = price;
    }
    public final void setStarRating(double starRating) {
        this.starRating = starRating;
    }
    public final void setStore(String store) {
        this.store = store;
    }
}
