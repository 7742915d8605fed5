package app.nativead;

/**
 * Told of each click or touch on an ad's view.
 */
interface AdTracker {
    /**
     * Takes no arguments, so each tracker must already know which ad's view it belongs to.
     */
    void recordInteraction();
}
