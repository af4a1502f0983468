/*
 * Builds the same lookup table as Crc8 and exposes it through compute overloads that return the
 * CRC as an int from 0 to 255. Single-byte forms apply one table step, and array forms loop over a
 * range, with an optional starting value.
 */
package com.evnelor.app.blemulti.component;

public class Crc8_2 {

    static private byte[] crcTable = new byte[256];

    static {
        int remainder;
        for (int i = 0; i < 256; i++) {
            remainder = 0;
            int temp = i;

            for (byte j = 0; j < 8; j++) {
                if (((temp ^ remainder) & 0x01) == 0x01) {
                    remainder = ((remainder ^ 0x18) >> 1)|0x80;
                } else {
                    remainder = remainder >> 1;
                }
                temp = temp >> 1;
            }
            crcTable[i] = (byte) remainder;
        }
    }
    public static void main(String[] args) {


        byte[] by = new byte[]{(byte) 0x55,(byte) 0x56 };

        int a = compute(by);


        System.out.println(""+Integer.toHexString(a));
    }
    /**
     * Private so that a class with only static members cannot be instantiated.
     */
    private Crc8_2() {
    }

    /**
     * One step folds the low byte of dataToCRC into crc, and the trailing mask turns the signed
     * table byte into 0..255.
     */
    public static int compute(int dataToCRC, int crc) {
        return crcTable[(crc ^ dataToCRC) & 0xff] & 0xff;
    }

    public static int compute(int dataToCRC) {
        return crcTable[dataToCRC & 0xff] & 0xff;
    }

    public static int compute(byte[] dataToCrc) {
        return compute(dataToCrc, 0, dataToCrc.length);
    }

    public static int compute(byte[] dataToCrc, int offset, int count) {
        return compute(dataToCrc, offset, count, 0);
    }

    /**
     * Inside the loop crc can hold a negative sign-extended table byte, which the index mask
     * tolerates. The final mask then yields, for example, 165 instead of -91. For the same bytes
     * and start value, the result equals Crc8.calcCrc8 masked with 0xff.
     */
    public static int compute(byte[] dataToCrc, int offset, int count, int crc) {
        for (int i = 0; i < count; i++) {
            crc = crcTable[(crc ^ dataToCrc[i + offset]) & 0xff];
        }
        return crc & 0xff;
    }

    public static int compute(byte[] dataToCrc, int crc) {
        return compute(dataToCrc, 0, dataToCrc.length, crc);
    }
}
