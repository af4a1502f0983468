package com.evnelor.app.blemulti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.chart.ChartPreviewDialog;
import com.evnelor.app.blemulti.fragment.BPFragment;
import com.evnelor.app.blemulti.fragment.OneFragment;
import com.evnelor.app.blemulti.fragment.Pinpu_ChartFragment;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stub.ble.FakeSensor;

/** Values of every linked sensor, then each one's spectrum and waveform, and the preview. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BleTestApp.class)
public class BleMultiActivityTest {
    static final String[] MACS = {"AA:00:00:00:00:03", "AA:00:00:00:00:04"};

    @Before
    public void setUp() {
        BleRig.phoneReady();
        for (String mac : MACS) BleRig.connect(mac);
    }

    @Test
    public void valuesThenSpectrumAndWaveform() {
        ActivityController<BledemoActivity> hub = Robolectric.buildActivity(BledemoActivity.class).setup();
        BleRig.menu(hub.get(), R.id.menu_multi);
        ActivityController<BleMultiActivity> c =
                Robolectric.buildActivity(BleMultiActivity.class, shadowOf(hub.get()).getNextStartedActivity()).setup();
        BleMultiActivity a = c.get();
        List<Fragment> frames = a.getSupportFragmentManager().getFragments();
        assertEquals(2, frames.size());

        Button button = a.findViewById(R.id.btn_caiji);
        button.performClick();
        String z = String.valueOf(FakeSensor.of(MACS[0]).value(0, 2));
        for (Fragment f : frames) {
            TextView tv = f.getView().findViewById(R.id.tv);
            BleRig.await("a value per sensor", () -> z.equals(tv.getText().toString()));
        }
        button.performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        BleRig.await("the waveform and spectrum reads", () -> !wait.isShowing());
        for (Fragment f : frames) assertNotNull(ReflectionHelpers.getField(f, "pinpuValues"));
        for (String mac : MACS) assertEquals(mac, 1, BleSerialActivityTest.rawReads(mac));

        OneFragment one = (OneFragment) frames.get(0);
        one.getView().findViewById(R.id.tv).performClick();
        BleRig.await("the spectrum chart", () -> spectrum(one) != null && line(spectrum(one)).size() > 0);
        // the fake's tone sits on bin 16 of 6.25 Hz
        Entry peak = line(spectrum(one)).get(0);
        for (Entry e : line(spectrum(one))) if (e.getY() > peak.getY()) peak = e;
        assertEquals(FakeSensor.TONE_BIN * 6.25, peak.getX(), 1e-6);

        spectrum(one).getView().findViewById(R.id.btn_advance).performClick();
        BleRig.await("the preview", () -> preview(spectrum(one)) != null && preview(spectrum(one)).getView() != null);
        View preview = preview(spectrum(one)).getView();
        assertEquals("预览模式", ((TextView) preview.findViewById(R.id.tv_preview_title)).getText().toString());
        assertFalse(((LineChart) preview.findViewById(R.id.preview_chart)).getlines().getLines().isEmpty());
        c.pause().stop().destroy();
        hub.pause().stop().destroy();
    }

    private static Pinpu_ChartFragment spectrum(OneFragment one) {
        for (Fragment f : one.getChildFragmentManager().getFragments()) {
            if (f instanceof BPFragment) {
                for (Fragment g : f.getChildFragmentManager().getFragments()) {
                    if (g instanceof Pinpu_ChartFragment) return (Pinpu_ChartFragment) g;
                }
            }
        }
        return null;
    }

    private static List<Entry> line(Pinpu_ChartFragment f) {
        return ((LineChart) f.getView().findViewById(R.id.linechart)).getlines().getLines().get(0).getEntries();
    }

    private static ChartPreviewDialog preview(Pinpu_ChartFragment f) {
        FragmentManager fm = f.getChildFragmentManager();
        for (Fragment g : fm.getFragments()) if (g instanceof ChartPreviewDialog) return (ChartPreviewDialog) g;
        return null;
    }
}
