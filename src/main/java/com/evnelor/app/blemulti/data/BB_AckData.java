/*
 * Parses an acknowledgement packet received under master command 0xBB: the constructor hands the
 * raw bytes to bytes2Obj, which keeps only the checksum byte and the state byte, and callers
 * compare getState against the ErrorCode constants.
 */
package com.evnelor.app.blemulti.data;

import com.evnelor.app.blemulti.data.interfaces.BB;

public class BB_AckData implements BB {

    public static final byte mstCmd = (byte) 0xBB;
    public static final byte extCmd = (byte) 0xAF;

    /**
     * cmd + cmdLen + extCmd + verify + state
     */
    public static final byte cmdLen = 5;

    private byte verify;

    private byte state;


    public BB_AckData(byte[] bytes){
        bytes2Obj(bytes);
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        // Reads fixed offsets without checking the length or the leading command bytes, so the
        // array needs at least five bytes or an ArrayIndexOutOfBoundsException is thrown.
        verify = bytes[3];
        state = bytes[4];
    }


    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    /**
     * State values run from 0x00 to 0x0D with no gaps; any other byte matches none of them.
     */
    public static final class ErrorCode {
        public static final byte SE_OK = 0x00;
        public static final byte SE_ERR_LEN = 0x01;
        public static final byte SE_ERR_VERIFY = 0x02;
        public static final byte SE_ERR_TIMOUT = 0x03;
        public static final byte SE_ERR_UNKNOW = 0x04;

        public static final byte SE_ERR_BUSY = 0x05;
        public static final byte SE_ERR_INIT = 0x06;
        public static final byte SE_ERR_LOWPOWER = 0x07;
        public static final byte SE_ERR_HIGHTEMP = 0x08;
        public static final byte SE_ERR_MCU = 0x09;

        public static final byte SE_ERR_ADOVLOAD = 0x0A;
        public static final byte SE_ERR_ADTIMOUT = 0x0B;
        public static final byte SE_ERR_BLE = 0x0C;


        public static final byte SE_NULL = 0x0D;
    }


}
