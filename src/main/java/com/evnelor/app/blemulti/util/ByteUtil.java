/*
 * Little-endian conversions between Java primitives and byte arrays, hex text in both directions,
 * and a frame check for received packets. Each converter goes through a ByteBuffer set to
 * LITTLE_ENDIAN, so the lowest-order byte sits at index 0. check_packageRight uses
 * bytesToHexString for its log text and Crc8 for the checksum.
 */
package com.evnelor.app.blemulti.util;

import com.evnelor.app.blemulti.component.Crc8;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtil {
    private static final String TAG = ByteUtil.class.getSimpleName();

    public static void main(String[] args) {
        // Sample run: int2bytes(0x00000ef8) prints f80e0000, low byte first.
        int aa = 0x00000ef8;

        ByteUtil.int2bytes(aa);

    }
    //bytes转float
    public static float bytes2float(byte[] arry) {
        // The buffer starts zeroed, so an array shorter than 4 leaves the high bytes 0, while a
        // longer one makes put throw BufferOverflowException; rewind returns to position 0 so the
        // read starts at the first byte.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(arry);
        ((Buffer) buffer).rewind();
        return buffer.getFloat();
    }

    //float转bytes
    public static byte[] float2bytes(float value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putFloat(value);
        return byteBuffer.array();
    }

    //short转Bytes
    public static byte[] short2bytes(short s) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(s);
        return buffer.array();
    }

    //bytes 转short
    public static short bytes2short(byte[] arry) {

        ByteBuffer buffer = ByteBuffer.allocateDirect(2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(arry);
        ((Buffer) buffer).rewind();
        return buffer.getShort();
    }

    //bytes 转int
    public static int bytes2int(byte[] arry) {

        // Same rules with 4 bytes, e.g. {0xf8,0x0e,0,0} gives 0x0ef8 = 3832.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(arry);
        ((Buffer) buffer).rewind();
        return buffer.getInt();
    }

    //int转Bytes
    public static byte[] int2bytes(int i) {
        ByteBuffer buffer = ByteBuffer.allocate(4);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(i);
        byte[] bytes = buffer.array();
        
        // Prints every result to standard output as hex before returning it.
        System.out.println(ByteUtil.bytesToHexString(bytes));
        return bytes;
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input gives null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads values below 16 so each byte takes exactly two lowercase digits, e.g.
            // {0x0F,0xA0} gives 0fa0.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 检查接收到的包是否正确
     * 1.帧头按byte去匹配
     * 2.长度匹配
     * 3.CRC8校验
     */
    public static boolean check_packageRight(byte[] bytes) {
        // Frames under 4 bytes are rejected before indexes 2 and 3 are read.
        if (bytes == null || bytes.length == 0 || bytes.length < 4) {
            String sB = "";
            if (bytes != null) {
                sB = ByteUtil.bytesToHexString(bytes);
            }
            RatLog.e(TAG, "chekeData: bytes 有问题（null, 0,<4），丢弃！" + sB);
            return false;
        }
        //帧头
        if (bytes[0] != (byte) 0xBB) {
            RatLog.e(TAG, "chekeData: 包头不是0xBB,丢弃！");
            return false;
        }
        //长度
        byte len = (byte) bytes.length;//协议中的长度
        if (bytes[2] != len) {
            RatLog.e(TAG, "chekeData: 数据长度检查不一致,丢弃！");
            return false;
        }
        byte oldCRC = bytes[3];
        // The CRC slot is overwritten with the length byte before the CRC runs over the whole
        // array, so the caller's array keeps that change afterwards.
        bytes[3] = bytes[2];
        byte newCRC = Crc8.calcCrc8(bytes);
        if (oldCRC != newCRC) {
            RatLog.e(TAG, "chekeData:crc8校验,丢弃！  newCRC:" + ByteUtil.bytesToHexString(new byte[]{newCRC}));
            return false;
        }
        return true;
    }

    public static byte[] hexString2Bytes(String hexstr) {
        // Two characters make one byte, high nibble first; an odd last character is ignored, so
        // "1A3" gives {0x1A}.
        byte[] b = new byte[hexstr.length() / 2];
        int j = 0;
        for (int i = 0; i < b.length; i++) {
            char c0 = hexstr.charAt(j++);
            char c1 = hexstr.charAt(j++);
            b[i] = (byte) ((parse(c0) << 4) | parse(c1));
        }
        return b;
    }
    private static int parse(char c) {
        // The & 0x0f keeps any other character to a value from 0 to 15 instead of throwing.
        if (c >= 'a')
            return (c - 'a' + 10) & 0x0f;
        if (c >= 'A')
            return (c - 'A' + 10) & 0x0f;
        return (c - '0') & 0x0f;
    }


}
