package com.dorrivio.android.airscaleu.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.dorrivio.android.airscaleu.utils.Tools;

class BleGattCallback extends BluetoothGattCallback {
    private final AndroidBleService service;

    BleGattCallback(AndroidBleService service) {
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            AndroidBleService.deviceAddress = gatt.getDevice().getAddress();
            // Attempts to discover services after successful connection.
            service.stopLeScanCallback();// 连接后停止搜索

            AndroidBleService.mConnectedBluetoothGatt.discoverServices();
            // 2: 已连接
            service.mainHandler.post(() ->
                    service.updateConnectionState(2));

            Intent intent = new Intent(AndroidBleService.ACTION_EVENT_CONNECTED);
            service.sendBroadcast(intent);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // 0: 已断开
            service.mainHandler.post(() -> service.updateConnectionState(0));
            service.close();
            service.startLeScanCallback();
            Intent intent = new Intent(AndroidBleService.ACTION_EVENT_DISCONNECTED);
            service.sendBroadcast(intent);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.setACSNotification(service.CMD_LINE_UUID);
        }
    }

    @Override
    public void onCharacteristicRead(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicWrite(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(service.CMD_LINE_UUID)) {
            final byte[] recmessage = characteristic.getValue();
            if (recmessage == null) {
                return;
            }
            int key1 = Tools.byte2Int(recmessage[0]);
            int key2 = Tools.byte2Int(recmessage[1]);
            if (key1 == 0X55 && key2 == 0XAA) {// 体脂
                service.handleWeightData(recmessage);
            } else if (key1 == 0X55 && key2 == 0XAB) {// 电源
                service.handleEmsData(recmessage);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
    }
}
