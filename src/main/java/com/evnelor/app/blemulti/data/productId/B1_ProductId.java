/*
 * Requests the device's model name and decodes the reply. toBytes sends [B1, C1, 05, crc, 01],
 * with the CRC computed while byte 3 still holds 5. bytes2Obj treats everything after the 4-byte
 * reply header as the name.
 */
package com.evnelor.app.blemulti.data.productId;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;

public class B1_ProductId implements B1_BB {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xC1;

    private byte lengthField = 5;
    private byte declaredLength = lengthField;
    private byte productType = 1;

    public B1_ProductId() {
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = {mstCmd, extCmd, lengthField, lengthField, productType};
        byte crc8 = Crc8.calcCrc8(bytes);
        bytes[3] = crc8;
        return bytes;
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        // The payload length is the reply length minus 4. A 10-byte reply gives a 6-byte name, a
        // 4-byte reply gives an empty name, and a reply under 4 bytes throws
        // NegativeArraySizeException.
        byte[] ofName = new byte[bytes.length - 4];
        System.arraycopy(bytes, 4, ofName, 0, ofName.length);

        if (ofName.length == 1) {
            // 只有一个字节时使用默认型号
            name = "SU-100A";
        } else {
            // Decodes with the platform default charset.
            name = new String(ofName);
        }
    }

    /**
     * Stays empty until a reply is parsed.
     */
    String name = "";

    public String getName() {
        return name;
    }
}
