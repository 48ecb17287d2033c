/*
 * Static helpers that bind BluetoothLeService and register the GATT broadcast receiver, keeping
 * the service instance and the receiver in static fields shared by every caller. Binding installs
 * a BluetoothLeConn around the bound service into BluetoothLeManager. That connection exists only
 * after onServiceConnected runs, not when bindBlueLeService returns.
 */
package com.norrilor.bluetooth.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norrilor.bluetooth.conn.BluetoothLeConn;
import com.norrilor.bluetooth.manager.BluetoothLeManager;
import com.norrilor.bluetooth.receiver.BlueLeReceiverCallback;
import com.norrilor.bluetooth.receiver.GattBroadcastReceiver;
import com.norrilor.bluetooth.service.BluetoothLeService;
import com.norrilor.lib.log.Logger;

/**
 * 利用BlueLeService实现的蓝牙连接功能
 */
public class BluetoothLeHelper {

    private static boolean hasBind = false;
    private static boolean hasRegister = false;
    private static BluetoothLeService bluetooth;
    private static GattBroadcastReceiver receiver;

    /**
     * 蓝牙服务绑定
     *
     * @param context
     */
    public static ServiceConnection bindBlueLeService(Context context) {
        final Intent intent = new Intent(context, BluetoothLeService.class);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                // Runs on the main thread once binding completes. It fetches the service from its
                // local binder, initializes it, then publishes a BluetoothLeConn that wraps it.
                bluetooth = ((BluetoothLeService.LocalBinder) service).getService();
                // 提供蓝牙的IO操作
                bluetooth.initialize();
                BluetoothLeManager.getBluetooth().setConnection(new BluetoothLeConn(context, bluetooth));
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Clears only the static service reference.
                bluetooth = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if needed. The returned connection must be kept and
        // later passed to unbindBlueLeService.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return connection;
    }

    public static void unbindBlueLeService(Context context, ServiceConnection connection) {
        // A null connection is a no-op, so this can be called when binding never happened.
        if (connection != null) {
            context.unbindService(connection);
        }
    }

    /**
     * 蓝牙的广播
     * 包括设备的连接状态 | 数据的发送和接收 | 服务的扫描 | 特征值的读写和通知 | 描述符 | 阅读率
     *
     * @param callback
     */
    public static void registerGattReceiver(Context context, BlueLeReceiverCallback callback) {
        // Registers at most once until unregisterGattReceiver runs; later calls keep the first
        // callback and ignore their own.
        if (hasRegister) return;
        receiver = new GattBroadcastReceiver(callback);
        context.registerReceiver(receiver, GattBroadcastReceiver.getGattIntentFilter());

        hasRegister = receiver != null;

        Logger.d("GattBroadcastReceiver, register");
    }

    public static void unregisterGattReceiver(Context context) {
        if (hasRegister) {
            // Unregisters the stored receiver and clears the flag, so a new callback can be
            // registered afterwards.
            context.unregisterReceiver(receiver);
            receiver = null;

            hasRegister = false;

            Logger.d("GattBroadcastReceiver, unregister");
        }
    }
}
