/*
 * Decodes a reply frame that carries eight float parameters. bytes2Obj copies the 32 payload bytes
 * starting at frame offset 4 into batteryPara. It then converts each 4-byte slice through ByteUtil
 * into f1 to f8, with slice n starting at batteryPara offset 4*(n-1), the same layout
 * B1_BatterySet writes. The getters and setters touch only their own field, so the raw buffer and
 * the floats can fall out of step once either is set directly.
 */
package com.evnelor.app.blemulti.data.power;

import com.evnelor.app.blemulti.data.interfaces.BB;
import com.evnelor.app.blemulti.util.ByteUtil;

public class BB_BatteryGet implements BB {
    public static final byte mstCmd = (byte) 0xBB;
    public static final byte extCmd = (byte) 0xD9;

    private byte length = 12;
    private byte unusedLength = 5;
    private byte[] batteryPara = new byte[32];

    private float f1;
    private float f2;
    private float f3;
    private float f4;
    private float f5;
    private float f6;
    private float f7;
    private float f8;

    /**
     * Parsing happens during construction, so a frame shorter than 36 bytes makes the constructor
     * throw IndexOutOfBoundsException.
     */
    public BB_BatteryGet(byte[] bytes) {
        this.bytes2Obj(bytes);
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        // Only frame bytes 4 to 35 are read; the header and anything after byte 35 are ignored.
        System.arraycopy(bytes, 4, batteryPara, 0, 32);

        byte[] valueByte = new byte[4];
        System.arraycopy(batteryPara, 0, valueByte, 0, 4);
        f1 = ByteUtil.bytes2float(valueByte);
        // Each float gets a fresh four-byte buffer before the next slice is copied in.
        valueByte = new byte[4];
        System.arraycopy(batteryPara, 4, valueByte, 0, 4);
        f2 = ByteUtil.bytes2float(valueByte);
        valueByte = new byte[4];
        System.arraycopy(batteryPara, 8, valueByte, 0, 4);
        f3 = ByteUtil.bytes2float(valueByte);
        valueByte = new byte[4];
        System.arraycopy(batteryPara, 12, valueByte, 0, 4);
        f4 = ByteUtil.bytes2float(valueByte);
        valueByte = new byte[4];
        System.arraycopy(batteryPara, 16, valueByte, 0, 4);
        f5 = ByteUtil.bytes2float(valueByte);
        valueByte = new byte[4];
        System.arraycopy(batteryPara, 20, valueByte, 0, 4);
        f6 = ByteUtil.bytes2float(valueByte);
        valueByte = new byte[4];
        System.arraycopy(batteryPara, 24, valueByte, 0, 4);
        f7 = ByteUtil.bytes2float(valueByte);
        valueByte = new byte[4];
        System.arraycopy(batteryPara, 28, valueByte, 0, 4);
        f8 = ByteUtil.bytes2float(valueByte);
    }

    /**
     * Returns the internal array itself, so changes the caller makes show up here.
     */
    public byte[] getBatteryPara() {
        return batteryPara;
    }

    /**
     * Replaces the raw buffer without decoding f1 to f8 again.
     */
    public void setBatteryPara(byte[] batteryPara) {
        this.batteryPara = batteryPara;
    }

    public float getF1() {
        return f1;
    }

    public void setF1(float f1) {
        this.f1 = f1;
    }

    public float getF2() {
        return f2;
    }

    public void setF2(float f2) {
        this.f2 = f2;
    }

    public float getF3() {
        return f3;
    }

    public void setF3(float f3) {
        this.f3 = f3;
    }

    public float getF4() {
        return f4;
    }

    public void setF4(float f4) {
        this.f4 = f4;
    }

    public float getF5() {
        return f5;
    }

    public void setF5(float f5) {
        this.f5 = f5;
    }

    public float getF6() {
        return f6;
    }

    public void setF6(float f6) {
        this.f6 = f6;
    }

    public float getF7() {
        return f7;
    }

    public void setF7(float f7) {
        this.f7 = f7;
    }

    public float getF8() {
        return f8;
    }

    public void setF8(float f8) {
        this.f8 = f8;
    }
}
