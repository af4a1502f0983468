package com.evnelor.app.blemulti.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.fragment.ConnectedFragment;
import com.evnelor.app.blemulti.fragment.ScanBleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** From the hub's menu, the scan screen lists the sensor, and a tap connects it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BleTestApp.class)
public class ScanBleActivityTest {
    static final String MAC = "AA:00:00:00:00:02";

    @Before
    public void setUp() {
        BleRig.phoneReady();
    }

    @Test
    public void scanListConnect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice sensor = adapter.getRemoteDevice(MAC);
        shadowOf(sensor).setName("SU-100A");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(sensor, null, -50, 0L));

        ActivityController<BledemoActivity> hub = Robolectric.buildActivity(BledemoActivity.class).setup();
        BleRig.menu(hub.get(), R.id.menu_ble_scan);
        Intent next = shadowOf(hub.get()).getNextStartedActivity();
        ActivityController<ScanBleActivity> c = Robolectric.buildActivity(ScanBleActivity.class, next).setup();
        ScanBleActivity a = c.get();
        assertEquals("蓝牙扫描", a.getSupportActionBar().getTitle());

        Fragment scanFragment = a.getSupportFragmentManager().findFragmentById(R.id.content);
        ScanBleFragment scan = null;
        ConnectedFragment connected = null;
        for (Fragment f : scanFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof ScanBleFragment) scan = (ScanBleFragment) f;
            if (f instanceof ConnectedFragment) connected = (ConnectedFragment) f;
        }
        RecyclerView found = scan.getView().findViewById(R.id.rv);
        BleRig.await("the sensor listed", () -> found.getChildCount() == 1);
        assertEquals(MAC, ((TextView) found.getChildAt(0).findViewById(R.id.tv_mac)).getText().toString());

        found.getChildAt(0).performClick();
        BleRig.await("the link", () -> "连接成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(MAC, Rat.getInstance().getFirstBleDevice().get_macAddress());
        RecyclerView linked = connected.getView().findViewById(R.id.rv);
        BleRig.await("the connected list", () -> linked.getChildCount() == 1);
        assertEquals("SU-100A", ((TextView) linked.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        c.pause().stop().destroy();
        hub.pause().stop().destroy();
    }
}
