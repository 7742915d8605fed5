package app.nativead;

import com.google.android.gms.internal.AdInteractionHandler;
import com.google.android.gms.internal.AdItem;

/**
 * One ad slot: its request, the listener its response goes to, and the optional handler of clicks.
 */
final class AdHolder {
    final Object request;
    final LoadListener loadListener;
    /**
     * Not set by the constructor, so it stays null until assigned; any reader has to allow for
     * null.
     */
    AdInteractionHandler interactionHandler;

    AdHolder(Object request, LoadListener loadListener) {
        this.request = request;
        this.loadListener = loadListener;
    }

    interface LoadListener {
        void onAdResponse(AdItem response);
    }
}
