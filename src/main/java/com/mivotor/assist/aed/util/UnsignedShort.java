/*
 * Converts between an int and a two-byte little-endian unsigned short, keeping both forms once
 * constructed.
 */
package com.mivotor.assist.aed.util;

public class UnsignedShort {
    private final int intValue;
    private final byte[] bytes;

    public UnsignedShort(byte[] bytes) {
        this.bytes = bytes;
        this.intValue = asInteger(bytes);
    }

    public UnsignedShort(int intValue) {
        this.intValue = intValue;
        this.bytes = asBytes(intValue);
    }

    // Little-endian: first byte is the low byte.
    public static int asInteger(byte... unsignedBytes) {
        // Masking with 255 undoes sign extension, so bytes 0x10, 0xFF give 16 | 255 << 8 = 65296
        // rather than a negative number.
        return unsignedBytes[0] & 255 | (unsignedBytes[1] & 255) << 8;
    }

    public static byte[] asBytes(int intValue) {
        // Only the low 16 bits survive: 70000 (0x11170) becomes bytes 0x70, 0x11, which read back
        // as 4464.
        return new byte[]{(byte)(intValue & 255), (byte)(intValue >> 8 & 255)};
    }

    public int getIntValue() {
        return this.intValue;
    }

    public byte[] getBytes() {
        return this.bytes;
    }
}
