/*
 * Parses the header packet of a bulk transfer, copying bytes 4 to 11 into three raw arrays: total
 * data length, packet count and per-packet length. Values stay as bytes, high byte first per the
 * field comment, so callers combine them; cmdLen and verify are set only through their setters.
 */
package com.evnelor.app.blemulti.data;

import com.evnelor.app.blemulti.data.interfaces.BB;

public class BB_BulkHead implements BB {

    public static final byte mstCmd = (byte) 0xBB;
    public static final byte extCmd = (byte) 0xA0;

    private byte cmdLen;

    private byte verify;

    /**
     * Byte0 数据总长度 H
     * Byte1 数据总长度
     * Byte2 数据总长度
     * Byte3 数据总长度 L
     * Byte4 包总数量 H
     * Byte5 包总数量 L
     * Byte6 每包长度 H
     * Byte7 每包长度 L
     */

    private byte[] bulkSize;

    /**
     * For example, bulkNum {0x01, 0x02} means 0x0102 = 258 packets when read high byte first.
     */
    private byte[] bulkNum;

    private byte[] bulkLen;

    public BB_BulkHead() {}

    public BB_BulkHead(byte[] packet) {
        bytes2Obj(packet);
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        bulkSize = new byte[4];
        // Field byte 0 sits at packet offset 4; packets shorter than 12 bytes make the last copy
        // throw.
        System.arraycopy(bytes, 4, bulkSize, 0, 4);

        bulkNum = new byte[2];
        System.arraycopy(bytes, 8, bulkNum, 0, 2);

        bulkLen = new byte[2];
        System.arraycopy(bytes, 10, bulkLen, 0, 2);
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

    public byte[] getBulkSize() {
        return bulkSize;
    }

    public void setBulkSize(byte[] bulkSize) {
        this.bulkSize = bulkSize;
    }

    public byte[] getBulkNum() {
        return bulkNum;
    }

    public void setBulkNum(byte[] bulkNum) {
        this.bulkNum = bulkNum;
    }

    public byte[] getBulkLen() {
        return bulkLen;
    }

    public void setBulkLen(byte[] bulkLen) {
        this.bulkLen = bulkLen;
    }

}
