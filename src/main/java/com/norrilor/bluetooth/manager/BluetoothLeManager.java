/*
 * Creates one BluetoothLeBin when the class loads and hands that same instance to every caller of
 * getBluetooth.
 */
package com.norrilor.bluetooth.manager;

/**
 * 全局唯一的BluetoothLeBin
 */
public class BluetoothLeManager {

    private static final BluetoothLeBin bluetooth = new BluetoothLeBin();

    public static BluetoothLeBin getBluetooth() {
        return bluetooth;
    }
}
