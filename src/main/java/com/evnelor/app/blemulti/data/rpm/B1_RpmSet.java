/*
 * Builds the eight-byte frame [B1, C5, 08, crc, r0..r3], which carries one float speed value. The
 * CRC is computed over the full frame while byte 3 still holds 8.
 */
package com.evnelor.app.blemulti.data.rpm;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.util.ByteUtil;

public class B1_RpmSet implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xC5;

    private byte length = 4 + 4;
    private byte declaredLength = length;
    private byte[] rpmBytes;

    /**
     * Rejects values below 600.0 before any conversion, so every constructed instance holds
     * converted bytes; exactly 600.0 is accepted.
     */
    public B1_RpmSet(float rpm) throws Exception {
        if (rpm < 600.0F) {
            throw new Exception("转速不能低于600");
        }
        rpmBytes = ByteUtil.float2bytes(rpm);
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = new byte[length];
        bytes[0] = mstCmd;
        bytes[1] = extCmd;
        bytes[2] = declaredLength;
        bytes[3] = declaredLength;

        System.arraycopy(rpmBytes, 0, bytes, 4, 4);
        byte crc8 = Crc8.calcCrc8(bytes);
        bytes[3] = crc8;

        return bytes;
    }
}
