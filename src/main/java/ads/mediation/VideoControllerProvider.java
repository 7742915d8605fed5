package ads.mediation;

import com.google.android.gms.internal.hv0;

/**
 * Exposes a video controller for adapters that play video.
 */
public abstract interface VideoControllerProvider {
    public abstract hv0 getVideoController();
}
