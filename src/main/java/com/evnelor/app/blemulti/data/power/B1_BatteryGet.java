/*
 * Builds the four-byte request frame [B1, D9, 04, crc]. The CRC is taken over the frame while byte
 * 3 still holds 4, then written into byte 3. BB_BatteryGet decodes frames that use the same
 * extended byte 0xD9 with master byte 0xBB.
 */
package com.evnelor.app.blemulti.data.power;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

public class B1_BatteryGet implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xD9;

    private byte length = 4;
    private byte declaredLength = 5;

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = {mstCmd, extCmd, length, length};
        byte crc8 = Crc8.calcCrc8(bytes);
        bytes[3] = crc8;
        return bytes;
    }
}
