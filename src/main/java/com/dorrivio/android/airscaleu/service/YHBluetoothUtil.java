/*
 * Turns broadcasts from AndroidBleService into calls on one registered OnDeviceCallback. The
 * constructor registers two receivers and start launches the service; onDestroy drops the
 * callback, clears queued tasks, unregisters both receivers and stops the service. Scan-result
 * payloads are decoded with buffer2ScaleData and sorted by bit flags. Data payloads are decoded
 * with buffer2Data and sorted by a numeric state; they also keep the global weight unit in step
 * with the scale. Every callback is posted to the main thread, so a callback must be registered
 * before any broadcast arrives.
 */
package com.dorrivio.android.airscaleu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dorrivio.android.airscaleu.bean.ScaleData;
import com.dorrivio.android.airscaleu.data.DataPreference;
import com.dorrivio.android.airscaleu.utils.LogUtils;
import com.dorrivio.android.airscaleu.utils.Setting;

/**
 * 蓝牙连接服务
 */

public class YHBluetoothUtil {
    private final String TAG = "蓝牙连接服务";
    /**
     * Posted tasks read this field when they run, not when they are posted, so a replacement also
     * receives tasks already queued.
     */
    OnDeviceCallback callback;
    private Context mContext;
    Handler mHandler;

    public void registerDeviceCallback(OnDeviceCallback callback) {
        this.callback = callback;
    }

    public YHBluetoothUtil(Context context) {
        // Bound to the main looper, so every OnDeviceCallback method runs on the UI thread
        // whatever thread delivers the broadcast.
        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        //初始化广播，扫描广播
        IntentFilter filterScanResult = new IntentFilter();
        filterScanResult.addAction("com.dorrivio.ems.action_scan_result");
        registerAppReceiver(context, bluetoothReceiver, filterScanResult);
        // 注册广播接受者
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorrivio.ems.action_data_received"); //收到数据的完整广播
        filter.addAction("com.dorrivio.ems.action_event_connected");
        filter.addAction("com.dorrivio.ems.action_event_disconnected");
        registerAppReceiver(context, bluetoothDataReceiver, filter);
    }

    /**
     * On API 33 and later, RECEIVER_NOT_EXPORTED accepts only broadcasts sent from inside this
     * app; older versions use the two-argument overload, which takes no such flag.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void start() {
        Intent intent = new Intent(mContext, AndroidBleService.class);
        mContext.startService(intent);
    }

    /**
     * 在注销的时候调用
     */
    public void onDestroy() {
        callback = null;
        // Dropping queued posts stops tasks posted before teardown from running after the callback
        // has been set to null.
        mHandler.removeCallbacksAndMessages(null);
        mContext.unregisterReceiver(bluetoothReceiver);
        mContext.unregisterReceiver(bluetoothDataReceiver);
        mContext.stopService(new Intent(mContext, AndroidBleService.class));
    }

