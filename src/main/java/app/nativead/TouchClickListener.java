/*
 * Touch handler that records every touch event on the tracker and forwards it to the owner's
 * interaction handler when one is set.
 */
package app.nativead;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.internal.AdInteractionHandler;

final class TouchClickListener implements View.OnTouchListener {
    private AdHolder owner;
    private AdTracker tracker;

    TouchClickListener(AdHolder owner, AdTracker tracker) {
        this.owner = owner;
        this.tracker = tracker;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        tracker.recordInteraction();
        AdInteractionHandler handler = owner.interactionHandler;
        if (handler != null) {
            handler.handleInteraction();
            // Both branches return false, leaving the event unconsumed, so the view still runs its
            // normal touch and click handling.
            return false;
        }
        return false;
    }
}
