/*
 * Receives GATT events for the connection that AndroidBleService opens and drives its life cycle.
 * On connect it records the address, stops scanning, starts service discovery and reports the
 * CONNECTED state; once discovery succeeds it enables notifications on CMD_LINE_UUID. Notified
 * frames are sorted by their first two bytes and passed to the service's weight or EMS handler. On
 * disconnect it closes the handle and restarts scanning, so the scan callback can connect again.
 */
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

            // Uses the handle stored by the scan callback; the service UUIDs are only available
            // for lookup after this discovery finishes.
            AndroidBleService.mConnectedBluetoothGatt.discoverServices();
            // 2: 已连接
            service.mainHandler.post(() ->
                    service.updateConnectionState(BluetoothProfile.STATE_CONNECTED));

            Intent intent = new Intent(AndroidBleService.ACTION_EVENT_CONNECTED);
            service.sendBroadcast(intent);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // 0: 已断开
            service.mainHandler.post(() -> service.updateConnectionState(BluetoothProfile.STATE_DISCONNECTED));
            // Closing nulls the shared handle before scanning restarts, so the next matching
            // advertisement opens a fresh connection.
            service.close();
            service.startLeScanCallback();
            Intent intent = new Intent(AndroidBleService.ACTION_EVENT_DISCONNECTED);
            service.sendBroadcast(intent);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Without this call the device sends no notifications, and onCharacteristicChanged
            // never fires.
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
            final byte[] received = characteristic.getValue();
            if (received == null) {
                return;
            }
            // Frames starting 0x55 0xAA go to weight handling and frames starting 0x55 0xAB go to
            // EMS handling; any other frame is dropped.
            int header = Tools.byte2Int(received[0]);
            int frameType = Tools.byte2Int(received[1]);
            if (header == 0X55 && frameType == 0XAA) {// 体脂
                service.handleWeightData(received);
            } else if (header == 0X55 && frameType == 0XAB) {// 电源
                service.handleEmsData(received);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
    }
}
