/*
 * Drives a two-stage acquisition through Recipe and turns the samples into waveform, spectrum and
 * amplitude results for each enabled axis. run() first requests one scale factor per axis. The
 * callback stores them and only then starts the raw-sample request, so the sample stage always
 * sees real factors. Each axis's samples are mean-removed, scaled and transformed with an FFT. The
 * SU100T product gets per-axis gain curves. Low bins are zeroed, and velocity and displacement are
 * integrated in the frequency domain. Results leave through the empty on* hooks, which a subclass
 * overrides.
 */
package com.evnelor.app.blemulti.easy;

import android.support.annotation.NonNull;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.Product;
import com.evnelor.app.blemulti.component.Complex;
import com.evnelor.app.blemulti.component.FFT;
import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.ADModulus_CB;
import com.evnelor.app.blemulti.interfaces.AD_CB;
import com.evnelor.app.blemulti.interfaces.MBP_CB;
import com.evnelor.app.blemulti.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;

public class AD2MBP implements Runnable {

    enum Stage {
        MODULUS, AD;
    }

    boolean axisX = false;
    boolean axisY = false;
    boolean axisZ = false;

    /**
     * These stay at MAX_VALUE until onXYZ replaces them, and the AD stage is only dispatched from
     * there.
     */
    private float modulusX = Float.MAX_VALUE;
    private float modulusY = Float.MAX_VALUE;
    private float modulusZ = Float.MAX_VALUE;

    byte signalType;
    byte sampleLen;
    Product product;
    /**
     * Frequency step per FFT bin, taken from the product for this signal type. The gain curves,
     * the low-band cut and the integration divisor all depend on it.
     */
    float deltaFreq;

    /**
     * Per-axis gain tables. Entry k goes to the k-th bin whose offset from DC times deltaFreq is a
     * multiple of 50, and the last entry is reused beyond the table.
     */
    private final float[] curveX = new float[]{1f, 1f, 1.03435f, 1.11264f, 1.13439f, 1.19832f, 1.2725f, 1.35284f,
            1.47147f, 1.48244f, 1.70263f, 1.85083f, 1.98115f, 2.33977f, 2.52081f, 2.72287f, 3.01951f, 3.41151f,
            3.98213f, 4.72119f};

    private final float[] curveY = new float[]{1f, 1f, 1f, 1f, 1.02238f, 1.04117f, 1.05493f, 1.05889f, 1.06846f,
            1.09215f, 1.09787f, 1.13255f, 1.18464f, 1.19444f, 1.34369f, 1.36309f, 1.41873f, 1.51795f, 1.7637f,
            1.96633f};

    private final float[] curveZ = new float[]{1f, 1f, 1f, 1f, 1.01488f, 1.02492f, 1.0348f, 1.04525f, 1.05322f,
            1.05977f, 1.06659f, 1.07351f, 1.08699f, 1.09479f, 1.13043f, 1.13999f, 1.15429f, 1.15752f, 1.16402f, 1.17297f};

    Recipe recipe;

    public AD2MBP(BleDevice _bleDevice, byte signalType, boolean axisX, boolean axisY, boolean axisZ) {
        recipe = new Recipe(_bleDevice);
        this.signalType = signalType;
        this.product = _bleDevice.getProduct();
        deltaFreq = product.getDalta_Pinpu(signalType);
        this.axisX = axisX;
        this.axisY = axisY;
        this.axisZ = axisZ;
    }

    /**
     * Advances the stage machine. MODULUS leads to AD through the modulus callback, and a failure
     * in either stage ends at onFail without going further.
     */
    private void dispatch(Stage stage) {
        switch (stage) {
            case MODULUS:
                startModulus();
                break;
            case AD:
                startAd();
                break;
        }
    }

    private void startModulus() {
        // The first stage asks for scale factors (DataType.AD). The second asks for raw samples
        // with the same axis flags.
        B1_SampleData sampleData = B1_SampleData.getInstance(product, signalType, B1_SampleData.DataType.AD);
        sampleData.isX = axisX;
        sampleData.isY = axisY;
        sampleData.isZ = axisZ;
        recipe.getADModulus(sampleData, new ADModulus_CB() {
            @Override
            public void onXYZ(float x, float y, float z) {
                AD2MBP.this.modulusX = x;
                AD2MBP.this.modulusY = y;
                AD2MBP.this.modulusZ = z;
                dispatch(Stage.AD);
            }

            @Override
            public void onFail_UI(BleException e) {
                AD2MBP.this.onFail(e);
            }
        });
    }

