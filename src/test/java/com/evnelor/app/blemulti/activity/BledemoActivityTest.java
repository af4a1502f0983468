package com.evnelor.app.blemulti.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnelor.app.blemulti.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stub.ble.FakeSensor;

/** The hub collects values from the sensor, saves them under the point name and reloads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BleTestApp.class)
public class BledemoActivityTest {
    static final String MAC = "AA:00:00:00:00:01";

    @Before
    public void setUp() {
        BleRig.phoneReady();
        BleRig.connect(MAC);
    }

    @Test
    public void collectSaveAndReload() {
        ActivityController<BledemoActivity> c = Robolectric.buildActivity(BledemoActivity.class).setup();
        BledemoActivity a = c.get();
        Button collect = a.findViewById(R.id.btn_caiji);
        TextView value = a.findViewById(R.id.tv_mathValue);
        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());

        BleRig.menu(a, R.id.menu_point_name);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("P_7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        collect.performClick();
        assertEquals("保存", collect.getText().toString());
        // Z acceleration RMS of the fake, rounded to 2 decimals
        String expected = String.valueOf(Math.round(FakeSensor.of(MAC).value(0, 2) * 100) / 100.0);
        BleRig.await("a value", () -> expected.equals(value.getText().toString()));
        collect.performClick();
        assertEquals("采集", collect.getText().toString());
        BleRig.await("the saved file", () -> {
            File[] files = new File(BledemoActivity.BULK_DIR).listFiles();
            return files != null && files.length == 1 && files[0].getName().endsWith("_P7_0_" + expected.replace(".", "") + ".bin");
        });

        // temperature tab: the bar with the coefficient shows; the reading is divided by it
        ((TabLayout) a.findViewById(R.id.tabLayout1)).getTabAt(3).select();
        assertEquals(View.VISIBLE, a.findViewById(R.id.top3).getVisibility());
        ((EditText) a.findViewById(R.id.et_coff)).setText("2");
        collect.performClick();
        BleRig.await("a temperature", () -> "13.25".equals(value.getText().toString()));
        collect.performClick();
        c.pause().stop().destroy();

        // next start: the last point's value comes back from the saved files
        ActivityController<BledemoActivity> again = Robolectric.buildActivity(BledemoActivity.class).setup();
        assertEquals(expected, ((TextView) again.get().findViewById(R.id.tv_mathValue)).getText().toString());
        again.pause().stop().destroy();
    }
}
