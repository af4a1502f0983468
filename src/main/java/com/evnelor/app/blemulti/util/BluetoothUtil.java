package com.evnelor.app.blemulti.util;

import android.bluetooth.BluetoothGatt;

import java.lang.reflect.Method;

public class BluetoothUtil {

    public static void closeBluetoothGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /** Calls the hidden BluetoothGatt.refresh(); false when it is missing or fails. */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            RatLog.e("refreshDeviceCache failed: " + e);
            return false;
        }
    }
}
