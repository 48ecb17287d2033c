/*
 * Runs a bound Android service that owns one Bluetooth LE GATT client and relays its events as
 * intent broadcasts. A caller binds, gets the instance through LocalBinder, calls initialize to
 * obtain the adapter, then connects to a device address. A successful connection starts service
 * discovery automatically, and the GATT callbacks for connection changes, discovery,
 * notifications, reads and writes become broadcasts sent through the context given to connect.
 * Read, write and notification requests check the characteristic first, and their results come
 * back only as broadcasts. The connection state is shared between callers and the GATT callbacks
 * under the callback object's monitor, and unbinding closes the client.
 */
package com.norrilor.bluetooth.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.norrilor.bluetooth.common.SampleGattAttributes;
import com.norrilor.lib.log.Logger;
import com.norrilor.lib.utils.ArrayUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothLeService extends Service {

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address from the most recent connect call; close does not clear it, so reconnect and the
     * reuse check in connect still see it afterwards.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Taken from the device when a new client is created; may be null, and is used for the log
     * lines and getBluetoothDeviceName.
     */
    private String mBluetoothDeviceName;
    /**
     * Current GATT client; null before the first connect and after close.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Holds one of the STATE_* values below, written by connect, close and the connection
     * callback.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Context from the latest connect call; every broadcast and reconnect go through it.
     */
    private Context mContext;
    /**
     * When true, connect and disconnect both clear the device's cached attribute table through
     * refreshDeviceCache.
     */
    private boolean refreshEnabled = true;
    /**
     * Passed as the autoConnect flag of connectGatt, so changing it affects only clients created
     * later.
     */
    private boolean autoConn = false;

    /**
     * Intent actions that listeners register for; the broadcast helpers send them with no extras
     * or with the Extra* keys below.
     */
    public final static String ACTION_GATT_DISCONNECTED_OTA = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_OTA";
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_CONNECTING = "com.example.bluetooth.le.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_CONNECT_OTA = "com.example.bluetooth.le.ACTION_GATT_CONNECT_OTA";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED_OTA = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_OTA";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_CHARACTERISTIC_ERROR = "com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_ERROR";
    public final static String ACTION_DATA_WRITE = "com.example.bluetooth.le.ACTION_WRITE";
    public final static String ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL = "com.example.bluetooth.le.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL";
    public final static String ACTION_GATT_CHARACTERISTIC_READ = "com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_READ";
    public final static String ACTION_OTA_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_OTA_DATA_AVAILABLE";
    /**
     * Bundle keys: the characteristic value as a byte array, its UUID as a Serializable, and the
     * int GATT status for reads and writes.
     */
    public final static String ExtraByteValue = "com.gojeAnd.lib.bluetooth.service.Extra_Byte_Value";
    public final static String ExtraCharacteristicUUID = "com.gojeAnd.lib.bluetooth.service.Extra_Characteristic_UUID";
    public final static String ExtraStatus = "com.gojeAnd.lib.bluetooth.service.Extra_Status";
    /**
     * Service-level states, kept separate from the BluetoothProfile values and mapped from them in
     * onConnectionStateChange.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * The same binder is returned on every bind.
     */
    private final IBinder mBinder = new LocalBinder();


    public class LocalBinder extends Binder {
        /**
         * Hands the bound caller the service instance itself, so it can call the public methods
         * directly.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i("BluetoothLeService onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases the client, so the next connect builds a new one even when
        // newConnection is false.
        close();
        Logger.i("BluetoothLeService onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before the other methods do anything, since connect, disconnect, read, write
     * and notification calls return quietly while the adapter is null. The manager is cached after
     * the first success, but the adapter is fetched again on each call.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Logger.e("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Logger.e("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public void connect(Context context, final String address, boolean newConnection) {
        mContext = context;

        // A missing adapter or address makes the call a silent no-op; mContext has already been
        // replaced.
        if (mBluetoothAdapter == null || address == null) return;

        // Closing first nulls the client and resets the state, so the reuse branch below cannot
        // run and a fresh client is created.
        if (newConnection) {
            close();
        }

        // Reuse path: with newConnection false, the same address as before and an open client (for
        // example after disconnect), the existing client is asked to connect again instead of
        // creating another.
        if (!newConnection && mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Logger.dataLog("Trying to use an existing BluetoothGatt for connection.");
            // The state moves to connecting only if the client accepted the request; either way
            // the method returns here.
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
            }
            return;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) return;

        // Set before the request, so a quick connection callback is not overwritten.
        mConnectionState = STATE_CONNECTING;
        mBluetoothGatt = device.connectGatt(context, autoConn, mGattCallback);
        // Clears the device cache after new connection

        if (refreshEnabled) {
            refreshDeviceCache(mBluetoothGatt);
        }

        // Recorded only after the request, so a failed lookup leaves the previous address and name
        // in place.
        mBluetoothDeviceAddress = address;
        mBluetoothDeviceName = device.getName();
        Logger.dataLog("[" + mBluetoothDeviceName + "|" + mBluetoothDeviceAddress + "]: Connection request sent.");
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public void reconnect() {

        // Acts only when fully disconnected and both an address and a context are remembered; it
        // passes true so any leftover client is closed first.
        if (mBluetoothDeviceAddress != null && mContext != null && mConnectionState == STATE_DISCONNECTED) {
            connect(mContext, mBluetoothDeviceAddress, true);
        }
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        // The cache is cleared before the disconnect request is sent.
        if (refreshEnabled) {
            refreshDeviceCache(mBluetoothGatt);
        }

        // Unlike close, this keeps the client open; the outcome arrives as a disconnected
        // callback, and connect with newConnection false can reuse the client later.
        mBluetoothGatt.disconnect();
        Logger.dataLog("[" + mBluetoothDeviceName + "|" + mBluetoothDeviceAddress + "]: Disconnection request sent.");
    }

    /**
     * Looks up a method named refresh on the client by reflection and returns its boolean result.
     * Any exception during lookup or invocation is logged and reported as false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                boolean result = ((Boolean) method.invoke(gatt)).booleanValue();
                Logger.d("Refresh Device BluetoothGatt Cache - " + result);
                return result;
            }
        }
        catch (Exception e) {
            Logger.i("An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * Read by later connect and disconnect calls only.
     */
    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConn = autoConnect;
    }

    /**
     * Started from the connected callback; the result arrives in onServicesDiscovered.
     */
    private void discoverServices(){
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        Logger.dataLog("[" + mBluetoothDeviceName + "|" + mBluetoothDeviceAddress + "]: Service discovery request sent.");
        mBluetoothGatt.discoverServices();
    }

    /**
     * Retries requestMtu until the stack accepts the request, up to five times. Example: if the
     * first two calls return false and the third true, the loop runs three times and leaves
     * maxAttempts at 2 with status 0.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void requestExchangeGattMtu(int mtu) {
        int maxAttempts = 5;
        boolean success = false;

        // repeat request up to 5 times until it is accepted
        while(!success && maxAttempts > 0){
            success = mBluetoothGatt.requestMtu(mtu);

            maxAttempts--;
        }

        // The logged status is 1 only when all five attempts were refused; the MTU actually
        // granted is reported later in onMtuChanged.
        int status = !success ? 1 : 0;
        Logger.dataLog(String.format(Locale.getDefault(), "[%1$s|%2$s]: %3$s request, MTU: %4$d, Status: %5$d",
                mBluetoothDeviceName, mBluetoothDeviceAddress,"Exchange GATT MTU", mtu, status));
    }

    /**
     * One callback instance serves every client created in connect; the object also serves as the
     * lock for mConnectionState.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the new state is examined; the status argument is not consulted.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized(mGattCallback) {
                    mConnectionState = STATE_CONNECTED;
                }

                broadcastConnectionUpdate(ACTION_GATT_CONNECTED);
                Logger.dataLog("[" + mBluetoothDeviceName + "|" + mBluetoothDeviceAddress + "]: Connection established.");

                // Discovery starts on every connection, so listeners receive either
                // ACTION_GATT_SERVICES_DISCOVERED or ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL
                // without asking for it.
                discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized(mGattCallback) {
                    mConnectionState = STATE_DISCONNECTED;
                }

                broadcastConnectionUpdate(ACTION_GATT_DISCONNECTED);
                Logger.dataLog("[" + mBluetoothDeviceName + "|" + mBluetoothDeviceAddress + "]: Disconnected.");
            }

            // A separate check from the chain above; the connecting state is mapped and broadcast
            // the same way.
            if(newState==BluetoothProfile.STATE_CONNECTING){
                synchronized(mGattCallback) {
                    mConnectionState = STATE_CONNECTING;
                }

                broadcastConnectionUpdate(ACTION_GATT_CONNECTING);
                Logger.dataLog("[" + mBluetoothDeviceName + "|" + mBluetoothDeviceAddress + "]: Connection establishing.");
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Any status other than GATT_SUCCESS yields the unsuccessful broadcast, with the code
            // appearing only in the log.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastConnectionUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                Logger.dataLog("[" + mBluetoothDeviceName + "|" + mBluetoothDeviceAddress + "]: Service discovery status - Success.");

            } else {
                broadcastConnectionUpdate(ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL);
                Logger.dataLog("[" + mBluetoothDeviceName + "|" + mBluetoothDeviceAddress + "]: Service discovery status - Failed with error code: " + status + ".");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The broadcast goes out first with the raw value and UUID; the names resolved below
            // feed only the log line.
            broadcastNotifyUpdate(characteristic);

            String uuid = characteristic.getService().getUuid().toString();
            String serviceName = SampleGattAttributes.lookUp(uuid, uuid);

            uuid = characteristic.getUuid().toString();
            String characteristicName = SampleGattAttributes.lookUp(uuid, uuid);

            Logger.dataLog("[" + serviceName + "|" + characteristicName + "]: Notification received with value, ["
                    + ArrayUtils.byteArray2Hex(characteristic.getValue()) + "].");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getService().getUuid().toString();
            String serviceName = SampleGattAttributes.lookUp(uuid, uuid);

            uuid = characteristic.getUuid().toString();
            String characteristicName = SampleGattAttributes.lookUp(uuid, uuid);

            // Sends ACTION_DATA_WRITE with the characteristic's value, UUID and the write status.
            broadcastWriteUpdate(characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            String uuid = characteristic.getService().getUuid().toString();
            String serviceName = SampleGattAttributes.lookUp(uuid, uuid);

            uuid = characteristic.getUuid().toString();
            String characteristicName = SampleGattAttributes.lookUp(uuid, uuid);

            // Sends ACTION_GATT_CHARACTERISTIC_READ with the value, UUID and read status.
            broadcastReadUpdate(characteristic, status);
        }

        @Override
        public void onMtuChanged (BluetoothGatt gatt, int mtu, int status) {
            Logger.dataLog(String.format(Locale.getDefault(), "[%1$s|%2$s]: %3$s request completed, MTU: %4$d, Status: %5$d",
                    mBluetoothDeviceName, mBluetoothDeviceAddress,"Exchange GATT MTU", mtu, status));
        }
    };

    /**
     * Connection and discovery events carry only the action, with no extras.
     */
    private void broadcastConnectionUpdate(final String action) {
        final Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }

    /**
     * Notifications carry the value and UUID but no status.
     */
    private void broadcastNotifyUpdate(final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        Bundle bundle = new Bundle();
        bundle.putByteArray(ExtraByteValue, characteristic.getValue());
        bundle.putSerializable(ExtraCharacteristicUUID, characteristic.getUuid());
        intent.putExtras(bundle);

        mContext.sendBroadcast(intent);
    }

    private void broadcastReadUpdate(final BluetoothGattCharacteristic characteristic, int status) {
        final Intent intent = new Intent(ACTION_GATT_CHARACTERISTIC_READ);

        Bundle bundle = new Bundle();
        bundle.putByteArray(ExtraByteValue, characteristic.getValue());
        bundle.putSerializable(ExtraCharacteristicUUID, characteristic.getUuid());
        bundle.putInt(ExtraStatus, status);

        intent.putExtras(bundle);
        mContext.sendBroadcast(intent);
    }

    private void broadcastWriteUpdate(final BluetoothGattCharacteristic characteristic, int status) {
        final Intent intent = new Intent(ACTION_DATA_WRITE);
        Bundle bundle = new Bundle();
        bundle.putByteArray(ExtraByteValue, characteristic.getValue());
        bundle.putSerializable(ExtraCharacteristicUUID, characteristic.getUuid());
        bundle.putInt(ExtraStatus, status);
        intent.putExtras(bundle);

        mContext.sendBroadcast(intent);
    }

    /**
     * Returns null, not an empty list, when there is no client; the list reflects only what
     * discovery has found so far.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string; a missing client
     * gives null.
     */
    public BluetoothGattService getGattService(String uuid) {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getService(UUID.fromString(uuid));
    }


    /**
     * Nothing is sent if the adapter or client is missing or the characteristic lacks the read
     * property; otherwise the value returns later as ACTION_GATT_CHARACTERISTIC_READ.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        // The service and characteristic names are used only in the log line.
        String uuid = characteristic.getService().getUuid().toString();
        String serviceName = SampleGattAttributes.lookUp(uuid, uuid);

        uuid = characteristic.getUuid().toString();
        String characteristicName = SampleGattAttributes.lookUp(uuid, uuid);

        final int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return;
        }

        Logger.dataLog("[" + serviceName + "|" + characteristicName + "]: Read request sent.");
        mBluetoothGatt.readCharacteristic(characteristic);

    }

    /**
     * Stores content in the characteristic and sends it; the result returns as ACTION_DATA_WRITE.
     * The hex text for the log is built before the property check.
     */
    public void writeCharacteristic(@NonNull BluetoothGattCharacteristic characteristic, byte[] content) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        String uuid = characteristic.getService().getUuid().toString();
        String serviceName = SampleGattAttributes.lookUp(uuid, uuid);

        uuid = characteristic.getUuid().toString();
        String characteristicName = SampleGattAttributes.lookUp(uuid, uuid);
        String value = ArrayUtils.byteArray2Hex(content);

        final int charaProp = characteristic.getProperties();
        // Either write property is enough: a characteristic with only PROPERTY_WRITE_NO_RESPONSE
        // passes, while one with only PROPERTY_READ returns without writing.
        if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE |BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return;
        }

        Logger.dataLog("[" + serviceName + "|" + characteristicName + "]: Write request sent with value, ["
                + value + "].");

        // The value is set on the characteristic first because writeCharacteristic sends whatever
        // value the characteristic holds.
        characteristic.setValue(content);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Two steps: writes the client characteristic configuration descriptor on the device, if the
     * characteristic has one, then registers for notifications locally.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        String uuid = characteristic.getService().getUuid().toString();
        String serviceName = SampleGattAttributes.lookUp(uuid, uuid);

        uuid = characteristic.getUuid().toString();
        String characteristicName = SampleGattAttributes.lookUp(uuid, uuid);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
                .fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            // The descriptor name is resolved only for the log.
            String descriptorName = SampleGattAttributes.lookUp(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG
                    , SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

            if (enabled) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);

                Logger.dataLog("[" + serviceName + "|" + characteristicName + "|" + descriptorName + "]: " +
                        "Write request sent with value, [" + ArrayUtils.byteArray2Hex(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) +
                        "].");
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);

                Logger.dataLog("[" + serviceName + "|" + characteristicName + "|" + descriptorName + "]: " +
                        "Write request sent with value, [" + ArrayUtils.byteArray2Hex(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) + "].");
            }
        }

        if (enabled) {
            Logger.dataLog("[" + serviceName + "|" + characteristicName + "]: Start notification request sent.");
        } else {
            Logger.dataLog("[" + serviceName + "|" + characteristicName + "]: Stop notification request sent.");
        }

        // Local registration happens even when the descriptor was absent, in which case nothing is
        // written to the device.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Reads under the same monitor the callback and close use when they change the state.
     */
    public int getConnectionState() {
        int connectionState;

        synchronized (mGattCallback) {
            connectionState = mConnectionState;
        }

        return connectionState;
    }

    /**
     * Still returns the last address after disconnect or close.
     */
    public String getBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    public String getBluetoothDeviceName() {
        return mBluetoothDeviceName;
    }

    /**
     * After this, getSupportedGattServices and getGattService return null and connect must build a
     * new client.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            // A closed client gets no disconnect callback.
            synchronized (mGattCallback) {
                mConnectionState = STATE_DISCONNECTED;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("BluetoothLeService onCreate");
    }

    /**
     * Lifecycle hooks only log; the client itself is released in onUnbind.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("BluetoothLeService onDestroy");
    }

}
