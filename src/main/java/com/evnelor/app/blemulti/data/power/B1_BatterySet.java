/*
 * Packs eight float parameters into a 36-byte command frame. The constructor converts each float
 * through ByteUtil and stores the results back to back in a 32-byte buffer. toBytes writes the
 * header [B1, D7, 36, 36] before the payload, then replaces byte 3 with the CRC-8 of the whole
 * frame.
 */
package com.evnelor.app.blemulti.data.power;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.util.ByteUtil;

public class B1_BatterySet implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xD7;

    private byte length = 4 + 32;
    private byte declaredLength = 5;

    private byte[] batteryParams = new byte[32];

    /**
     * Parameter n lands at buffer offset 4*(n-1). For example, f3 fills batteryParams[8..11] and
     * so frame bytes 12 to 15, the same slot BB_BatteryGet reads its f3 from.
     */
    public B1_BatterySet(float f1, float f2, float f3, float f4, float f5, float f6, float f7, float f8) {
        System.arraycopy(ByteUtil.float2bytes(f1), 0, batteryParams, 0, 4);
        System.arraycopy(ByteUtil.float2bytes(f2), 0, batteryParams, 4, 4);
        System.arraycopy(ByteUtil.float2bytes(f3), 0, batteryParams, 8, 4);
        System.arraycopy(ByteUtil.float2bytes(f4), 0, batteryParams, 12, 4);
        System.arraycopy(ByteUtil.float2bytes(f5), 0, batteryParams, 16, 4);
        System.arraycopy(ByteUtil.float2bytes(f6), 0, batteryParams, 20, 4);
        System.arraycopy(ByteUtil.float2bytes(f7), 0, batteryParams, 24, 4);
        System.arraycopy(ByteUtil.float2bytes(f8), 0, batteryParams, 28, 4);
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        // length is 36, which fits in a signed byte, so bytes[2] carries the exact frame size.
        byte[] bytes = new byte[length];
        bytes[0] = mstCmd;
        bytes[1] = extCmd;
        bytes[2] = length;
        bytes[3] = length;

        System.arraycopy(batteryParams, 0, bytes, 4, 32);
        // The CRC covers all 36 bytes, including the placeholder in byte 3 and the payload, so it
        // must be computed after the copy.
        byte crc8 = Crc8.calcCrc8(bytes);
        bytes[3] = crc8;

        return bytes;
    }
}
