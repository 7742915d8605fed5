package com.obtera.ds.jokercontrol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.UUID;

/**
 * GATT UUIDs of the Joker fob as lower-case strings (compared ignoring case), and names for the
 * service and characteristic UUIDs met during discovery.
 */
public class GattUuids {
    /** Tytan service and characteristic, the same UUIDs the vehicle link serves (BleManager). */
    public static final String TYTAN_SERVICE = "cab33fa1-41dc-12b3-0945-28a614b77eee";
    public static final String TYTAN_CHARACTERISTIC = "8216ddc9-3bdc-c188-9f4d-23d210215809";
    public static final String DEVICE_NAME_CHARACTERISTIC = "00002a00-0000-1000-8000-00805f9b34fb";
    /**
     * The standard Client Characteristic Configuration descriptor, which is written to turn
     * notifications on.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * The Tytan service UUID as a fob advertises it in a complete 128-bit UUID list: 16 bytes,
     * least significant first (the bond labels in parseJokerBondAdvertisingData use the same order).
     */
    public static final byte[] JOKER_SERVICE_UUID_BYTES = advertisedBytes(TYTAN_SERVICE);

    /**
     * Keys must be lower case, because lookup lower-cases its argument before the get.
     */
    private static final HashMap<String, String> names = new HashMap<>();

    static {
        names.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        names.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        names.put(DEVICE_NAME_CHARACTERISTIC, "Device Name");
        names.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
        names.put(TYTAN_SERVICE, "Tytan Service");
        names.put(TYTAN_CHARACTERISTIC, "Tytan Characteristic");
    }

    public static String lookup(String uuid, String defaultName) {
        // A null uuid, and any uuid not in the table, gives defaultName.
        String name = uuid == null ? null : names.get(uuid.toLowerCase());
        return name == null ? defaultName : name;
    }

    static byte[] advertisedBytes(String uuid) {
        // Throws IllegalArgumentException on a malformed string. Called from a static initializer,
        // this would fail the loading of the class.
        UUID u = UUID.fromString(uuid);
        // The UUID's 16 bytes are reversed. For 00112233-4455-6677-8899-aabbccddeeff the result is
        // ff ee dd cc bb aa 99 88 77 66 55 44 33 22 11 00.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).array();
    }
}
