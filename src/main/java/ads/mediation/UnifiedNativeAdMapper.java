/*
 * Extends AdMapper with a native ad's body, headline, call-to-action, icon, image list and price,
 * each a private field behind a final getter and setter; it has no advertiser, store or star
 * rating, which NativeAdMapper holds.
 */
package ads.mediation;

import java.util.List;

import com.google.android.gms.ads.formats.NativeAd;

public abstract class UnifiedNativeAdMapper extends AdMapper {
    private String body, headline, callToAction;
    private NativeAd.Image icon;
    /**
     * Stored by reference without copying, so changes the caller later makes to the list show
     * through getImages.
     */
    private List images;
    private String price;
    public final String getBody() {
        return body;
    }
    public final String getHeadline() {
        return headline;
    }
    public final String getCallToAction() {
        return callToAction;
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
        images = list;
    }
    public final void setPrice(String price) {
        this.price = price;
    }
}
