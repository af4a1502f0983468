/*
 * Decodes the reply to a firmware packet into a two-byte packet index from offsets 4 and 5 and a
 * two-byte status from offsets 6 and 7. The constructor that takes an array decodes at once.
 */
package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.data.interfaces.BB;

/** 接收传输结果返回
 *  BB + EF + 08 + 00 + 数据包索引(2byte) + 状态(2byte) + verify
 */
public class BB_IapTransAck implements BB {
    public static final byte mstCmd = (byte) 0xBB;
    public static final byte extCmd = (byte) 0xEF;
    public static final byte cmdLen = 0x08;

    private byte reserved = 0x00;
    private byte[] pkgIndex;
    private byte[] state;

    public BB_IapTransAck(){}

    public BB_IapTransAck(byte[] bytesToDecode){bytes2Obj(bytesToDecode);}

    @Override
    public void bytes2Obj(byte[] bytesToDecode) {
        // New arrays on each decode leave earlier getter results unchanged. The input must have at
        // least 8 bytes or arraycopy throws.
        this.pkgIndex = new byte[2];
        System.arraycopy(bytesToDecode,4,this.pkgIndex,0,2);

        this.state = new byte[2];
        System.arraycopy(bytesToDecode,6,this.state,0,2);
    }

    public byte[] getState() {
        return state;
    }

    public void setState(byte[] state) {
        this.state = state;
    }

    public byte[] getPkgIndex() {
        return pkgIndex;
    }

    public void setPkgIndex(byte[] pkgIndex) {
        this.pkgIndex = pkgIndex;
    }
}
