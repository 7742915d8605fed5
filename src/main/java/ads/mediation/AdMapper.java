/*
 * Abstract holder for a mediated ad's view state: an ad view, a media view, an AdMedia choices
 * object, an extras Bundle, and two flags saying whether impressions and clicks are overridden.
 * Subclasses must implement renderView, while the tracking hooks trackView, trackViews,
 * untrackView and untrackViews do nothing unless a subclass overrides them.
 */
package ads.mediation;

import android.os.Bundle;
import android.view.View;

import java.util.Map;

import adcore.AdMedia;

public abstract class AdMapper {
    protected Bundle extras;
    protected View adView;
    /**
     * Protected, so subclasses may set these flags directly as well as through the final setters.
     */
    protected boolean overrideImpressions, overrideClicks;
    private AdMedia adChoices;
    private View mediaView;
    private boolean muted;
    public AdMapper() {
        // Created at construction, so getExtras returns a usable Bundle that callers can add
        // entries to in place, unless a subclass replaces the field.
        extras = new Bundle();
    }
    public View getAdView() {
        return adView;
    }
    public final Bundle getExtras() {
        return extras;
    }
    public final boolean getOverrideClicks() {
        return overrideClicks;
    }
    public final boolean getOverrideImpressions() {
        return overrideImpressions;
    }
    public final AdMedia getAdChoices() {
        return adChoices;
    }
    public abstract void renderView(View view);
    public void trackView(View view) {
    }
    public boolean isMuted() {
        return muted;
    }
    public void untrackView() {
    }
    public final void setOverrideClicks(boolean overrideClicks) {
        this.overrideClicks = overrideClicks;
    }
    public final void setOverrideImpressions(boolean overrideImpressions) {
        this.overrideImpressions = overrideImpressions;
    }
    public void trackViews(View view, Map clickables, Map nonClickables) {
    }
    public void untrackViews(View view) {
    }
    public final void setAdChoices(AdMedia adChoices) {
        this.adChoices = adChoices;
    }
    public final void setMediaView(View mediaView) {
        this.mediaView = mediaView;
    }
    public final View getMediaView() {
        return mediaView;
    }
}
