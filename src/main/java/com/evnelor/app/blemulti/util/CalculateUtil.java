/*
 * Loads a waveform into a list of floats and computes statistics over it, caching each one. One of
 * the prepareData methods must run first; each resets every cached value and replaces mList_Float
 * and allBytes. Each getter computes on its first call, stores the result and calls the others for
 * what it needs, e.g. cf takes its half range from fz and its deviation from rms. Changes made
 * directly to the public mList_Float do not reset the cache.
 */
package com.evnelor.app.blemulti.util;

import com.evnelor.app.blemulti.data.BB_BulkHead;
import com.evnelor.app.blemulti.data.BB_BulkTrans;
import com.evnelor.app.blemulti.data.interfaces.BB;

import java.util.ArrayList;
import java.util.List;

public class CalculateUtil {
    /**
     * Float.MAX_VALUE, and Float.MIN_VALUE for the minimum, mean "not computed yet". The
     * prepareData methods reset these fields when new data is loaded.
     */
    private float maxValue = Float.MAX_VALUE;
    private float minValue = Float.MIN_VALUE;
    private float halfRange = Float.MAX_VALUE;
    private float mean = Float.MAX_VALUE;
    private float meanAbsDev = Float.MAX_VALUE;
    private float stdDev = Float.MAX_VALUE;
    private float skewness = Float.MAX_VALUE;
    private float kurtosis = Float.MAX_VALUE;
    private float crestFactor = Float.MAX_VALUE;

    public byte[] getmAllBytes() {
        return allBytes;
    }

    /**
     * Raw bytes behind the current floats: the bulk payload for prepareData, or the floats
     * re-encoded little-endian for prepareData2 and prepareData3.
     */
    private byte[] allBytes; // 有必要应该raw， 我们用的装波形的是float，则读取时 4个bytes -> float

    public static void main(String[] args) {

    }

    public float ffz() {
        // Either sentinel triggers one pass that sets both bounds.
        if (maxValue == Float.MAX_VALUE || minValue == Float.MIN_VALUE) {
            computeMinMax();
        }
        return maxValue-minValue;
    }

    public float fz() {
        if (halfRange == Float.MAX_VALUE) {
            if (maxValue == Float.MAX_VALUE || minValue == Float.MIN_VALUE) {
                computeMinMax();
            }
            // e.g. max 3.0 and min -1.0 give 2.0.
            halfRange = (maxValue-minValue)/2.0f;
        }
        return halfRange;
    }

    public float jz() {
        if (mean == Float.MAX_VALUE) {
            float sum = 0;
            for (int i = 0; i < mList_Float.size(); i++) {
                sum += mList_Float.get(i);
            }
            // An empty list gives 0/0, so the mean becomes NaN.
            mean = sum / mList_Float.size();
        }
        return mean;
    }

    public float jz_abs() {
        if (meanAbsDev == Float.MAX_VALUE) {
            if (mean == Float.MAX_VALUE) {
                jz();
            }
            float sum = 0;
            for (int i = 0; i < mList_Float.size(); i++) {
                sum += Math.abs(mList_Float.get(i) - mean);
            }
            meanAbsDev = sum / mList_Float.size();
        }
        return meanAbsDev;
    }

    public float rms() {
        if (stdDev == Float.MAX_VALUE) {
            if (mean == Float.MAX_VALUE) {
                jz();
            }

            float sum = 0;
            for (int i = 0; i < mList_Float.size(); i++) {
                float val = mList_Float.get(i);
                sum += (val - mean)*(val - mean);
            }
            // Divides by n, not n-1: values 1 and 3 around mean 2 give sqrt((1+1)/2) = 1.
            stdDev = (float)Math.sqrt( (double)sum / (double)mList_Float.size() );
        }
        return stdDev;
    }

    public float pd() {
        if (skewness == Float.MAX_VALUE) {
            if (mean == Float.MAX_VALUE) {
                jz();
            }
            if (stdDev == Float.MAX_VALUE) {
                rms();
            }

            float sum = 0;
            for (int i = 0; i < mList_Float.size(); i++) {
                float val = mList_Float.get(i);
                sum += (val - mean)*(val - mean)*(val - mean);
            }
            // Third central moment over the cube of rms(); a constant signal makes that divisor 0.
            skewness = sum / mList_Float.size() / (float) Math.pow(stdDev, 3);
        }
        return skewness;
    }

    public float qd() {
        if (kurtosis == Float.MAX_VALUE) {
            if (mean == Float.MAX_VALUE) {
                jz();
            }
            if (stdDev == Float.MAX_VALUE) {
                rms();
            }

            float sum = 0;
            for (int i = 0; i < mList_Float.size(); i++) {
                float val = mList_Float.get(i);
                sum += (val - mean)*(val - mean)*(val - mean)*(val - mean);
            }
            // Fourth central moment over the fourth power of rms(), with nothing subtracted.
            kurtosis = sum / mList_Float.size() / (float) Math.pow(stdDev, 4);
        }
        return kurtosis;
    }

    public float cf() {
        if (crestFactor == Float.MAX_VALUE) {
            if (halfRange == Float.MAX_VALUE) {
                fz();
            }
            if (stdDev == Float.MAX_VALUE) {
                rms();
            }

            // e.g. a half range of 2.0 and an rms of 0.5 give 4.0.
            crestFactor = halfRange / stdDev;
        }
        return crestFactor;
    }

