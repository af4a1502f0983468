/*
 * Builds a fixed four-byte command, B1 E5 04 followed by a CRC8 that is computed over B1 E5 04 04
 * and then written into byte 3.
 */
package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

public class B1_IapSwitch  implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xE5;
    @Override
    public byte getExtCmd()
    {
        return (byte) extCmd;
    }

    /**
     * Written to both bytes 2 and 3, so the CRC input contains it twice.
     */
    private byte length = 0x04; //下放数据长度
    private byte reserved =0x00;

    @Override
    public byte[] toBytes() {
        byte[] tBuffer = new byte[]
                {
                        mstCmd
                        ,extCmd
                        ,length
                        ,length
                };
        byte crc8val = Crc8.calcCrc8(tBuffer);
        tBuffer[3] = crc8val;
        return tBuffer;
    }
}
