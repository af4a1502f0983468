package com.evnelor.app.blemulti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.ble.FakeSensor;

/** The fixed sensors in turn: link, one value, then the raw waveform read, then the next one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BleTestApp.class)
public class BleSerialActivityTest {
    static final String[] MACS = {"4E:16:04:00:00:5D", "8A:80:82:00:00:06", "4E:16:09:01:00:02"};

    @Before
    public void setUp() {
        BleRig.phoneReady();
    }

    @Test
    public void visitsEachSensorInTurn() {
        ActivityController<BledemoActivity> hub = Robolectric.buildActivity(BledemoActivity.class).setup();
        BleRig.menu(hub.get(), R.id.menu_serial);
        ActivityController<BleSerialActivity> c =
                Robolectric.buildActivity(BleSerialActivity.class, shadowOf(hub.get()).getNextStartedActivity()).setup();

        c.get().findViewById(R.id.btn_caiji).performClick();
        Dialog connecting = ShadowDialog.getLatestDialog();
        for (String mac : MACS) {
            BleRig.await("the raw read of " + mac, () -> rawReads(mac) == 1);
        }
        // one link at a time: the last sensor is the only one left
        assertEquals(1, Rat.getInstance().getConnectedDevice().size());
        assertEquals(MACS[2], Rat.getInstance().getFirstBleDevice().get_macAddress());
        assertFalse(connecting.isShowing());
        c.pause().stop().destroy();
        hub.pause().stop().destroy();
    }

    /** C0 requests with dataType 7 (raw AD) the fake at mac received. */
    static long rawReads(String mac) {
        FakeSensor fake = FakeSensor.of(mac);
        synchronized (fake.received) {
            return fake.received.stream().filter(f -> f.startsWith("b1c0") && f.startsWith("07", 10)).count();
        }
    }
}
