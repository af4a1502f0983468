/*
 * Builds a fixed four-byte request, B1 E0 04 and a CRC8 byte, with no payload; each call returns a
 * new array.
 */
package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/** 获取IAP的信息
 *  B1 + E0 + 04 + verify
 */
public class B1_IapInfo implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xE0;

    @Override
    public byte getExtCmd()
    {
        return (byte) extCmd;
    }
    /**
     * Used twice in the frame: byte 2 keeps it, and byte 3 holds it only until the CRC8, taken
     * over all four bytes including this copy, replaces it.
     */
    public static final byte cmdLen = 0x04;

    private byte reserved = 0x00;


    @Override
    public byte[] toBytes() {
        byte[] tBuffer = new byte[]
                {
                        mstCmd     // 主帧头
                        ,extCmd     // 子帧头
                        ,cmdLen     // 数据长度
                        ,cmdLen
                };

        // 计算CRC8
        byte crc8val = Crc8.calcCrc8(tBuffer);
        // 第4字节填入CRC
        tBuffer[3] = crc8val;
        return tBuffer;
    }
}
