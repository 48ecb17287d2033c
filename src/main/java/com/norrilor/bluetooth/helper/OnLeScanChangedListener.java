package com.norrilor.bluetooth.helper;

/**
 * 扫描开始/停止的回调，由 {@link BluetoothLeCompat} 调用
 */
public interface OnLeScanChangedListener {

    void onScanStart();

    void onScanStop();
}