    private void startAd() {
        B1_SampleData sampleData = B1_SampleData.getInstance(product, signalType, B1_SampleData.DataType.RAW);
        sampleData.isX = axisX;
        sampleData.isY = axisY;
        sampleData.isZ = axisZ;
        // Stored so the amplitude steps can derive their point limit from it.
        sampleLen = sampleData.getSampleLen();
        recipe.getAD(sampleData, new AD_CB() {
            @Override
            public void onDataX(float[] adDataX) {
                // Each axis is processed as its data arrives, with that axis's factor, so an axis
                // that is not enabled produces no output.
                AD2MBP.this.oneDirectionGo(adDataX, modulusX, MBP_CB.XYZ.x);
            }

            @Override
            public void onDataY(float[] adDataY) {
                AD2MBP.this.oneDirectionGo(adDataY, modulusY, MBP_CB.XYZ.y);
            }

            @Override
            public void onDataZ(float[] adDataZ) {
                AD2MBP.this.oneDirectionGo(adDataZ, modulusZ, MBP_CB.XYZ.z);
            }

            @Override
            public void onCompleted() {
                AD2MBP.this.onCompleted();
            }

            @Override
            public void onFail_UI(@NonNull BleException e) {
                AD2MBP.this.onFail(e);
            }
        });
    }

    @Override
    public void run() {
        dispatch(Stage.MODULUS);
    }

    public void oneDirectionGo(float[] adF, float modulus, MBP_CB.XYZ whichXYZ) {
        // step1 rewrites adF in place, and step2 transforms the rewritten values. The order
        // therefore matters.
        step1_avg(adF, modulus, whichXYZ);
        step2_category(adF, modulus, whichXYZ);
    }

    public void step1_avg(float[] adF, float modulus, MBP_CB.XYZ whichXYZ) {
        if (adF == null) {
            throw new NullPointerException("adFs == null");
        }
        float avg = 0;
        for (float iF : adF) {
            avg += iF;
        }
        // Worked example: {1, 3} with modulus 2 gives a mean of 2, then {-1, 1}, scaled to {-2,
        // 2}.
        avg /= adF.length;

        // signal type 3 keeps its mean
        if (signalType == B1_SampleData.SignalType.ENVELOPE) {
            avg = 0;
        }
        for (int i = 0; i < adF.length; i++) {
            adF[i] -= avg;
            adF[i] = adF[i] * modulus;
        }
    }

    public void step2_category(float[] adF, float modulus, MBP_CB.XYZ whichXYZ) {
        // Both branches run the same FFT. Acceleration and envelope also pass adF on, because
        // envelope shows the time samples as its waveform.
        if (signalType == B1_SampleData.SignalType.ACCELERATION || signalType == B1_SampleData.SignalType.ENVELOPE) {
            Complex[] fft = step3_fft(adF, modulus);
            step2_a(adF, fft, whichXYZ);
        } else {
            Complex[] fft = step3_fft(adF, modulus);
            step2_vd(fft, whichXYZ);
        }
    }


    public void step2_vd(Complex[] fft, MBP_CB.XYZ whichXYZ) {

        // Velocity divides the spectrum once by the bin frequency. Every other type in this branch
        // divides twice.
        if (signalType == B1_SampleData.SignalType.VELOCITY) {
            calJiFen(fft);
        } else {
            calJiFen(fft);
            calJiFen(fft);
        }


        // The gain curves are applied before the low-band cut, so bins that get a curve entry and
        // are also cut end up at zero.
        if (product == Product.SU100T) {
            modify_modulus(fft, whichXYZ);
        }
        modify_qudipin(fft);

        // Only the real part of the inverse transform becomes the waveform.
        Complex[] ifft = FFT.ifft(fft);

        float[] inverse = new float[ifft.length];
        for (int i = 0; i < ifft.length; i++) {
            inverse[i] = (float) ifft[i].re();
        }

        onBoxing(inverse, whichXYZ);
        emitComplexBytes(fft, whichXYZ);
        float[] pinpu = shishu_Pinpu(fft);
        onPinpu(pinpu, whichXYZ);
        // The limit is the point count divided by 2.56, for example 1024 points give 400. Velocity
        // and displacement measure the amplitude over the time waveform, while step2_a measures it
        // over the spectrum.
        float mathValue = calAmplitude(inverse, (int) (B1_SampleData.SampleLen.num2PointCount(sampleLen) / 2.56f));
        onMathValue(mathValue, whichXYZ);
    }

