/*
 * Requests a stored four-byte value and keeps the reply. toBytes produces the four-byte frame [B1,
 * D0, 04, crc], with the CRC computed while byte 3 still equals 4. bytes2Obj later copies reply
 * bytes 4 to 7 into sensorSensitivity, which stays null until a reply is parsed.
 */
package com.evnelor.app.blemulti.data.modules;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;

public class B1_SysInitGet implements B1_BB {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xD0;

    private byte length = 4;
    private byte declaredLength = length;

    private byte[] sensorSensitivity;

    public B1_SysInitGet() {
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = {mstCmd, extCmd, declaredLength, length};
        bytes[3] = Crc8.calcCrc8(bytes);

        return bytes;
    }

    public byte[] getSensorSensitivity() {
        return sensorSensitivity;
    }

    public void setSensorSensitivity(byte[] sensorSensitivity) {
        this.sensorSensitivity = sensorSensitivity;
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        // Each reply gets a fresh array, so an array the getter returned earlier is not
        // overwritten; a reply shorter than eight bytes makes arraycopy throw
        // IndexOutOfBoundsException.
        sensorSensitivity = new byte[4];
        System.arraycopy(bytes, 4, sensorSensitivity, 0, 4);
    }
}
