/*
 * Parses one data packet of a bulk transfer: bytes 4 and 5 become the packet index and the payload
 * is copied from offset 6, its length taken from byte 2 minus the six leading bytes.
 */
package com.evnelor.app.blemulti.data;

import com.evnelor.app.blemulti.data.interfaces.BB;

public class BB_BulkTrans implements BB {

    public static final byte mstCmd = (byte) 0xBB;

    public static final byte extCmd_2 = (byte) 0xA2;

    public static final byte extCmd_3 = (byte) 0xA3;

    public static final byte extCmd_4 = (byte) 0xA4;

    public static final byte extCmd_5 = (byte) 0xA5;

    private byte cmdLen;

    private byte verify;

    /**
     * 0 cmd = 0xBB
     * 1 标志
     * 2 字节计数
     * 3 校验
     * 4-5 数据包的索引
     * 从 6 开始是数据
     */

    private byte[] bulkIndex;

    private byte[] data;

    public BB_BulkTrans() { }

    public BB_BulkTrans(byte[] packet) {
        bytes2Obj(packet);
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        byte lenByte = bytes[2];
        /**
         * 此处的 crc8 校验值
         */
        byte verifyByte = bytes[3];

        bulkIndex = new byte[2];
        // Arrays shorter than six bytes make this copy throw ArrayIndexOutOfBoundsException.
        System.arraycopy(bytes, 4, bulkIndex, 0, 2);

        // Byte 2 is read unsigned and clamped to what the array holds: 0x14 (20) with a 20-byte
        // array gives 14 payload bytes, the same value with a 10-byte array gives 4, and any count
        // below 6 gives an empty payload.
        int len = (lenByte & 0xFF) - 6;
        len = Math.max(0, Math.min(len, bytes.length - 6));
        data = new byte[len];
        System.arraycopy(bytes, 6, data, 0, len);
    }

    public byte getCmdLen() {
        return cmdLen;
    }

    public void setCmdLen(byte cmdLen) {
        this.cmdLen = cmdLen;
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte[] getBulkIndex() {
        return bulkIndex;
    }

    public void setBulkIndex(byte[] bulkIndex) {
        this.bulkIndex = bulkIndex;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }


}
