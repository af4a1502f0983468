package com.evnelor.app.blemulti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.evnelor.app.blemulti.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The sample-parameter form from the hub's menu; save toasts and closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BleTestApp.class)
public class SampleParamActivityTest {

    @Before
    public void setUp() {
        BleRig.phoneReady();
    }

    @Test
    public void formSaves() {
        ActivityController<BledemoActivity> hub = Robolectric.buildActivity(BledemoActivity.class).setup();
        BleRig.menu(hub.get(), R.id.menu_sample_param);
        ActivityController<SampleParamActivity> c =
                Robolectric.buildActivity(SampleParamActivity.class, shadowOf(hub.get()).getNextStartedActivity()).setup();
        SampleParamActivity a = c.get();
        ((EditText) a.findViewById(R.id.sample_name)).setText("pump 1");
        ((EditText) a.findViewById(R.id.upper_frequency)).setText("5000");
        a.findViewById(R.id.save_data).performClick();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        hub.pause().stop().destroy();
    }
}
