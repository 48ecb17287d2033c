/*
 * Implements IConnection by forwarding each call to one BluetoothLeService, adding the Context
 * that the service's connect needs. It holds no connection state of its own, so state queries
 * reflect the service at the moment of the call.
 */
package com.norrilor.bluetooth.conn;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.norrilor.bluetooth.service.BluetoothLeService;

import java.util.List;

/**
 * 蓝牙紧密连接之后的操作类
 */
public class BluetoothLeConn implements IConnection {
    private Context mContext;
    private BluetoothLeService mService;

    public BluetoothLeConn(Context context, BluetoothLeService service) {
        this.mContext = context;
        this.mService = service;
    }

    @Override
    public void connect(String address) {
        // The third argument is the only difference between connect and connectImmediately. Both
        // pass the stored Context and the same address.
        mService.connect(mContext, address, false);
    }

    @Override
    public void connectImmediately(String address) {
        mService.connect(mContext, address, true);
    }

    @Override
    public void reconnect() {
        mService.reconnect();
    }

    @Override
    public void disconnect() {
        mService.disconnect();
    }

    @Override
    public boolean isLinked() {
        // True only when the service reports BluetoothProfile.STATE_CONNECTED. The connecting and
        // disconnecting states count as not linked.
        return getConnectionState() == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public int getConnectionState() {
        return mService.getConnectionState();
    }

    @Override
    public void setRefreshEnabled(boolean refreshEnabled) {
        mService.setRefreshEnabled(refreshEnabled);
    }

    @Override
    public void setAutoConnect(boolean autoConnect) {
        mService.setAutoConnect(autoConnect);
    }

    @Override
    public String getBluetoothDeviceAddress() {
        return mService.getBluetoothDeviceAddress();
    }

    @Override
    public String getBluetoothDeviceName() {
        return mService.getBluetoothDeviceName();
    }

    @Override
    public void writeCharacteristic(@NonNull BluetoothGattCharacteristic characteristic, byte[] data) {
        mService.writeCharacteristic(characteristic, data);
    }

    @Override
    public void setNotify(@NonNull BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Turning notifications on or off maps to the service's setCharacteristicNotification.
        mService.setCharacteristicNotification(characteristic, enabled);
    }

    @Override
    public void readCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        mService.readCharacteristic(characteristic);
    }

    @Override
    public List<BluetoothGattService> getSupportedGattServices() {
        return mService.getSupportedGattServices();
    }

    @Override
    public BluetoothGattService getGattService(String uuid) {
        // Passes the UUID on as a string, exactly as the caller gave it.
        return mService.getGattService(uuid);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void requestExchangeGattMtu(int newMtu) {
        // Carries the same API-level requirement as the interface, because the platform offers
        // GATT MTU exchange only from Lollipop on.
        mService.requestExchangeGattMtu(newMtu);
    }
}
