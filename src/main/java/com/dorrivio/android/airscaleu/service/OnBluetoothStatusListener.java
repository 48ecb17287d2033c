/*
 * Called by AndroidBleService.updateConnectionState, one method for each stored connection state.
 */
package com.dorrivio.android.airscaleu.service;

public interface OnBluetoothStatusListener {

	void onConnecting();

	void onConnected();

	void onDisconnected();
}
