/*
 * Forwards Bluetooth connection events from the service into EmsActivity's views, posting each
 * update through the activity's main handler. Connected enables the power button and hides the
 * indicator after a delay. Disconnected disables the power button, shows the indicator and clears
 * the running flag.
 */
package com.dorrivio.android.airscaleu.ui;

import android.view.View;

import com.dorrivio.android.airscaleu.service.OnBluetoothStatusListener;

class EmsBluetoothListener implements OnBluetoothStatusListener {

    final EmsActivity activity;

    EmsBluetoothListener(EmsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnecting() {
        activity.mainHandler.post(() -> {
            activity.iv_connection_state.setSelected(false);
            activity.tv_connection_state.setText("蓝牙连接中");
            activity.iv_connection_state.setVisibility(View.VISIBLE);
            activity.tv_connection_state.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onConnected() {
        activity.mainHandler.post(() -> {
            activity.start_button.setEnabled(true);
            activity.iv_connection_state.setSelected(true);
            activity.tv_connection_state.setText("蓝牙已连接");
            activity.dismissStateAfterConnect();
        });
    }

    @Override
    public void onDisconnected() {
        // Cleared before the post, so a tap handled before the post runs already treats the
        // session as stopped.
        activity.EMS_START = false;
        activity.mainHandler.post(() -> {
            activity.start_button.setEnabled(false);
            activity.iv_connection_state.setSelected(false);
            activity.tv_connection_state.setText("蓝牙未连接");
            activity.iv_connection_state.setVisibility(View.VISIBLE);
            activity.tv_connection_state.setVisibility(View.VISIBLE);
        });
    }
}
