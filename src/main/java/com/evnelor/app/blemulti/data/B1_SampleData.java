/*
 * Builds the ten-byte B1 sampling request that tells the device which signal to sample and how,
 * or, for temperature, hands the work to an embedded B1_SampleData_Tmp. The static factories pick
 * length and rate codes per product and signal type, the constructors set mode and create the
 * temperature helper, and toBytes writes the current fields with a checksum in byte 3. The nested
 * classes hold the codes written into the frame, and SampleLen turns a length code into points and
 * bytes.
 */
package com.evnelor.app.blemulti.data;

import android.util.Log;

import com.evnelor.app.blemulti.Product;
import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

import java.util.Map;
import java.util.TreeMap;

public class B1_SampleData implements B1 {

    public static final byte mstCmd = (byte) 0xB1;
    public static final byte cmdLen = 10;
    public static final byte extCmd = (byte) 0xC0;

    private byte verify = 0x00;

    /**
     * 参数部分依次为：信号类型、数据类型、采样长度、采样率、首触发标记、启动方式
     */


    private byte signalType;

    private byte dataType;

    private byte sampleLen;

    private byte sampleRate;

    /**
     * Written as byte 8 of the frame; stays 0x00 until btnHitFirst sets it to 0x01, and nothing
     * here resets it.
     */
    private byte hitFirstFlag = 0x00;

    /**
     * Written as byte 9; the four- and seven-argument constructors change it to 0x01 for ENVELOPE,
     * and every other case keeps 0x04.
     */
    private byte mode = 0x04;

    /**
     * Axis selection defaults to Z only; the seven-argument constructor overwrites all three, and
     * toBytes does not write them into the frame.
     */
    public boolean isX = false;
    public boolean isY = false;
    public boolean isZ = true;

    /**
     * Non-null only when the signal type was TEMPERATURE at construction; then toBytes and
     * getExtCmd return the helper's frame and extended command. Changing signalType later does not
     * create or drop it.
     */
    private B1_SampleData_Tmp tmp;


    /**
     * 此构造函数，没有采样参数
     * 只包含 signalType 信息
     * @param signalType
     * @param dataType
     */
    @Deprecated
    public B1_SampleData(byte signalType, byte dataType) {
        this.signalType = signalType;
        this.dataType = dataType;

        if (this.signalType == SignalType.TEMPERATURE) {
            this.tmp = new B1_SampleData_Tmp();
        }
    }

    public B1_SampleData(byte signalType, byte dataType, byte sampleLen, byte sampleRate) {
        this.signalType = signalType;
        this.dataType = dataType;
        this.sampleLen = sampleLen;
        this.sampleRate = sampleRate;

        if (this.signalType == SignalType.TEMPERATURE) {
            this.tmp = new B1_SampleData_Tmp();
        }

        if (this.signalType == SignalType.ENVELOPE){
            this.mode = 0x01;
        }
    }

    public B1_SampleData(byte signalType, byte dataType, byte sampleLen, byte sampleRate, boolean isX, boolean isY, boolean isZ) {
        this.signalType = signalType;
        this.dataType = dataType;
        this.sampleLen = sampleLen;
        this.sampleRate = sampleRate;

        if (this.signalType == SignalType.TEMPERATURE) {
            this.tmp = new B1_SampleData_Tmp();
        }

        if (this.signalType == SignalType.ENVELOPE){
            this.mode = 0x01;
        }

        this.isX = isX;
        this.isY = isY;
        this.isZ = isZ;
    }

    /**
     * SU100A and SU100C share one parameter table and SU100T has its own; any other product, or
     * null, returns null.
     */
    public static B1_SampleData getInstance(Product product, byte signalType, byte dataType){

        B1_SampleData data = null;
        if (product == Product.SU100A || product == Product.SU100C) {
            data = instance_SU100A(signalType, dataType);
        } else if (product == Product.SU100T) {
            data = instance_SU100T(signalType, dataType);
        }

        return data;
    }

    /**
     * 考虑用静态工厂取代构造函数
     * 在不同的产品中， signalType 必选项不同
     * @param signalType
     * @param dataType
     * @return
     */
    public static B1_SampleData instance_SU100A(byte signalType, byte dataType) {

        B1_SampleData data = null;

        // A signal type outside the five listed cases leaves data null, so the log statement below
        // throws NullPointerException.
        switch (signalType){
            case SignalType.ACCELERATION:
                // For example, acceleration here requests SampleLen.THREE, which num2PointCount
                // turns into 2048 points, at rate code FOUR, Z axis only.
                data = new B1_SampleData(signalType, dataType, SampleLen.THREE, SampleRate.FOUR, false, false, true);
                break;

            case SignalType.VELOCITY:
                data = new B1_SampleData(signalType, dataType, SampleLen.TWO, SampleRate.TWO, false, false, true);
                break;

            case SignalType.DISPLACEMENT:
                data = new B1_SampleData(signalType, dataType, SampleLen.TWO, SampleRate.TWO, false, false, true);
                break;

            case SignalType.ENVELOPE:
                data = new B1_SampleData(signalType, dataType, SampleLen.THREE, SampleRate.THREE, false, false, true);
                break;

            // Temperature uses the two-argument constructor, so sampleLen and sampleRate stay 0
            // and the helper supplies the whole frame.
            case SignalType.TEMPERATURE:
                data = new B1_SampleData(signalType, dataType);
                break;
        }

        Log.i("test", " cmd " + mstCmd + " , " + extCmd + " , " + cmdLen + " , " + data.verify + " , " + data.signalType + " , " + data.dataType + " , " + data.sampleLen + " , " + data.sampleRate + " , " + data.hitFirstFlag + " , " + data.mode + " , " + data.isX + " , " + data.isY + " , " + data.isZ);

        return data;
    }

