/*
 * Click handler for an ad view that records every click on the tracker, then forwards it to the
 * owner's interaction handler when one is set.
 */
package app.nativead;

import android.view.View;

import com.google.android.gms.internal.AdInteractionHandler;

final class ClickListener implements View.OnClickListener {
    private AdHolder owner;
    private AdTracker tracker;

    ClickListener(AdHolder owner, AdTracker tracker) {
        this.owner = owner;
        this.tracker = tracker;
    }

    @Override
    public final void onClick(View view) {
        tracker.recordInteraction();
        // The field is read on each click, so a handler set on the owner later still receives
        // clicks.
        AdInteractionHandler handler = owner.interactionHandler;
        if (handler != null) {
            handler.handleInteraction();
        }
    }
}
