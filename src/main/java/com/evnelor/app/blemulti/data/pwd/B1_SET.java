/*
 * Builds a frame of variable length that carries a 6-byte passwd and an ssid. Both arrays must be
 * set before toBytes is called, through the two-argument constructor or the setters, or toBytes
 * reaches a null array.
 */
package com.evnelor.app.blemulti.data.pwd;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

public class B1_SET implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xD2;

    private byte length = 0;
    private byte unusedLength = 0;
    private byte[] ssid;
    private byte[] passwd;

    public B1_SET() {
    }

    public B1_SET(byte[] ssid, byte[] passwd) {
        this.ssid = ssid;
        this.passwd = passwd;
    }

    public byte[] getPasswd() {
        return passwd;
    }

    public void setPasswd(byte[] passwd) {
        this.passwd = passwd;
    }

    public byte[] getSsid() {
        return ssid;
    }

    public void setSsid(byte[] ssid) {
        this.ssid = ssid;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        // The size is 4 header bytes, plus 6 passwd bytes, plus the ssid. An 8-byte ssid gives an
        // 18-byte frame, and the byte cast wraps any size above 127 to a negative length byte.
        int size = ssid.length + 10;
        length = (byte) size;
        byte[] bytes = new byte[size];
        bytes[0] = mstCmd;
        bytes[1] = extCmd;
        bytes[2] = length;
        bytes[3] = length;

        // passwd must hold at least six bytes; only the first six are sent, at offsets 4 to 9.
        System.arraycopy(passwd, 0, bytes, 4, 6);
        System.arraycopy(ssid, 0, bytes, 10, ssid.length);
        byte crc8 = Crc8.calcCrc8(bytes);
        bytes[3] = crc8;

        return bytes;
    }
}
