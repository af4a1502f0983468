/*
 * Receives each BleStatus that DeviceUtil.observeBleStatus builds from a Bluetooth state change.
 */
package com.su.device.plugin;

public interface BleStatusCallback {
    void onBleStatus(BleStatus status);
}
