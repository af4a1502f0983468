/*
 * Computes the CRC-32 of the four bytes 00 01 02 03 with java.util.zip.CRC32 and prints the input
 * and the checksum.
 */
package com.evnelor.app.blemulti.component;

import com.evnelor.app.blemulti.util.ByteUtil;

import java.util.zip.CRC32;

public class Crc32 {

    public static void main(String[]arg){
        byte[] bs = new byte[]{0x00,0x01,0x02,0x03};
        System.out.println("-----bs"+ ByteUtil.bytesToHexString(bs));
        CRC32 crc = new CRC32();
        crc.update(bs);
        System.out.println("-----long"+crc.getValue());
        // Long.toHexString drops leading zeros, so a small checksum prints with fewer than eight
        // hex digits.
        String hex = Long.toHexString(crc.getValue());
        System.out.println("-----hex"+hex);
    }
}
