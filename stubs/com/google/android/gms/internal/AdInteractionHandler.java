// Stand-in for the Mobile Ads SDK's ad interaction handler.
package com.google.android.gms.internal;

public interface AdInteractionHandler {
    void handleInteraction();
}
