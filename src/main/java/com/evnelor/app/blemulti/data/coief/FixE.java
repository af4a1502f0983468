/*
 * Builds a fixed four-byte command with no payload and no constructor arguments.
 */
package com.evnelor.app.blemulti.data.coief;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/** 设置系数E
 */
public class FixE implements B1 {

    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xDA;

    @Override
    public byte getExtCmd()
    {
        return extCmd;
    }

    private byte length = 4; // 包体长度
    private byte reserved = 4; // 预备


    public FixE()
    {

    }

    @Override
    public byte[] toBytes() {
        byte[] tBuffer = new byte[]
                {
                        mstCmd     // 主帧头
                        ,extCmd     // 子帧头
                        ,length     // 数据长度
                        ,length
                };

        // 计算CRC8
        byte crc8val = Crc8.calcCrc8(tBuffer);
        // The CRC is computed while byte 3 still holds the length 4 and then overwrites it, so the
        // finished frame carries the length only in byte 2.
        tBuffer[3] = crc8val;
        return tBuffer;
    }
}
