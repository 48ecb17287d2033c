/*
 * Turns the GATT broadcasts sent by BluetoothLeService into BlueLeReceiverCallback calls.
 * getGattIntentFilter lists the seven handled actions for registering this receiver. onReceive
 * switches on the action and pulls the characteristic UUID, value bytes and status out of the
 * extras.
 */
package com.norrilor.bluetooth.receiver;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norrilor.bluetooth.service.BluetoothLeService;

import java.util.UUID;

/**
 * 把BluetoothLeService的广播转成BlueLeReceiverCallback的调用
 */
public class GattBroadcastReceiver extends BroadcastReceiver {

    /**
     * Fixed at construction; every handled broadcast goes to this one callback.
     */
    private final BlueLeReceiverCallback mCallback;

    public GattBroadcastReceiver(BlueLeReceiverCallback callback) {
        this.mCallback = callback;
    }

    /**
     * The actions BluetoothLeService sends and this receiver handles.
     */
    public static IntentFilter getGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CHARACTERISTIC_READ);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Actions outside the seven cases fall through with no callback. A null action would throw
        // in the String switch.
        switch (action) {
            case BluetoothLeService.ACTION_GATT_CONNECTED:
                mCallback.onConnected();
                break;
            case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                mCallback.onDisconnected();
                break;
            case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                // Both discovery outcomes reach the same callback method, told apart only by the
                // flag.
                mCallback.onDiscoverService(true);
                break;
            case BluetoothLeService.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL:
                mCallback.onDiscoverService(false);
                break;
            case BluetoothLeService.ACTION_GATT_CHARACTERISTIC_READ:
                // When the status extra is missing it defaults to GATT_FAILURE, so such a read is
                // reported as failed.
                mCallback.onCharacteristicRead(getUuid(intent),
                        intent.getByteArrayExtra(BluetoothLeService.ExtraByteValue),
                        intent.getIntExtra(BluetoothLeService.ExtraStatus, BluetoothGatt.GATT_FAILURE));
                break;
            case BluetoothLeService.ACTION_DATA_WRITE:
                mCallback.dataWrite(getUuid(intent),
                        intent.getByteArrayExtra(BluetoothLeService.ExtraByteValue),
                        intent.getIntExtra(BluetoothLeService.ExtraStatus, BluetoothGatt.GATT_FAILURE));
                break;
            case BluetoothLeService.ACTION_DATA_AVAILABLE:
                // Notifications carry no status, so only the UUID and bytes are passed on.
                mCallback.dataChanged(getUuid(intent),
                        intent.getByteArrayExtra(BluetoothLeService.ExtraByteValue));
                break;
        }
    }

    /**
     * The service stores the characteristic UUID as a Serializable.
     */
    @SuppressWarnings("deprecation")
    private static UUID getUuid(Intent intent) {
        // getSerializableExtra returns null when the extra is absent, and the cast then passes
        // that null on to the callback.
        return (UUID) intent.getSerializableExtra(BluetoothLeService.ExtraCharacteristicUUID);
    }
}
