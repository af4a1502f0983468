/*
 * Builds an eight-byte command frame that carries one float parameter. The constructor converts
 * the float once through ByteUtil. toBytes lays out the 0xB1 and 0xD1 command bytes, the length 8
 * and the four float bytes at offsets 4 to 7, then replaces byte 3 with the CRC-8 of the frame.
 */
package com.evnelor.app.blemulti.data.modules;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.util.ByteUtil;

public class B1_SysInit implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xD1;

    private byte length = 4 + 4;
    private byte declaredLength = length;
    private byte[] floatBytes;

    public B1_SysInit(float sensorSensitivity) {
        floatBytes = ByteUtil.float2bytes(sensorSensitivity);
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
        // Byte 3 holds the length for now, so the CRC is computed over a fully set array; the CRC
        // then overwrites it, giving [B1, D1, 08, crc, f0..f3].
        bytes[3] = declaredLength;

        // Copies only the first four bytes of the converted float into the payload.
        System.arraycopy(floatBytes, 0, bytes, 4, 4);
        byte crc8 = Crc8.calcCrc8(bytes);
        bytes[3] = crc8;

        return bytes;
    }
}
