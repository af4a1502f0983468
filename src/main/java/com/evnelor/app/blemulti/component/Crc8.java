/*
 * Computes an 8-bit CRC using a 256-entry lookup table that the static initializer builds once.
 * Every calcCrc8 overload delegates to the four-argument form, and main prints the result for one
 * sample frame.
 */
package com.evnelor.app.blemulti.component;

import com.evnelor.app.blemulti.util.ByteUtil;

public  class Crc8 {

    /**
     * Entry i is the register left after the eight bits of i are fed in, lowest bit first,
     * starting from a zero register.
     */
    static private byte[] crcTable = new byte[256];

    static {
        int remainder;
        for (int i = 0; i < 256; i++) {
            remainder = 0;
            int temp = i;

            for (byte j = 0; j < 8; j++) {
                if (((temp ^ remainder) & 0x01) == 0x01) {
                    // When the incoming bit differs from the register's low bit, the register is
                    // xored with 0x18, shifted right, and its top bit is set.
                    remainder = ((remainder ^ 0x18) >> 1)|0x80;
                } else {
                    remainder = remainder >> 1;
                }
                temp = temp >> 1;
            }
            crcTable[i] = (byte) remainder;
        }
    }

    public static byte calcCrc8(final byte[] input) {
        return calcCrc8(input, 0, input.length, (byte) 0);
    }

    public static byte calcCrc8(final byte[] input, final int offset, final int len) {
        return calcCrc8(input, offset, len, (byte) 0);
    }

    /**
     * Folds each byte of input[offset, offset+len) into the running value with one table lookup.
     * Passing an earlier result as init_crc continues a checksum across chunks, and len 0 returns
     * init_crc unchanged.
     */
    public static byte calcCrc8(final byte[] input, final int offset, final int len, final byte init_crc) {
        byte crc8 = init_crc;

        for (int i = offset ; i < offset+len; i++) {
            // Both operands are sign-extended bytes, so the mask keeps the index in 0..255: crc8
            // 0x80 xor input 0x01 is -127, which masks to 0x81.
            crc8 = crcTable[(crc8 ^ input[i]) & 0xff];
        }

        return crc8;
    }

    public static void main(String[] args) {


        byte[] by = new byte[]{(byte) 0xbb,(byte) 0xa0,(byte) 0x0c,(byte) 0x0c,(byte) 0x80,(byte) 0x0c,(byte) 0x00,(byte) 0x00,(byte) 0x64,(byte) 0x00,(byte) 0x26,(byte) 0x00 };

        byte a = calcCrc8(by);

        System.out.println(""+ByteUtil.bytesToHexString(new byte[]{a}));
    }


}
