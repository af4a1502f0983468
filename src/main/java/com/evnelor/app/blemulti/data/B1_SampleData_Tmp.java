/*
 * Builds the eight-byte temperature sampling command under extended code 0xC4, carrying the
 * emissivity float as the four bytes from ByteUtil.float2bytes; B1_SampleData creates one for
 * temperature requests and delegates toBytes and getExtCmd to it.
 */
package com.evnelor.app.blemulti.data;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.util.ByteUtil;

public class B1_SampleData_Tmp implements B1 {

    public static final byte mstCmd = (byte) 0xB1;
    public static final byte cmdLen = 8;
    public static final byte extCmd = (byte) 0xC4;

    private byte verify = 0x00;

    public float emissivity = 1.00f;

    @Override
    public byte[] toBytes() {

        byte[] ems = ByteUtil.float2bytes(emissivity);
        byte[] data = new byte[]{
                mstCmd, extCmd, cmdLen, cmdLen,
                ems[0], ems[1], ems[2], ems[3]};
        data[3] = Crc8.calcCrc8(data);
        return data;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

}
