/*
 * Runs a bound Android service that scans for Bluetooth LE scales and relays what they send. The
 * scan callback either reads data straight from the advertisement of the device named by
 * DORRIVIO_DEVICE_NAME, or opens a GATT connection to a device whose name is in DEVICE_NAME_LIST.
 * BleGattCallback then discovers services, enables notifications on CMD_LINE_UUID and routes
 * incoming frames back to handleWeightData or handleEmsData. Weight frames leave as broadcasts and
 * EMS frames go to a listener on the main thread, while outgoing bytes are written to
 * DATA_LINE_UUID from one background thread. Connection state and the GATT handle are static
 * fields shared with the callback, and a disconnect closes the handle and restarts scanning.
 */
package com.dorrivio.android.airscaleu.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dorrivio.android.airscaleu.bean.EmsDataBean;
import com.dorrivio.android.airscaleu.data.DataPreference;
import com.dorrivio.android.airscaleu.utils.Tools;
import com.norrilor.bluetooth.common.SampleGattAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AndroidBleService extends Service {

    private static final String TAG = "";

    private BluetoothManager mBluetoothManager;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Names for which the scan callback opens a GATT connection; List.contains uses equals, so a
     * name must match exactly, including case.
     */
    private static final List<String> DEVICE_NAME_LIST = new ArrayList<String>() {{
            add("Android scale");
            add("yeshmscale");
            add("AirScale");
            add("AirScale+");
            add("");// 蓝牙名
            add("");// 蓝牙名
            add("Airscale");
        }};

    /**
     * Written by BleGattCallback with the remote address each time a connection comes up.
     */
    public static String deviceAddress = null;

    /**
     * Static and volatile because the scan callback, BleGattCallback, WriteRunnable and
     * isBluetoothConnected all read it from different threads. The values 0, 1 and 2 equal
     * BluetoothProfile's DISCONNECTED, CONNECTING and CONNECTED, which BleGattCallback passes
     * straight to updateConnectionState.
     */
    public static volatile int mConnectionState;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    // 电源设备的蓝牙名
    private final String DORRIVIO_DEVICE_NAME = "upower scale";

    /**
     * getACSCharacteristic looks up both characteristics under this service, so a device without
     * it yields no notifications and no writes.
     */
    private final UUID SERVICE_UUID = UUID.fromString(SampleGattAttributes.PASS_THROUGH_SERVICE); // 主服务的一个
    /**
     * 实时数据和指令接受通道
     */
    final UUID CMD_LINE_UUID = UUID.fromString(SampleGattAttributes.PASS_THROUGH_FFB1); // 主服务的一个
    /**
     * 写入指令的通道
     */
    private final UUID DATA_LINE_UUID = UUID.fromString(SampleGattAttributes.PASS_THROUGH_FFB2); // 主服务的一个

    /**
     * Descriptor that setCharacteristicNotification writes with ENABLE_NOTIFICATION_VALUE so the
     * device starts sending notifications.
     */
    private final UUID CCC = UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

    /**
     * The thread and handler are created in onCreate and dropped in onDestroy; writeData posts
     * every outgoing write to this handler.
     */
    private HandlerThread mBluetoothWriteThread = null;
    private Handler mBluetoothWriteHandler = null;
    Handler mainHandler = new Handler();
    /**
     * Set by the scan callback from connectGatt and cleared only by close().
     */
    public static volatile BluetoothGatt mConnectedBluetoothGatt;
    private OnBluetoothStatusListener bluetoothStatusListener;
    private OnEmsDataListener emsDataListener;

    public static final String ACTION_SCAN_RESULT = "com.dorrivio.ems.action_scan_result";

    public static final String ACTION_DATA_RECEIVED = "com.dorrivio.ems.action_data_received";
    public static final String ACTION_EVENT_CONNECTED = "com.dorrivio.ems.action_event_connected";
    public static final String ACTION_EVENT_DISCONNECTED = "com.dorrivio.ems.action_event_disconnected";
    public static final String EXTRA_BUFFER_RECEIVED = "BLUETOOTH_EXTRA_BUFFER_RECEIVED";

    private IBinder binder = new AndroidBleBinder();

    /**
     * Last weight frame that was broadcast, kept so that identical repeats are dropped.
     */
    private byte[] receiveBufByte = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The write thread is started before anything can post to it, and the adapter is fetched
        // before enableBluetooth reads it.
        mBluetoothWriteThread = new HandlerThread("Bluetooth write thread");
        mBluetoothWriteThread.start();
        mBluetoothWriteHandler = new Handler(mBluetoothWriteThread.getLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("");
        registerReceiver(serviceReceiver, intentFilter);

        initialize();
        enableBluetooth();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(serviceReceiver);
        if (mBluetoothWriteThread != null) {
            mBluetoothWriteThread.quit();
            mBluetoothWriteThread = null;
        }
        mBluetoothWriteHandler = null;
        // Drops pending enableBluetooth retries and posted state updates so they cannot run after
        // the service is gone.
        mainHandler.removeCallbacksAndMessages(null);
        stopLeScanCallback();
        close();
        mConnectionState = STATE_DISCONNECTED;
    }

    public void initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        // getAdapter returns null on a device without Bluetooth, which the callers below check
        // for.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    public void enableBluetooth() {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "enableBluetooth bluetoothAdapter null");
            return;
        }
        if (mBluetoothAdapter.isEnabled()) {
            startLeScanCallback();
        } else {
            // enable() only starts switching the radio on, so this method calls itself again every
            // 800 ms until isEnabled is true and scanning can begin.
            mBluetoothAdapter.enable();
            // 稍微延时后扫描
            mainHandler.postDelayed(this::enableBluetooth, 800);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = (advDevice, rssi, scanRecord) -> {
        // Ignores every advertisement while a connection is opening or open, so only one device is
        // connected at a time.
        if (mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED)
            return;
        String name = advDevice.getName();

        if (DORRIVIO_DEVICE_NAME.equals(name)) { // 电源
            // The record is turned into hex and characters 22 to 37 are cut out, which is 16 hex
            // digits: bytes 11 to 18 of the raw scan record, giving an 8-byte payload.
            String serviceData = DataDecodeUtil.bytesToHex(scanRecord);
            String str = serviceData.substring(22, 38);

            byte[] res = DataDecodeUtil.hexStringToByteArray(str);
            if (Tools.isByteArrayEquals(res, this.lastBufByte))// 防止重复数据
                return;
            this.lastBufByte = res;

            // This device is never connected; each new advertised payload goes out as an
            // ACTION_SCAN_RESULT broadcast.
            Intent intent = new Intent(ACTION_SCAN_RESULT);
            intent.putExtra("BLUETOOTH_EXTRA_BUFFER_RECEIVED", res);
            sendBroadcast(intent);
            return;
        }
        if (!DEVICE_NAME_LIST.contains(name))
            return;
        // The state becomes CONNECTING before connectGatt, so further scan results return early at
        // the top of this callback.
        updateConnectionState(STATE_CONNECTING);
        mConnectedBluetoothGatt = advDevice.connectGatt(AndroidBleService.this, false, this.mGattCallback,
                BluetoothDevice.TRANSPORT_LE);
    };

    final void startLeScanCallback() {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "startLeScanCallback mBluetoothAdapter null");
            return;
        }
        // Stopping first lets this be called again to restart the scan, for example after a
        // disconnect.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    final void stopLeScanCallback() {
        if (mBluetoothAdapter == null) {
            return;
        }
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    final void updateConnectionState(int state) {
        mConnectionState = state;
        Log.e("updateConnectionState", " == " + mConnectionState);
        // The state is stored even when no listener is attached.
        if (bluetoothStatusListener == null)
            return;
        switch (state) {
            case STATE_DISCONNECTED:
                bluetoothStatusListener.onDisconnected();
                break;
            case STATE_CONNECTING:
                bluetoothStatusListener.onConnecting();
                break;
            case STATE_CONNECTED:
                bluetoothStatusListener.onConnected();
                break;
            default:
        }
    }

    private final BluetoothGattCallback mGattCallback = new BleGattCallback(this);

    /**
     * 校验通过且与上次不同的体重数据以广播发出
     */
    final void handleWeightData(byte[] buffer) {
        // A frame is broadcast only if it has at least 8 bytes, Tools.checkBufferSum accepts it,
        // and it differs from the previous accepted frame.
        if (buffer == null || buffer.length < 8)
            return;
        boolean checkSumResult = Tools.checkBufferSum(buffer);
        if (!checkSumResult) {
            Log.e(TAG, "handleWeightData check num: false");
        } else {
            if (Tools.isByteArrayEquals(buffer, receiveBufByte))// 防止重复数据
                return;
            receiveBufByte = buffer;
            Intent intent = new Intent(ACTION_DATA_RECEIVED);
            intent.putExtra(EXTRA_BUFFER_RECEIVED, buffer);
            sendBroadcast(intent);
        }
    }

    final void handleEmsData(byte[] buffer) {
        if (buffer == null || buffer.length < 8)
            return;
        // decodeEmsData fills and returns one static bean, so every listener call receives the
        // same object, overwritten by each later frame.
        EmsDataBean emsData = DataDecodeUtil.decodeEmsData(buffer);
        OnEmsDataListener listener = emsDataListener;
        if (listener != null) {
            // The listener is read into a local first, so a removeEmsDataListener call before the
            // post runs does not affect this callback.
            mainHandler.post(() -> listener.onCallback(emsData));
        }
    }

    public void close() {
        if (mConnectedBluetoothGatt == null) {
            return;
        }
        // Closing releases the GATT client; nulling the field marks the service as unconnected for
        // WriteRunnable and checkBluetoothState.
        mConnectedBluetoothGatt.close();
        mConnectedBluetoothGatt = null;
    }

    /**
     * Called from onServicesDiscovered; returns false if there is no connection or the
     * characteristic is missing, otherwise the result of the descriptor write.
     */
    final boolean setACSNotification(UUID characteristicUuid) {
        if (mBluetoothAdapter == null || mConnectedBluetoothGatt == null) {
            Log.e(TAG, "setACSNotification BluetoothAdapter null");
            return false;
        }
        BluetoothGattCharacteristic characteristic = getACSCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Log.e(TAG, "Characteristic is null!");
            return false;
        }
        return setCharacteristicNotification(characteristic, true);
    }

    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mConnectedBluetoothGatt == null) {
            Log.e(TAG, "setCharacteristicNotification BluetoothAdapter null");
            return false;
        }
        // Enabling locally only routes notifications to the callback; the CCC descriptor write
        // below is what tells the device to send them.
        mConnectedBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return mConnectedBluetoothGatt.writeDescriptor(descriptor);
    }

    private BluetoothGattCharacteristic getACSCharacteristic(UUID characteristicUuid) {
        if (mBluetoothAdapter == null || mConnectedBluetoothGatt == null) {
            Log.e(TAG, "getACSCharacteristic BluetoothAdapter not initialized");
            return null;
        }
        BluetoothGattService service = mConnectedBluetoothGatt.getService(SERVICE_UUID);
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(characteristicUuid);
    }

    /**
     * Runs on the write thread, so the connection is checked when the write runs, not when it was
     * queued; a write queued before a disconnect shows a Toast instead.
     */
    class WriteRunnable implements Runnable {

        private byte[] writeBluetoothValue = null;

        public WriteRunnable() {
        }

        public WriteRunnable(byte[] writeBluetoothValue) {
            this.writeBluetoothValue = writeBluetoothValue;
        }

        @Override
        public void run() {
            if (mConnectedBluetoothGatt != null && mConnectionState == STATE_CONNECTED) {
                BluetoothGattCharacteristic writeCharacteristic = getACSCharacteristic(DATA_LINE_UUID);
                if (writeCharacteristic == null) {
                    Log.e(TAG, "write data: writeCharacteristic is null");
                    return;
                }
                writeCharacteristic.setValue(writeBluetoothValue);
                mConnectedBluetoothGatt.writeCharacteristic(writeCharacteristic);
            } else {
                Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("".equals(action)) {
                changeWeightUnit();
            }
        }
    };

    /**
     * Lets a bound client get this service instance directly through getService.
     */
    public class AndroidBleBinder extends Binder {
        public AndroidBleService getService() {
            return AndroidBleService.this;
        }
    }

    /**
     * Last advertisement payload broadcast for the device named by DORRIVIO_DEVICE_NAME, used to
     * drop repeats.
     */
    private byte[] lastBufByte = null;

    private void changeWeightUnit() {
        String unit = DataPreference.getInstance(getApplicationContext()).getWeightUnit();
        byte[] buf = "".equals(unit) ? new byte[]{} :
                new byte[]{};
        writeData(buf);
    }

    /**
     * With no GATT handle it resets to disconnected, restarts scanning and broadcasts
     * ACTION_EVENT_DISCONNECTED; otherwise it asks the existing handle to reconnect.
     */
    public void checkBluetoothState() {
        if (mConnectedBluetoothGatt == null) {
            Log.e("checkBluetoothState", "gatt null");
            mainHandler.post(() -> updateConnectionState(STATE_DISCONNECTED));
            close();
            startLeScanCallback();
            sendBroadcast(new Intent(ACTION_EVENT_DISCONNECTED));
        } else {
            Log.e("checkBluetoothState", "gatt null");
            mConnectedBluetoothGatt.connect();
        }
    }

    public void sendBluetoothData(byte[] buffer) {
        writeData(buffer);
    }

    /**
     * Only one listener is held, so adding replaces any earlier one.
     */
    public void addBluetoothStatusListener(OnBluetoothStatusListener bluetoothStatusListener) {
        this.bluetoothStatusListener = bluetoothStatusListener;
    }

    public void removeBluetoothStatusListener() {
        this.bluetoothStatusListener = null;
    }

    public void addEmsDataListener(OnEmsDataListener emsDataListener) {
        this.emsDataListener = emsDataListener;
    }

    public void removeEmsDataListener() {
        this.emsDataListener = null;
    }

    /**
     * Only CONNECTED counts; CONNECTING returns false.
     */
    public boolean isBluetoothConnected() {
        return AndroidBleService.mConnectionState == STATE_CONNECTED;
    }

    /**
     * One HandlerThread runs writes one at a time in the order they were posted.
     */
    private void writeData(byte[] writeValue) {
        WriteRunnable writeRunnable = new WriteRunnable(writeValue);
        mBluetoothWriteHandler.post(writeRunnable);
    }

}
