/*
 * Builds the 20-byte factory-settings write from four four-byte fields supplied through setters.
 * toBytes places hardware version, serial, date and QC id at offsets 4, 8, 12 and 16, the same
 * offsets B1_SysCFGGet.bytes2Obj reads them from.
 */
package com.evnelor.app.blemulti.data.factory;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

public class B1_Factory_Set implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xD4;

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    private byte[] sn; //板子唯一标识码
    private byte[] hardwareVer; //硬件版本
    private byte[] date; //日期
    private byte[] qcid; //质检id

    private byte length = 20;
    private byte reserved =0x00;

    public byte[] getSn() {
        return sn;
    }

    public void setSn(byte[] sn) {
        this.sn = sn;
    }

    public byte[] getHardwareVer() {
        return hardwareVer;
    }

    public void setHardwareVer(byte[] hardwareVer) {
        this.hardwareVer = hardwareVer;
    }

    public byte[] getDate() {
        return date;
    }

    public void setDate(byte[] date) {
        this.date = date;
    }

    public byte[] getQCID() {
        return qcid;
    }

    public void setQCID(byte[] QCID) {
        this.qcid = QCID;
    }

    /**
     * All four setters must be given arrays of at least four bytes before this runs. A missing or
     * shorter field makes arraycopy throw, and only the first four bytes of a longer array are
     * sent.
     */
    @Override
    public byte[] toBytes() {
        byte[] tBuffer = new byte[20];
        tBuffer[0] = mstCmd;
        tBuffer[1] = extCmd;
        tBuffer[2] = length;
        tBuffer[3] = length;
        System.arraycopy(hardwareVer,0,tBuffer,4,4);
        System.arraycopy(sn,0,tBuffer,8,4);
        System.arraycopy(date,0,tBuffer,12,4);
        System.arraycopy(qcid,0,tBuffer,16,4);

        byte crc8val = Crc8.calcCrc8(tBuffer);
        // 第4字节填入CRC
        tBuffer[3] = crc8val;
        return tBuffer;
    }
}
