/*
 * Wraps BluetoothAdapter's LE scan API for an Activity. The constructor checks BLE support and
 * fetches the adapter, finishing the activity when either is missing. Scans start and stop through
 * one toggling method, scanLeDevice. A main-thread Handler calls it again after the scan duration
 * to stop, and after the pause delay to restart, which gives one-shot, periodic or open-ended
 * scans. The mScanning flag decides whether each call starts or stops, and stopScan clears pending
 * Handler work before stopping.
 */
package com.norrilor.bluetooth.helper;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresPermission;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norrilor.lib.log.Logger;

import java.util.UUID;

public class BluetoothLeCompat {

    /**
     * Callback used by the non-deprecated constructor; onScanFailed receives one of the two codes
     * below.
     */
    public interface LeScanCallbackCompat {

        /**
         * 扫描失败时回调值
         */
        int SCAN_FAILED_LOCATION_PERMISSION_FORBID = 5;
        int SCAN_FAILED_LOCATION_CLOSE = 6;

        void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord);

        void onScanFailed(final int errorCode);
    }

    private Activity activity;

    /**
     * Bound to the main looper, so delayed scan toggles run on the UI thread whichever thread
     * started the scan.
     */
    private Handler mHandler;
    private BluetoothAdapter mAdapter;
    /**
     * Whether a scan is running. Each scanLeDevice call flips it, so this flag alone chooses
     * between start and stop.
     */
    private boolean mScanning = false;
    /**
     * Null by default, which makes startLeScan report every LE device. Set it through
     * setServiceUuids before a scan starts to filter by advertised service.
     */
    private UUID[] serviceUuids;
    private OnLeScanChangedListener mListener;
    private BluetoothAdapter.LeScanCallback mCallback;
    private LeScanCallbackCompat callbackCompat;

    private String toastMessage;

    @Deprecated
    public BluetoothLeCompat(Activity activity, BluetoothAdapter.LeScanCallback leScanCallback, String toastMessage) {
        this.activity = activity;
        this.mCallback = leScanCallback;
        this.toastMessage = toastMessage;
        this.serviceUuids = null;
        this.mListener = null;
        this.callbackCompat = null;
        this.mHandler = new Handler(Looper.getMainLooper());

        checkBluetoothLeSupport(activity);
    }

    public BluetoothLeCompat(Activity activity, LeScanCallbackCompat leScanCallback, String toastMessage) {
        this.activity = activity;
        this.callbackCompat = leScanCallback;
        this.toastMessage = toastMessage;
        this.serviceUuids = null;
        this.mListener = null;
        this.mHandler = new Handler(Looper.getMainLooper());

        // The platform callback forwards results to the compat callback, and the same mCallback
        // instance is used for both start and stop.
        this.mCallback = leScanCallbackWrapper(leScanCallback);

        checkBluetoothLeSupport(activity);
    }

    public void setServiceUuids(UUID[] serviceUuids) {
        this.serviceUuids = serviceUuids;
    }

    public void setOnLeScanChangedListener(OnLeScanChangedListener listener) {
        this.mListener = listener;
    }

    /**
     * Adapts a LeScanCallbackCompat to the platform LeScanCallback. The null check drops results
     * when no compat callback was given.
     */
    private BluetoothAdapter.LeScanCallback leScanCallbackWrapper(LeScanCallbackCompat leScanCallbackCompat) {
        final LeScanCallbackCompat callback = leScanCallbackCompat;
        return new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (callback != null) {
                    callback.onLeScan(device, rssi, scanRecord);
                }
            }
        };
    }

    /**
     * 判断是否支持Bluetooth Low Energy
     * 不支持时显示错误提示
     *
     * @param activity
     */
    private void checkBluetoothLeSupport(Activity activity) {
        // Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            // The toast appears only for a non-empty message; the activity is finished either way.
            if (!TextUtils.isEmpty(toastMessage)) {
                Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
            }
            activity.finish();
        }

        // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // mAdapter is null on devices without a Bluetooth adapter, which the check just below
        // handles the same way as missing BLE support.
        mAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mAdapter == null) {
            if (!TextUtils.isEmpty(toastMessage)) {
                Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
            }
            activity.finish();
        }
    }

    /**
     * 开启蓝牙功能
     *
     * @param activity
     * @param requestCode
     */
    public void setBluetoothEnabled(Activity activity, int requestCode) {
        // Asks the user to turn Bluetooth on; the result arrives in the activity's
        // onActivityResult with requestCode.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ActivityCompat.startActivityForResult(activity, enableBtIntent, requestCode, null);
    }

    /**
     * 蓝牙功能是否已打开
     *
     * @return
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public boolean isBluetoothEnabled() {
        return mAdapter.isEnabled();
    }

    /**
     * 获取蓝牙适配器
     *
     * @return
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return mAdapter;
    }

    /**
     * 扫描设备
     * 单次扫描，如果已扫描停止扫描
     *
     * @param duration 扫描时间
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    public void scanLeDeviceOnce(long duration) {
        // delay -1 means the scan stops after duration and is not restarted.
        scanLeDevice(duration, -1);
    }

    /**
     * 扫描设备
     * 周期性扫描
     *
     * @param duration 扫描时间
     * @param delay 扫描间隔
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    public void scanDeviceRegular(long duration, long delay) {
        // Example: duration 10000 and delay 5000 scan for 10 s, pause for 5 s, and repeat until
        // stopScan.
        scanLeDevice(duration, delay);
    }

    /**
     * 扫描设备
     * 连续扫描
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    @Deprecated
    public void scanLeDeviceContinueTo() {
        // duration -1 means no stop is ever scheduled, so the scan runs until stopScan.
        scanLeDevice(-1, -1);
    }

    /**
     * 扫描设备
     * 实际执行的方法
     * 直接利用handler实现延时
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    private synchronized void scanLeDevice(final long duration, final long delay) {

        // Nothing happens unless the constructor was given a LeScanCallbackCompat.
        if (callbackCompat != null) {
            /**
             * 先判断位置权限是否开启，
             * 然后是Gps开关是否打开
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkLocationPermission(activity)) {
                // A failed check is reported first. If no scan is running the call ends there; if
                // one is running, the call falls through to the stop branch, so a lost permission
                // or a disabled location provider ends the current scan.
                callbackCompat.onScanFailed(LeScanCallbackCompat.SCAN_FAILED_LOCATION_PERMISSION_FORBID);
                if (!mScanning) return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !(isGpsProviderEnabled(activity))) {
                callbackCompat.onScanFailed(LeScanCallbackCompat.SCAN_FAILED_LOCATION_CLOSE);
                if (!mScanning) return;
            }

            // An idle call starts the scan and, if duration is positive, schedules the next call
            // to stop it. A running call stops the scan and, if delay is positive, schedules the
            // next call to start it again.
            if (!mScanning) {
                // Starts a scan for Bluetooth LE devices.
                // If Starts, will continuously scan BLE device.
                mScanning = true;
                // stopLeScan matches the scan by its callback, so this same mCallback instance
                // must be passed when stopping.
                mAdapter.startLeScan(serviceUuids, mCallback);
                if (null != mListener) {
                    mListener.onScanStart();
                }
                Logger.v("BluetoothAdapter, startLeScan");

                // 何时停止扫描的实现
                if (duration > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
                        public void run() {
                            scanLeDevice(duration, delay);
                        }
                    }, duration);
                }

            } else {
                // If regular scan or once scan, will stop scanning.
                mScanning = false;
                mAdapter.stopLeScan(mCallback);
                if (null != mListener) {
                    mListener.onScanStop();
                }
                Logger.v("BluetoothAdapter, stopLeScan");

                // 何时继续扫描的实现
                if (delay > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
                        public void run() {
                            scanLeDevice(duration, delay);
                        }
                    }, delay);
                }
            }
        }
    }

    /**
     * 停止扫描
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    public synchronized void stopScan() {
        // Removes every pending toggle first, so a scheduled stop or restart cannot fire after
        // this returns. This class posts only scan toggles to mHandler.
        mHandler.removeCallbacksAndMessages(null);
        if (mScanning) {
            mScanning = false;
            mAdapter.stopLeScan(mCallback);
            if (null != mListener) {
                mListener.onScanStop();
            }
            Logger.v("BluetoothAdapter, stopLeScan");
        }
    }

    public boolean isScanning() {
        // Logs each query at verbose level.
        Logger.v("isScanning, status " + mScanning);
        return mScanning;
    }

    /**
     * gps是否打开
     */
    private boolean isGpsProviderEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            // Location counts as on when either the GPS or the network provider is enabled, and as
            // off when no LocationManager is available.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else {
            return false;
        }
    }

    /**
     * 位置权限是否开启
     *
     * @param context
     * @return
     */
    private boolean checkLocationPermission(Context context) {
        // A grant of either coarse or fine location is enough.
        return checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
