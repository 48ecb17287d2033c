/*
 * Forwards each Bluetooth operation unchanged to the IConnection most recently passed to
 * setConnection. Callers can keep one object while the connection behind it is replaced. Every
 * other method dereferences mConnection, so calling one before setConnection throws
 * NullPointerException.
 */
package com.norrilor.bluetooth.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.norrilor.bluetooth.conn.IConnection;

/**
 * 蓝牙连接的持有者：把调用转给BluetoothLeHelper设置的IConnection
 */
public class BluetoothLeBin {

    /**
     * Set by BluetoothLeHelper once BluetoothLeService is bound and initialized.
     */
    private IConnection mConnection;

    /**
     * Replaces any earlier connection; later calls go to the new one.
     */
    public void setConnection(IConnection connection) {
        this.mConnection = connection;
    }

    public void connectImmediately(String address) {
        mConnection.connectImmediately(address);
    }

    public BluetoothGattService getGattService(String uuid) {
        return mConnection.getGattService(uuid);
    }

    public void setNotify(@NonNull BluetoothGattCharacteristic characteristic, boolean enabled) {
        mConnection.setNotify(characteristic, enabled);
    }

    public void writeCharacteristic(@NonNull BluetoothGattCharacteristic characteristic, byte[] data) {
        mConnection.writeCharacteristic(characteristic, data);
    }

    public void readCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        mConnection.readCharacteristic(characteristic);
    }

    /**
     * Only callable on API 21 and up. newMtu is passed on as given; any range check is left to the
     * connection.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void requestExchangeGattMtu(int newMtu) {
        mConnection.requestExchangeGattMtu(newMtu);
    }
}
