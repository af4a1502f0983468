package com.evnelor.app.blemulti.activity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.zennomex.CiscoApplication;

/**
 * The app's Application on a phone whose Bluetooth is already on when the app starts, as Rat's
 * state stream (seeded from the adapter in Rat's constructor) expects; else its first OFF drops
 * every link.
 */
public class BleTestApp extends CiscoApplication {
    @Override
    public void onCreate() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        super.onCreate();
    }
}
