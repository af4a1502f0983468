/*
 * Decodes a device reply down to a single status byte read from index 3; the constructor that
 * takes an array decodes at once.
 */
package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.data.interfaces.BB;

/** 返回准备数据
 */
public class BB_IapAck implements BB {
    public static final byte mstCmd = (byte) 0xBB;
    public static final byte extCmd = (byte) 0xB3;


    private byte reserved = 0x00;
    private byte state = 0x00; //状态


    public BB_IapAck(){}

    public BB_IapAck(byte[] bytesToDecode){bytes2Obj(bytesToDecode);}

    @Override
    public void bytes2Obj(byte[] bytesToDecode) {
        // The input needs at least four bytes.
        state = bytesToDecode[3];
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }
}
