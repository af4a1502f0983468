/*
 * Requests a reading chosen by a type byte and keeps the four-byte reply value. toBytes emits [B1,
 * D5, 05, crc, type], computing the CRC while byte 3 still holds 5. bytes2Obj copies reply bytes 4
 * to 7 into power, which is null until a reply is parsed.
 */
package com.evnelor.app.blemulti.data.power;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;

public class B1_Power implements B1_BB {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xD5;

    private byte length = 5;
    private byte declaredLength = length;
    private byte type = 0;

    private byte[] power;

    /**
     * The type is sent as given, with no range check; TYPE lists the values 0, 1 and 2.
     */
    public B1_Power(byte type) {
        this.type = type;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = {mstCmd, extCmd, declaredLength, length, type};
        byte crc8 = Crc8.calcCrc8(bytes);
        bytes[3] = crc8;
        return bytes;
    }

    public byte[] getPower() {
        return power;
    }

    public void setPower(byte[] power) {
        this.power = power;
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        // A new array is made for each reply; a reply shorter than eight bytes makes arraycopy
        // throw.
        power = new byte[4];
        System.arraycopy(bytes, 4, power, 0, 4);
    }

    public static class TYPE {
        public static byte TYPE_0 = 0;
        public static byte TYPE_1 = 1;
        public static byte TYPE_2 = 2;
    }
}