    public static B1_SampleData instance_SU100T(byte signalType, byte dataType) {

        B1_SampleData data = null;

        // Same table as instance_SU100A except acceleration uses length and rate code TWO; an
        // unlisted signal type returns null without an exception.
        switch (signalType){
            case SignalType.ACCELERATION:
                data = new B1_SampleData(signalType, dataType, SampleLen.TWO, SampleRate.TWO, false, false, true);
                break;

            case SignalType.VELOCITY:
                data = new B1_SampleData(signalType, dataType, SampleLen.TWO, SampleRate.TWO, false, false, true);
                break;

            case SignalType.DISPLACEMENT:
                data = new B1_SampleData(signalType, dataType, SampleLen.TWO, SampleRate.TWO, false, false, true);
                break;

            case SignalType.ENVELOPE:
                data = new B1_SampleData(signalType, dataType, SampleLen.THREE, SampleRate.THREE, false, false, true);
                break;

            case SignalType.TEMPERATURE:
                data = new B1_SampleData(signalType, dataType);
                break;
        }

        return data;
    }

    @Override
    public byte getExtCmd() {
        return tmp != null ? tmp.getExtCmd() : extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] data;

        // For example, velocity with WAVEFORM_VALUE from instance_SU100T gives 0xB1, 0xC0, 10,
        // checksum, 0x01, 0x01, 0x02, 0x02, 0x00, 0x04.
        if (tmp != null) {
            data = tmp.toBytes();
        } else {
            data = new byte[]{
                    mstCmd, extCmd, cmdLen, cmdLen,
                    signalType, dataType, sampleLen, sampleRate, hitFirstFlag, mode};
            // The checksum is calculated while byte 3 still holds cmdLen and then overwrites that
            // slot, so computing it over a different placeholder would give another value.
            data[3] = Crc8.calcCrc8(data);
        }

        return data;
    }

    /**
     * 首触发，置首触发标记为 0x01
     */
    public void btnHitFirst() {
        // Only affects the ten-byte frame; a temperature request ignores it because its bytes come
        // from the helper.
        this.hitFirstFlag = 0x01;
    }

    public byte getSignalType() {
        return signalType;
    }

    /**
     * Only changes the byte written into the frame; mode and the temperature helper keep the
     * values chosen at construction.
     */
    public void setSignalType(byte signalType) {
        this.signalType = signalType;
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public byte getSampleLen() {
        return sampleLen;
    }

    public void setSampleLen(byte sampleLen) {
        this.sampleLen = sampleLen;
    }

    public byte getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(byte sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Has no effect unless the object was built for TEMPERATURE; the value becomes the float sent
     * in bytes 4 to 7 of the helper's frame.
     */
    public void setTempCoef(float coef) {
        if (this.tmp != null)
            this.tmp.emissivity = coef;
    }

    public static final class SignalType {

        /**
         * 采样原始数据类型
         */
        public static final byte ACCELERATION = 0x00;
        public static final byte VELOCITY = 0x01;
        public static final byte DISPLACEMENT = 0x02;
        public static final byte ENVELOPE = 0x03;

        /**
         * Equals B1_SampleData_Tmp.extCmd, so a temperature request reports 0xC4 as its extended
         * command.
         */
        public static final byte TEMPERATURE = (byte) 0xC4;
    }

    public static final class DataType {

        /**
         * 采样计算数据类型
         */

        public static final byte MATH_VALUE = 0x00;
        public static final byte WAVEFORM_VALUE = 0x01;
        public static final byte SPECTRUM_VALUE = 0x02;

        public static final byte DPH = 0x05;
        public static final byte AD = 0x06;
        public static final byte RAW = 0x07;
    }

    public static final class SampleLen {

        public static final byte ZERO = 0x00;
        public static final byte ONE = 0x01;
        public static final byte TWO = 0x02;
        public static final byte THREE = 0x03;
        public static final byte FOUR = 0x04;
        public static final byte FIVE = 0x05;

        /**
         * map turns length codes ONE to FIVE into point counts, doubling each step from 512, and
         * imap is its inverse; ZERO has no entry in either.
         */
        public static final Map<Byte, Integer> map = new TreeMap<>();
        public static final Map<Integer, Byte> imap = new TreeMap<>();

        static {
            map.put(ONE, 512);
            map.put(TWO, 1024);
            map.put(THREE, 2048);
            map.put(FOUR, 4096);
            map.put(FIVE, 8192);

            imap.put(512, ONE);
            imap.put(1024, TWO);
            imap.put(2048, THREE);
            imap.put(4096, FOUR);
            imap.put(8192, FIVE);
        }

        public static int num2PointCount(byte which) {
            // A code without an entry, such as ZERO, makes map.get return null and the unboxing to
            // int throws NullPointerException.
            return map.get(which);
        }

        /**
         * 一点两字节
         *
         * @return
         */
        public static int num2BytesLength(byte which) {
            // Two bytes per point, so code FOUR gives 4096 × 2 = 8192 bytes.
            return map.get(which) * 2;
        }

    }

    /**
     * Rate codes written as byte 7 of the frame; no conversion to a frequency is defined here.
     */
    public static final class SampleRate {

        public static final byte ZERO = 0x00;
        public static final byte ONE = 0x01;
        public static final byte TWO = 0x02;
        public static final byte THREE = 0x03;
        public static final byte FOUR = 0x04;
        public static final byte FIVE = 0x05;
        public static final byte SIX = 0x06;
        public static final byte SEVEN = 0x07;
    }

}