    /**
     * Handles measurement frames plus connect and disconnect events; any other action is ignored.
     */
    BroadcastReceiver bluetoothDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // 收到数据
            if ("com.dorrivio.ems.action_data_received".equals(action)) {
                byte[] data = intent.getByteArrayExtra("BLUETOOTH_EXTRA_BUFFER_RECEIVED");
                if (data == null || data.length == 0) {
                    // A missing or empty payload reports an unknown error, while a payload the
                    // decoder rejects (returns null) is dropped silently.
                    mHandler.post(() -> callback.onUnknownError());
                    return;
                }
                ScaleData scaleData = DataDecodeUtil.buffer2Data(data);
                if (scaleData == null)
                    return;
                int state = scaleData.getState();
                int type = scaleData.getType();
                // The scale codes kg as 0 and lb as 1, but Setting.WEIGHT_UNIT uses the opposite
                // coding (1 for kg, 0 for lb). The unit is saved and onUnitChange is posted only
                // when it differs, and this happens before the state callback, so handlers see the
                // new unit first.
                if (scaleData.unit == 0 && Setting.WEIGHT_UNIT != 1) {
                    Setting.WEIGHT_UNIT = 1;
                    Setting.WEIGHT_UNIT_STRING = "kg";
                    DataPreference.getInstance(context).saveWeightUnit(Setting.WEIGHT_UNIT_STRING);
                    mHandler.post(() -> callback.onUnitChange());
                } else if (scaleData.unit == 1 && Setting.WEIGHT_UNIT != 0) {
                    Setting.WEIGHT_UNIT = 0;
                    Setting.WEIGHT_UNIT_STRING = "lb";
                    DataPreference.getInstance(context).saveWeightUnit(Setting.WEIGHT_UNIT_STRING);
                    mHandler.post(() -> callback.onUnitChange());
                }
                // States outside 1 to 7 post nothing.
                switch (state) {
                    case 1:
                        mHandler.post(() -> callback.onConnecting());
                        break;

                    case 2:
                        // States 2 and 3 show the reading that matches the scale's own unit.
                        mHandler.post(() -> callback.onInitialValue(scaleData.unit == 0 ? scaleData.weight : scaleData.lbWeight));
                        break;

                    case 3:
                        // The handler runs posts in order, so the initial value always arrives
                        // before onStartWeight.
                        mHandler.post(() -> callback.onInitialValue(scaleData.unit == 0 ? scaleData.weight : scaleData.lbWeight));
                        mHandler.post(() -> callback.onStartWeight());
                        break;

                    case 4:
                        if (type == 0) {
                            mHandler.post(() -> callback.onNormalWeight(scaleData));
                        } else {
                            int resistance = scaleData.getResistance();
                            // When type is not 0, a resistance from 200 to 1500 inclusive counts
                            // as valid: 500 gives onNormalWeight, while 150 or 1600 gives
                            // onImpedanceError.
                            if (resistance >= 200 && resistance <= 1500) {
                                mHandler.post(() -> callback.onNormalWeight(scaleData));
                            } else {
                                mHandler.post(() -> callback.onImpedanceError());
                            }
                        }
                        break;

                    case 6:
                        mHandler.post(() -> callback.onLowBattery());
                        break;
                    case 5:
                        mHandler.post(() -> callback.onWeightOverload());
                        break;
                    case 7:
                        mHandler.post(() -> callback.onUnStable());
                        break;
                }
            } else if ("com.dorrivio.ems.action_event_connected".equals(action)) {
                mHandler.post(() -> callback.onConnected());
            } else if ("com.dorrivio.ems.action_event_disconnected".equals(action)) {
                mHandler.post(() -> callback.onDisconnected());
            }
        }
    };
    /**
     * Classifies advertisement payloads from scanning, with no connection needed, by the flag bits
     * in their state.
     */
    BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrivio.ems.action_scan_result".equals(action)) {
                byte[] data = intent.getByteArrayExtra("BLUETOOTH_EXTRA_BUFFER_RECEIVED");
                if (data == null || data.length == 0) {
                    mHandler.post(() -> callback.onUnknownError());
                    return;
                }
                ScaleData scaleData = DataDecodeUtil.buffer2ScaleData(data);
                if (scaleData == null) {
                    LogUtils.d(TAG, "onReceive", "action: " + action + " data null");
                    return;
                }
                int state = scaleData.getState();
                // Flags are tested in priority order and only the first match is reported, so
                // state 0x06 gives onLowBattery alone. The final normal-weight test passes only
                // when no bits above 0xFF are set, since the earlier branches already cleared bits
                // 0x02 to 0x20; state 0x01 therefore gives onNormalWeight.
                if ((state & 0x02) == 0x02) {
                    // 低电量
                    mHandler.post(() -> callback.onLowBattery());
                } else if ((state & 0x04) == 0x04) {
                    // 电池电量未低时超重
                    mHandler.post(() -> callback.onWeightOverload());
                } else if ((state & 0x08) == 0x08) {
                    // NEGATIVE WEIGHT
                    mHandler.post(() -> callback.onWeightNegative());
                } else if ((state & 0x10) == 0x10) {
                    // 阻抗检测错误
                    mHandler.post(() -> callback.onImpedanceError());
                } else if ((state & 0x20) == 0x20) {
                    // SCALE START
                    mHandler.post(() -> callback.onStartWeight());
                } else if ((state | 0xDF) == 0xDF) {
                    // NORMAL WEIGHT
                    mHandler.post(() -> callback.onNormalWeight(scaleData));
                } else {
                    // Reached only when the state has a bit above 0xFF set, for example 0x100.
                    mHandler.post(() -> callback.onUnknownError());
                }
            }
        }
    };

    /**
     * The receivers above invoke every method through the main-thread handler.
     */
    public interface OnDeviceCallback {

        /**
         * The weight is given in the scale's current unit: the kg value when the unit code is 0,
         * otherwise the lb value.
         */
        void onInitialValue(float weight);

        void onNormalWeight(ScaleData bodyData);

        void onImpedanceError();

        void onLowBattery();

        void onUnStable();

        void onStartWeight();

        void onWeightOverload();

        void onWeightNegative();

        void onDisconnected();

        void onConnected();

        void onConnecting();

        void onUnitChange();

        void onPowerOff();

        void onUnknownError();
    }
}
