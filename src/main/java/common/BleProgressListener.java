package common;

/**
 * Shows the "sending over BLE" overlay (BleManager.bleProgressListener). Called from worker
 * threads.
 */
public interface BleProgressListener {
    /**
     * @param visible      true to show the overlay, false to hide it
     * @param afterTimeout true when hidden at the end of the wait for a confirmation (or of the
     *                     minimum display time), false when shown or hidden on a confirmation
     */
    void setBleProgressVisible(boolean visible, boolean afterTimeout);
}
