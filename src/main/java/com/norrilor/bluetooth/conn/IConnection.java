/*
 * Declares the GATT connection operations the app uses: connecting by address, reconnecting, state
 * queries, characteristic read, write and notify, service lookup and MTU exchange.
 */
package com.norrilor.bluetooth.conn;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import java.util.List;

/**
 * 蓝牙连接操作的接口（目前主要是GATT）
 */
public interface IConnection {

    /**
     * Implementations need the BLUETOOTH permission for connect, connectImmediately and reconnect.
     * The annotations let lint flag callers that lack it.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    void connect(String address);

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    void connectImmediately(String address);

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    void reconnect();

    void disconnect();

    /**
     * In BluetoothLeConn this is derived from getConnectionState, whose values are the
     * BluetoothProfile state constants.
     */
    boolean isLinked();

    int getConnectionState();

    void setRefreshEnabled(boolean refreshEnabled);

    void setAutoConnect(boolean autoConnect);

    String getBluetoothDeviceAddress();

    String getBluetoothDeviceName();

    void writeCharacteristic(@NonNull BluetoothGattCharacteristic characteristic, byte[] data);

    void setNotify(@NonNull BluetoothGattCharacteristic characteristic, boolean enabled);

    void readCharacteristic(@NonNull BluetoothGattCharacteristic characteristic);

    List<BluetoothGattService> getSupportedGattServices();

    BluetoothGattService getGattService(String uuid);

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void requestExchangeGattMtu(int newMtu);
}