    /**
     * Bypasses the cache and reads mList_Float directly. Frequencies become indexes by truncating
     * division: 10 to 50 at 2.5 gives indexes 4 and 20. The two end values are squared and halved,
     * the values between are squared in full, and the square root of the sum is returned. An index
     * past the list throws IndexOutOfBoundsException.
     */
    public float pdnl(float fStart, float fEnd, float hz_resolution) {

        int start_idx = (int)(fStart/hz_resolution);
        int end_idx = (int)(fEnd/hz_resolution);

        float headVal = mList_Float.get(start_idx);
        float tailVal = mList_Float.get(end_idx);

        float sum = 0.0f;
        for (int iii = start_idx+1; iii < end_idx; iii++) {
            float val = mList_Float.get(iii);
            sum += val*val;
        }
        return (float)Math.sqrt( headVal*headVal/2.0f + tailVal*tailVal/2.0f + sum );
    }

    private void computeMinMax() {
        // Index 0 seeds both bounds, so an empty list throws; after prepareData that entry is the
        // added 0.0, so min stays at or below 0 and max at or above it.
        maxValue = mList_Float.get(0);
        minValue = mList_Float.get(0);
        for (int i = 1; i < mList_Float.size(); i++) {
            float val = mList_Float.get(i);
            if (val > maxValue) {
                maxValue = val;
            }
            if (val < minValue) {
                minValue = val;
            }
        }
    }


    public ArrayList<Float> mList_Float;

    private void resetStats() {
        maxValue = Float.MAX_VALUE;
        minValue = Float.MIN_VALUE;
        halfRange = Float.MAX_VALUE;
        mean = Float.MAX_VALUE;
        meanAbsDev = Float.MAX_VALUE;
        stdDev = Float.MAX_VALUE;
        skewness = Float.MAX_VALUE;
        kurtosis = Float.MAX_VALUE;
        crestFactor = Float.MAX_VALUE;
    }

    /**
     * list.get(0) must be a BB_BulkHead and every later entry a BB_BulkTrans, or the casts throw
     * ClassCastException.
     */
    public void prepareData(List<BB> list) {

        resetStats();
        mList_Float = new ArrayList<Float>();

        // extract all the data in to a single array , slower but better verbose
        BB_BulkHead bb_bulk = (BB_BulkHead) list.get(0);
        int bulkSize = ByteUtil.bytes2int(bb_bulk.getBulkSize());
        long receivedSize = 0;
        for (int iii = 1; iii < list.size(); iii++) {
            receivedSize += ((BB_BulkTrans) list.get(iii)).getData().length;
        }
        // A negative or too-large declared size is cut to what was received: a header of 1000 with
        // 800 received gives 800, while 600 with 800 received keeps 600 and the copy below stops
        // there.
        if (bulkSize < 0 || bulkSize > receivedSize) {
            bulkSize = (int) Math.min(receivedSize, Integer.MAX_VALUE);
        }
        byte[] overallData = new byte[bulkSize]; // 方案一，直接开辟一个setsize大小的byte[]
        int dataPos = 0;
        for (int iii = 1; iii < list.size(); iii++) {
            BB_BulkTrans bb_data = (BB_BulkTrans) list.get(iii);
            byte[] bb_data_dataBytes = bb_data.getData();
            int copyLen = Math.min(bb_data_dataBytes.length, overallData.length - dataPos);
            if (copyLen <= 0) {
                break;
            }
            System.arraycopy(bb_data_dataBytes,0,overallData,dataPos,copyLen);
            dataPos+=copyLen;
        }

        // 每四个 byte 转为一个 float
        // 不符合四的bytes，自动弃去
        // 新增一个DC Component， 即location 0 全是0

        mList_Float.add(0.0f); // DC component

        // Index 0 holds the added 0.0, so payload float k lands at index k+1 and every statistic
        // includes that zero; 1 to 3 leftover bytes are dropped, so 602 bytes give 150 floats and
        // 151 entries.
        for (int iii = 0; iii <= overallData.length - 4; iii = iii + 4) {

            byte[] tempBytes = new byte[4];
            System.arraycopy(overallData,iii,tempBytes,0,4);

            float ab = ByteUtil.bytes2float(tempBytes);
            mList_Float.add(ab);
        }

        // Keeps the whole copied payload, leftover bytes included.
        allBytes = overallData;

    }

    // 不需要处理，直接是一个set of float
    public void prepareData2(List<Float> set) {
        resetStats();
        mList_Float = new ArrayList<Float>();
        // No leading 0.0 here: input entry k stays at index k; a null element throws when unboxed.
        allBytes = new byte[set.size()*4];
        int byte_idx = 0;
        for (int iii = 0; iii < set.size(); iii++) {
            float temp = set.get(iii);
            byte[] temp_ = ByteUtil.float2bytes(temp);

            System.arraycopy(temp_,0,allBytes,byte_idx,4);
            byte_idx+=4;

            mList_Float.add(temp);
        }
    }

    public void prepareData3(float[] data) {
        resetStats();
        mList_Float = new ArrayList<Float>();
        // Same as prepareData2, but from a primitive array, so nothing needs unboxing.
        allBytes = new byte[data.length*4];
        int byte_idx = 0;
        for (int iii = 0; iii < data.length; iii++) {
            float temp = data[iii];
            byte[] temp_ = ByteUtil.float2bytes(temp);

            System.arraycopy(temp_,0,allBytes,byte_idx,4);
            byte_idx+=4;

            mList_Float.add(temp);
        }
    }
}
