package com.evnelor.app.blemulti.activity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.evnelor.app.blemulti.BluetoothLeService;
import com.zennomex.CiscoApplication;

import org.robolectric.Robolectric;

/**
 * The app's Application under Robolectric: Rat binds BluetoothLeService in onCreate, and Robolectric
 * hands a bound connection only the binder known at bindService time, so it is set up first; and
 * the phone's Bluetooth is on from the start, as Rat's state stream assumes.
 */
public class BleTestApp extends CiscoApplication {
    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).get().onBind(new Intent(this, BluetoothLeService.class)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        super.onCreate();
    }
}
