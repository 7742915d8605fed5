package common;

/**
 * The BLE unit paired with one vehicle. Stored by Common as JSON under
 * key_ble_device_in_vehicle_&lt;i&gt;, so the field names are the JSON keys.
 */
public class VehicleBleRecord {
    /**
     * Renaming any field changes its JSON key, so records already stored would no longer fill it.
     */
    public int vehicleId;
    /** MAC address of the unit. */
    public String address;
    /** Central ID of the unit, 16 upper-case hex digits. */
    public String centralId;
    /** GATT device name of the unit. */
    public String name;
    /** Title of the vehicle. */
    public String label;
    /** Bond ID, 8 hex digits. */
    public String bondId;
    public boolean aclConnected;
    public boolean bleUseEnabled;
    public boolean jokerEnabled;
    public boolean jokerMovingEnabled;
    public boolean jokerManConfirmed;
    public boolean rangeEnabled;
}
