/*
 * Implemented by objects that can hand out a VideoController for their ad.
 */
package ads.mediation;

import com.google.android.gms.ads.VideoController;

public abstract interface VideoControllerProvider {
    public abstract VideoController getVideoController();
}
