package common;

/**
 * Screen that BleManager tells about BLE changes (BleManager.bleUiListener).
 */
public interface BleStateListener {
    /** The connection, advertising or in-range state changed. */
    void bleRefreshUI();

    /** Pairing ended: 1 paired, 2 refused by the unit, 3 timed out, 4 link lost. */
    void blePairFinish(int rc);

    /** A valet command went out by SMS after no BLE confirmation. */
    void refreshValetState();
}
