/*
 * Builds one firmware data packet: master command BF, a CRC8 in byte 1, a two-byte packet index,
 * then the data block. The frame is four bytes longer than the block.
 */
package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/** 传输固件包
 * BF + verify + 数据包索引(2byte) + 数据块
 */
public class B1_IapTrans implements B1 {

    public static final byte mstCmd = (byte) 0xBF;

    private byte[] pkgIndex; //数据包索引,指向第几个包
    private byte[] data; //数据块
    private byte reserved = 0x00;


    public B1_IapTrans(byte[] pkgIndex, byte[] data){
        this.pkgIndex = pkgIndex;
        this.data = data;
    }

    @Override
    public byte[] toBytes() {
        byte[] tBuffer = new byte[4+this.data.length];
        tBuffer[0] = mstCmd;
        // The frame length is placed here only so that it is part of the CRC8 input, and only its
        // low eight bits are kept; a 200-byte block gives 204, stored as 0xCC.
        tBuffer[1] = (byte) tBuffer.length;
        System.arraycopy(this.pkgIndex,0,tBuffer,2,2);
        System.arraycopy(this.data,0,tBuffer,4,this.data.length);

        // 计算CRC8
        byte crc8val = Crc8.calcCrc8(tBuffer);

        tBuffer[1] = crc8val;
        return tBuffer;
    }

    @Override
    public byte getExtCmd() {
        return 0;
    }

    public byte[] getPkgIndex() {
        return pkgIndex;
    }

    public void setPkgIndex(byte[] pkgIndex) {
        this.pkgIndex = pkgIndex;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
