package com.evnelor.app.blemulti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelor.app.blemulti.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ble.FakeSensor;

/** The settings screen: battery, rename, sleep times, about, envelope calibration; the upgrade. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BleTestApp.class)
public class BleSetActivityTest {
    static final String MAC = "AA:00:00:00:00:05";
    ActivityController<BledemoActivity> hub;
    ActivityController<BleSetActivity> c;
    View page;

    @Before
    public void setUp() {
        BleRig.phoneReady();
        BleRig.connect(MAC);
        hub = Robolectric.buildActivity(BledemoActivity.class).setup();
        BleRig.menu(hub.get(), R.id.menu_set);
        c = Robolectric.buildActivity(BleSetActivity.class, shadowOf(hub.get()).getNextStartedActivity()).setup();
        page = setting().getView();
    }

    private Fragment setting() {
        return c.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void settings() {
        FakeSensor fake = FakeSensor.of(MAC);
        BleRig.await("the battery", () -> "80 %".equals(text(page, R.id.tv_percent)));

        page.findViewById(R.id.iv_rename).performClick();
        BleRig.await("the name dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("SU-7");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        BleRig.await("the new name", () -> "SU-7".equals(fake.bleName));

        page.findViewById(R.id.iv_sleep).performClick();
        BleRig.await("the sleep page", () -> "5".equals(text(page, R.id.tvX_name)) && "2".equals(text(page, R.id.tvY_name)));
        ((SeekBar) page.findViewById(R.id.seekBar1)).setProgress(10);
        page.findViewById(R.id.btn_update).performClick();
        BleRig.await("the new sleep time", () -> fake.sleepSeconds == 600 && fake.offSeconds == 7200);
        setting().getChildFragmentManager().popBackStackImmediate();

        page.findViewById(R.id.iv_about).performClick();
        BleRig.await("the versions", () -> {
            Dialog about = ShadowDialog.getLatestDialog();
            return about.findViewById(R.id.tv_soft) != null && "0.2.1.3".equals(text(about.getWindow().getDecorView(), R.id.tv_soft))
                    && !text(about.getWindow().getDecorView(), R.id.tv_hard).isEmpty();
        });
        ShadowDialog.getLatestDialog().dismiss();

        page.findViewById(R.id.iv_fix_e).performClick();
        BleRig.await("the calibration", () -> "state: 0".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        synchronized (fake.received) {
            assertTrue(fake.received.contains("b1da0437"));
        }
        c.pause().stop().destroy();
        hub.pause().stop().destroy();
    }

    @Test
    public void upgradeWithBundledImage() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice sensor = adapter.getRemoteDevice(MAC);
        shadowOf(sensor).setName("SU-100A");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(sensor, null, -50, 0L));

        page.findViewById(R.id.iv_upgrade).performClick();
        BleRig.await("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Bluetooth is restarted (the link drops), then the update page asks for the sensor again
        BleRig.await("the update page", () -> update() != null && update().getChildFragmentManager().findFragmentByTag("scan") != null);
        RecyclerView found = update().getChildFragmentManager().findFragmentByTag("scan").getView().findViewById(R.id.rv);
        BleRig.await("the sensor listed", () -> found.getChildCount() == 1);
        found.getChildAt(0).performClick();
        BleRig.await("the model choice", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getChildCount() == 2);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getChildAt(0).performClick();
        View up = update().getView();
        BleRig.await("the versions", () -> "0.2.1.3".equals(text(up, R.id.tv_old)));
        assertEquals("型号：SU100A", text(up, R.id.tv_product));
        assertEquals("1.0.2", text(up, R.id.tv_new));

        up.findViewById(R.id.btn_next).performClick();
        BleRig.await("the result", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "升级成功！".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        assertEquals(300, FakeSensor.of(MAC).payload.size());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        hub.pause().stop().destroy();
    }

    private Fragment update() {
        return setting().getChildFragmentManager().findFragmentById(R.id.content);
    }
}
