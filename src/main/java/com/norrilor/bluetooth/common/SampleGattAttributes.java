/*
 * Maps the GATT service, characteristic and descriptor UUIDs declared here to readable names. The
 * table is filled once in a static initializer and read through lookUp.
 */
package com.norrilor.bluetooth.common;

import java.util.HashMap;

/**
 * This class includes a small subset of standard GATT attributes for demonstration purposes.
 */
public class SampleGattAttributes {
    /**
     * Keys are the full lowercase 128-bit UUID strings below. Lookups match the exact text, so a
     * caller must use the same form and case.
     */
    private static HashMap<String, String> attributes = new HashMap<>();

    public final static String BC_SERVICE = "00002600-0000-1000-8000-00805f9b34fb";
    public final static String BC_COMMAND = "00007000-0000-1000-8000-00805f9b34fb";
    public final static String BC_DATA_TRANSMISSION = "0000ffc2-0000-1000-8000-00805f9b34fb";
    public final static String BC_BROADCAST_DATA = "0000ffc3-0000-1000-8000-00805f9b34fb";

    public final static String PASS_THROUGH_SERVICE = "0000ffb0-0000-1000-8000-00805f9b34fb";
    public final static String PASS_THROUGH_FFB1 = "00007001-0000-1000-8000-00805f9b34fb";
    public final static String PASS_THROUGH_FFB2 = "0000ffb2-0000-1000-8000-00805f9b34fb";

    public final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        // 此处添加支持的UUID及其名称的映射
        // Sample Services.默认的样例
        attributes.put(BC_SERVICE, "BestCode Service");
        attributes.put(BC_COMMAND, "Command Send");
        attributes.put(BC_DATA_TRANSMISSION, "Data Transmission");
        attributes.put(BC_BROADCAST_DATA, "Broadcast Data");

        // pass-through
        attributes.put(PASS_THROUGH_SERVICE, "Pass-Through Service");
        attributes.put(PASS_THROUGH_FFB1, "Pass-Through ffb1");
        attributes.put(PASS_THROUGH_FFB2, "Pass-Through ffb2");

        // Sample Characteristics.
        attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Descriptor Config");
    }

    /**
     * Returns the registered name for uuid, or defaultName when the UUID is not in the table. A
     * null uuid also yields defaultName, since HashMap accepts null keys and none is stored.
     */
    public static String lookUp(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }

    /**
     * Falls back to the UUID text itself, so a caller gets a displayable string for any non-null
     * uuid.
     */
    public static String lookUp(String uuid) {
        return lookUp(uuid, uuid);
    }
}