    public void step2_a(float[] adF, Complex[] fft, MBP_CB.XYZ whichXYZ) {
        if (product == Product.SU100T) {
            modify_modulus(fft, whichXYZ);
        }
        modify_qudipin(fft);

        if (signalType == B1_SampleData.SignalType.ACCELERATION) {
            // ifft gets a shallow copy of the array, and fft is still used afterwards for the byte
            // and spectrum output.
            Complex[] clone = fft.clone();
            Complex[] ifft = FFT.ifft(clone);
            float[] inverse = new float[ifft.length];
            for (int i = 0; i < ifft.length; i++) {
                inverse[i] = (float) ifft[i].re();
            }
            onBoxing(inverse, whichXYZ);
        } else if (signalType == B1_SampleData.SignalType.ENVELOPE) {
            // The envelope waveform is the processed sample array, not an inverse transform.
            onBoxing(adF, whichXYZ);
        }

        emitComplexBytes(fft, whichXYZ);

        float[] pinpu = shishu_Pinpu(fft);
        onPinpu(pinpu, whichXYZ);

        // The spectrum holds (int)(n/2.56)+1 entries, so this limit fits as long as n equals the
        // point count.
        float mathValue = calAmplitude(pinpu, (int) (B1_SampleData.SampleLen.num2PointCount(sampleLen) / 2.56f));
        onMathValue(mathValue, whichXYZ);
    }


    public Complex[] step3_fft(float[] adF, float modulus) {
        Complex[] cFloat = ad2cfloat(adF, modulus);
        return FFT.fft(cFloat);
    }

    /**
     * The lower half is walked upward and the upper half downward, each with its own curve
     * counter. Only bins whose distance from DC times deltaFreq is an exact multiple of 50 take the
     * next entry; the rest keep gain 1. With deltaFreq 2.5, bins 0, 20, 40… take entries 0, 1, 2…
     */
    public void modify_modulus(Complex[] fftData, MBP_CB.XYZ whichXYZ) {
        float[] curve = null;
        switch (whichXYZ) {
            case x:
                curve = curveX;
                break;
            case y:
                curve = curveY;
                break;
            case z:
                curve = curveZ;
                break;
        }
        int curveIndex = 0;
        for (int i = 0, len = fftData.length / 2; i < len; i++) {
            float modifiedModulus = 1f;
            if ((i * deltaFreq) % 50f == 0) {
                if (curveIndex < curve.length) {
                    modifiedModulus = curve[curveIndex];
                } else {
                    modifiedModulus = curve[curve.length - 1];
                }
                curveIndex++;
            }

            double re = fftData[i].re() * modifiedModulus;
            double im = fftData[i].im() * modifiedModulus;
            fftData[i] = new Complex(re, im);
        }

        // Starting the counter at 1 makes bin length−k take the same entry as bin k. With 1024
        // bins and deltaFreq 2.5, bin 1004 (distance 20) gets curve[1], just like bin 20.
        curveIndex = 1;
        for (int i = fftData.length - 1, len = fftData.length / 2; i >= len; i--) {
            float modifiedModulus = 1f;
            if (((fftData.length - i) * deltaFreq) % 50f == 0) {
                if (curveIndex < curve.length) {
                    modifiedModulus = curve[curveIndex];
                } else {
                    modifiedModulus = curve[curve.length - 1];
                }
                curveIndex++;
            }

            double re = fftData[i].re() * modifiedModulus;
            double im = fftData[i].im() * modifiedModulus;
            fftData[i] = new Complex(re, im);
        }
    }

    public void modify_qudipin(Complex[] fftData) {
        // Zeroes the bins below a frequency of 10 at each end. With deltaFreq 2.5 and 1024 bins,
        // bins 0–3 and 1020–1023 become zero.
        for (int i = 0; i * deltaFreq < 10; i++) {
            fftData[i] = new Complex(0, 0);
        }
        for (int i = fftData.length - 1; i * deltaFreq > ((fftData.length - 1) * deltaFreq) - 10; i--) {
            fftData[i] = new Complex(0, 0);
        }
    }

    public float[] shishu_Pinpu(Complex[] fftData) {
        int n = fftData.length;
        // Single-sided amplitude 2·|X|/n over (int)(n/2.56)+1 bins, for example 401 values for n =
        // 1024.
        int p = (int) (fftData.length / 2.56) + 1;
        float[] pinpu = new float[p];
        for (int i = 0; i < p; i++) {
            pinpu[i] = 2f * (float) fftData[i].abs() / n;
        }
        return pinpu;
    }

    /**
     * Static version of the spectrum step for any list. It has no +1, so 1024 samples give 400
     * values, and it applies no scaling or correction.
     */
    public static List<Float> b2p(List<Float> listB) {
        List<Float> spectrumValues = new ArrayList<>();

        Complex[] cFloat = new Complex[listB.size()];
        for (int i = 0; i < listB.size(); i++) {
            float f = listB.get(i);
            cFloat[i] = new Complex(f, 0);
        }

        Complex[] fft = FFT.fft(cFloat);
        int n = fft.length;
        int p = (int) (n / 2.56);
        for (int i = 0; i < p; i++) {
            float value = 2f * (float) fft[i].abs() / n;
            spectrumValues.add(value);
        }

        return spectrumValues;
    }

