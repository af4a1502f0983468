/*
 * Callback that takes one BluetoothDevice per call; it has no failure method.
 */
package com.evnelor.app.blemulti.interfaces;

import android.bluetooth.BluetoothDevice;

public interface Scan_CB {

    void onLeScan(BluetoothDevice bd);
}
