/*
 * Lifecycle hooks an adapter receives for pause, resume and destroy, plus a builder that packs a
 * capabilities integer into a Bundle.
 */
package ads.mediation;

import android.os.Bundle;

public abstract interface AdapterLifecycle {
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onDestroy();
    public static final class CapabilitiesBuilder {
        private int capabilities;
        public final CapabilitiesBuilder setCapabilities(int cap) {
            capabilities = cap;
            return this;
        }
        public final Bundle toBundle() {
            Bundle extras = new Bundle();
            // Stored under the key "capabilities"; a builder whose setCapabilities was never
            // called writes 0.
            extras.putInt("capabilities", capabilities);
            return extras;
        }
    }
}
