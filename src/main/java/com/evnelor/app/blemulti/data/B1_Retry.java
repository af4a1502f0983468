/*
 * Builds the five-byte B1 command with extended code 0xC3 that carries one index byte, the value a
 * caller supplies at construction or through setIndex.
 */
package com.evnelor.app.blemulti.data;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/**
 * 重发
 */

public class B1_Retry implements B1 {

    public static final byte mstCmd = (byte) 0xB1;
    public static final byte cmdLen = 5;
    public static final byte extCmd = (byte) 0xC3;

    private byte verify = 0x00;
    private byte index;

    public B1_Retry(byte index) {
        this.index = index;
    }

    @Override
    public byte[] toBytes() {
        byte[] data = new byte[]{
                mstCmd, extCmd, cmdLen, cmdLen, index};
        // Byte 3 holds cmdLen while Crc8.calcCrc8 runs over all five bytes, then receives the
        // checksum in its place.
        data[3] = Crc8.calcCrc8(data);
        return data;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }


}
