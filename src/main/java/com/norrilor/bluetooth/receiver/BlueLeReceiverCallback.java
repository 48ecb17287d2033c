package com.norrilor.bluetooth.receiver;

import java.util.UUID;

/**
 * BluetoothLeService广播的回调（由GattBroadcastReceiver调用，在主线程）
 */
public interface BlueLeReceiverCallback {

    void onConnected();

    void onDisconnected();

    /**
     * @param success false when service discovery failed
     */
    void onDiscoverService(boolean success);

    void onCharacteristicRead(UUID characteristicUuid, byte[] value, int status);

    /**
     * A write was acknowledged; value is the value written.
     */
    void dataWrite(UUID characteristicUuid, byte[] value, int status);

    /**
     * A notification arrived.
     */
    void dataChanged(UUID characteristicUuid, byte[] value);
}
