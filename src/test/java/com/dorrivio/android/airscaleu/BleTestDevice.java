/*
 * Plays a BLE peripheral on Robolectric's Bluetooth shadows. The call order is prepare, then start
 * AndroidBleService, then connect or advertise, then send. prepare grants location, enables the
 * adapter and clears AndroidBleService's static connection fields. advertise hands a device to the
 * single registered LE scan callback. connect builds the fixture around the GATT the service
 * opened and reports a successful connection. The peripheral offers one primary service with a
 * notify channel, which carries a client configuration descriptor, and a write channel.
 */
package com.dorrivio.android.airscaleu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.dorrivio.android.airscaleu.service.AndroidBleService;
import com.norrilor.bluetooth.common.SampleGattAttributes;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

/** A BLE peripheral on Robolectric's Bluetooth shadows, found and connected by AndroidBleService. */
public final class BleTestDevice {
    /**
     * Descriptor the service must write the enable value into before send accepts a notification.
     */
    private static final UUID CCC = UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

    public final BluetoothDevice device;
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic notifyChannel = new BluetoothGattCharacteristic(
            UUID.fromString(SampleGattAttributes.PASS_THROUGH_FFB1), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    public final BluetoothGattCharacteristic writeChannel = new BluetoothGattCharacteristic(
            UUID.fromString(SampleGattAttributes.PASS_THROUGH_FFB2), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);

    private BleTestDevice(BluetoothDevice device) {
        this.device = device;
        // Takes the first GATT opened on this device. This relies on the service having called
        // connectGatt in reaction to advertise; with none open, get(0) throws.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(SampleGattAttributes.PASS_THROUGH_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The descriptor starts with no value, so send fails until the service has subscribed.
        notifyChannel.addDescriptor(new BluetoothGattDescriptor(CCC, 0));
        service.addCharacteristic(notifyChannel);
        service.addCharacteristic(writeChannel);
        // Discovery on this GATT will return the service, so the service under test finds both
        // channels.
        shadowOf(gatt).addDiscoverableService(service);
    }

    /** In @Before, before MainActivity / the service start. */
    public static void prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        // These fields are static and can carry a connection left over from an earlier test, so
        // they are reset here.
        AndroidBleService.mConnectionState = 0;
        AndroidBleService.mConnectedBluetoothGatt = null;
    }

    /** To the running service's scan callback. */
    public static BluetoothDevice advertise(String address, String name, byte[] scanRecord) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // -40 is passed as the signal strength; the callback is called directly, as a real scan
        // result would reach it.
        shadowOf(adapter()).getSingleLeScanCallback().onLeScan(device, -40, scanRecord);
        return device;
    }

    /** The service connects it, discovers its service and subscribes. */
    public static BleTestDevice connect(String address, String name) {
        // Advertises with a 62-byte scan record, and only then builds the fixture, because the
        // constructor needs the GATT opened by that advertisement.
        BleTestDevice d = new BleTestDevice(advertise(address, name, new byte[62]));
        // Reporting a successful connection lets the service's GATT callback go on to discovery
        // and subscription.
        shadowOf(d.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return d;
    }

    /** A notification (the service drops a repeat). */
    public void send(byte[] value) {
        // Arrays.equals is false for a null descriptor value, so sending before the service
        // subscribed fails the test.
        if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifyChannel.getDescriptor(CCC).getValue())) {
            throw new AssertionError("notifications not enabled");
        }
        notifyChannel.setValue(value);
        // Sets the bytes first, then calls the service's GATT callback directly, as the stack
        // would on a notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyChannel);
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }
}
