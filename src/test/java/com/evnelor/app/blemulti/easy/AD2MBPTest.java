package com.evnelor.app.blemulti.easy;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.Product;
import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.interfaces.MBP_CB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** AD2MBP's spectrum from known raw samples (2048 points of an SU100A, scaled by 0.01 per count). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AD2MBPTest {
    static final int N = 2048;
    float[] pinpu;
    float[] boxing;

    private AD2MBP ad2mbp(byte signalType) {
        BleDevice device = ReflectionHelpers.callConstructor(BleDevice.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(BluetoothAdapter.class, BluetoothAdapter.getDefaultAdapter()));
        AD2MBP a = new AD2MBP(device, signalType, false, false, true) {
            @Override
            public void onPinpu(float[] p, MBP_CB.XYZ whichXYZ) {
                pinpu = p;
            }

            @Override
            public void onBoxing(float[] b, MBP_CB.XYZ whichXYZ) {
                boxing = b;
            }
        };
        a.sampleLen = B1_SampleData.SampleLen.THREE;
        return a;
    }

    /** Raw counts: a DC offset plus sines of the given amplitude on the given bins (pairs). */
    private static float[] counts(double... binAmplitude) {
        float[] s = new float[N];
        for (int i = 0; i < N; i++) {
            double v = 500;
            for (int k = 0; k < binAmplitude.length; k += 2) {
                v += binAmplitude[k + 1] / 0.01 * Math.sin(2 * Math.PI * binAmplitude[k] * i / N);
            }
            s[i] = (float) v;
        }
        return s;
    }

    private static int peak(float[] p) {
        int best = 0;
        for (int i = 1; i < p.length; i++) if (p[i] > p[best]) best = i;
        return best;
    }

    @Test
    public void pureSineGivesItsPeakAtItsFrequency() {
        // acceleration: 4 m/s² on bin 16 of 6.25 Hz = 100 Hz
        ad2mbp((byte) 0).oneDirectionGo(counts(16, 4.0), 0.01f, MBP_CB.XYZ.z);
        assertEquals(16, peak(pinpu));
        assertEquals(4.0, pinpu[16], 0.01);
    }

    @Test
    public void velocityIsIntegratedAndBelow10HzDropped() {
        // 4 m/s² at 100 Hz (bin 40 of 2.5 Hz) and 1 m/s² at 5 Hz (bin 2)
        ad2mbp((byte) 1).oneDirectionGo(counts(40, 4.0, 2, 1.0), 0.01f, MBP_CB.XYZ.z);
        assertEquals(40, peak(pinpu));
        assertEquals(4.0 * 1000 / (2 * Math.PI * 100), pinpu[40], 0.01); // mm/s
        assertEquals(0, pinpu[2], 1e-6);
    }

    @Test
    public void su100tWaveformPeakEqualsItsSpectrumPeak() {
        // 4 m/s² at 500 Hz (bin 200 of 2.5 Hz), where the SU100T X gain is 1.70263
        AD2MBP a = ad2mbp((byte) 1);
        a.product = Product.SU100T;
        a.oneDirectionGo(counts(200, 4.0), 0.01f, MBP_CB.XYZ.x);
        float peak = 0;
        for (float v : boxing) peak = Math.max(peak, Math.abs(v));
        assertEquals(pinpu[200], peak, pinpu[200] * 0.02f);
    }
}