    /**
     * Returns the spectral step by signal type: 6.25 for acceleration and 2.5 for all others.
     */
    public float calDeltaX_Pinpu() {
        float deltaX = 2.5f;
        if (signalType == B1_SampleData.SignalType.ACCELERATION) {
            deltaX = 6.25f;
        } else if (signalType == B1_SampleData.SignalType.ENVELOPE) {
            // signal type 3 keeps the default step
        }
        return deltaX;
    }


    /**
     * Wraps each sample as a complex number with zero imaginary part, so that FFT.fft can take it.
     */
    public Complex[] ad2cfloat(float[] adF, float modulus) {
        if (adF == null) {
            throw new NullPointerException("adFs == null");
        }

        Complex[] cFloat = new Complex[adF.length];
        for (int i = 0; i < adF.length; i++) {
            float iF = adF[i];
            cFloat[i] = new Complex(iF, 0);
        }
        return cFloat;
    }

    /**
     * Bins in the upper half use their distance from the end (length−i) as the index, which
     * mirrors the lower half's divisor.
     */
    public void calJiFen(Complex[] cfloat) {
        for (int i = 0; i < cfloat.length / 2; i++) {
            float re = (float) cfloat[i].re();
            float im = (float) cfloat[i].im();
            cfloat[i] = new Complex(doJifen(re, i), doJifen(im, i));
        }
        for (int i = cfloat.length / 2; i < cfloat.length; i++) {
            float re = (float) cfloat[i].re();
            float im = (float) cfloat[i].im();
            cfloat[i] = new Complex(doJifen(re, cfloat.length - i), doJifen(im, cfloat.length - i));
        }
    }

    /**
     * Divides by 2π·deltaFreq·index/1000, and DC becomes 0. Example: 31.4 at index 4 with
     * deltaFreq 2.5 gives 31400/62.83 ≈ 500.
     */
    public float doJifen(float xF, int index) {
        if (index == 0) {
            return 0f;
        } else {
            return (float) ((1000 * xF) / (2 * Math.PI * deltaFreq * index));
        }
    }

    /**
     * Packs each bin as eight bytes, real then imaginary, using ByteUtil.float2bytes. 1024 bins
     * give 8192 bytes.
     */
    private void emitComplexBytes(Complex[] fft, MBP_CB.XYZ whichXYZ) {
        byte[] pinpuComplexBytes = new byte[fft.length * Float.BYTES * 2];
        for (int i = 0; i < fft.length; i++) {
            final Complex complex = fft[i];
            float re = (float) complex.re();
            float im = (float) complex.im();

            byte[] reIB = ByteUtil.float2bytes(re);
            byte[] imIB = ByteUtil.float2bytes(im);

            System.arraycopy(reIB, 0, pinpuComplexBytes, i * 8, 4);
            System.arraycopy(imIB, 0, pinpuComplexBytes, i * 8 + 4, 4);
        }

        onPinpu_Complex(pinpuComplexBytes, whichXYZ);
    }


    // RMS over the first limit values (ends weighted by half), scaled by signal type
    private float calAmplitude(float[] wave, int limit) {
        float ampl2 = 0f;
        int valueIndex = 0;
        for (int i = 0; i < limit; i++) {
            if (i == 0 || i == limit - 1) {
                ampl2 += wave[valueIndex] * wave[valueIndex] / 2;
            } else {
                ampl2 += wave[valueIndex] * wave[valueIndex];
            }
            valueIndex++;
        }
        // Worked example: with limit 3 and values {2, 2, 2}, ampl2 = 2 + 4 + 2 = 8. Dividing by 2
        // gives 4, whose square root is 2, and acceleration then multiplies by √2 to about 2.83.
        // Velocity is left unscaled.
        float ampl = (float) Math.sqrt(ampl2 / 2);
        if (signalType == B1_SampleData.SignalType.ACCELERATION) {
            ampl = ampl * 1.4142135f;
        } else if (signalType == B1_SampleData.SignalType.DISPLACEMENT) {
            ampl = ampl * 2.828427f;
        } else if (signalType == B1_SampleData.SignalType.ENVELOPE) {
            ampl = ampl * 2.828427f;
        }
        return ampl;
    }

    /**
     * The hooks below do nothing here. A subclass overrides them to receive each axis's waveform,
     * spectrum, complex bytes, amplitude, completion or failure.
     */
    public void onBoxing(float[] inverse, MBP_CB.XYZ whichXYZ) {
    }

    public void onPinpu(float[] pinpu, MBP_CB.XYZ whichXYZ) {
    }

    public void onPinpu_Complex(byte[] complex, MBP_CB.XYZ whichXYZ) {

    }

    public void onMathValue(float mathValue, MBP_CB.XYZ whichXYZ) {
    }

    public void onCompleted() {
    }

    /**
     * Called for a failure in either stage. After a modulus failure the sample stage never starts.
     */
    public void onFail(BleException e) {
    }
}
