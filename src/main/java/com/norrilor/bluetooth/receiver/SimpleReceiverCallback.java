/*
 * Implements each BlueLeReceiverCallback method as an empty body. A subclass overrides only the
 * events it cares about, and the rest are dropped silently.
 */
package com.norrilor.bluetooth.receiver;

import java.util.UUID;

/**
 * 空实现，只需覆盖关心的回调
 */
public class SimpleReceiverCallback implements BlueLeReceiverCallback {

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onDiscoverService(boolean success) {
    }

    @Override
    public void onCharacteristicRead(UUID characteristicUuid, byte[] value, int status) {
    }

    @Override
    public void dataWrite(UUID characteristicUuid, byte[] value, int status) {
    }

    @Override
    public void dataChanged(UUID characteristicUuid, byte[] value) {
    }
}
