/*
 * Handles both directions of the configuration read. toBytes builds a four-byte request with no
 * payload. bytes2Obj splits a reply into four four-byte fields at offsets 4, 8, 12 and 16, the
 * layout B1_Factory_Set writes.
 */
package com.evnelor.app.blemulti.data.factory;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;

public class B1_SysCFGGet implements B1_BB {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xD3;

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    private byte[] sn; //板子唯一标识码
    private byte[] hardwareVer; //硬件版本
    private byte[] date; //日期
    private byte[] qcid; //质检id

    /**
     * Serves as both the frame size and the value written into byte 2.
     */
    private byte length = 4;
    private byte reserved = 4;

    @Override
    public byte[] toBytes() {
        byte[] tBuffer = new byte[]
                {
                        mstCmd     // 主帧头
                        ,extCmd     // 子帧头
                        ,length     // 数据长度
                        ,length
                };

        // 计算CRC8
        byte crc8val = Crc8.calcCrc8(tBuffer);
        // 第4字节填入CRC
        tBuffer[3] = crc8val;

        return tBuffer;
    }

    /**
     * Allocates new arrays on each call, so results read earlier keep their values. The reply must
     * be at least 20 bytes long or arraycopy throws.
     */
    @Override
    public void bytes2Obj(byte[] bytesToDecode) {

        hardwareVer = new byte[4];
        System.arraycopy(bytesToDecode,4,hardwareVer,0,4);

        sn = new byte[4];
        System.arraycopy(bytesToDecode,8,sn,0,4);

        date =  new byte[4];
        System.arraycopy(bytesToDecode,12,date,0,4);

        qcid =  new byte[4];
        System.arraycopy(bytesToDecode,16,qcid,0,4);
    }

    public byte[] getDate() {
        return date;
    }

    public void setDate(byte[] date) {
        this.date = date;
    }

    public byte[] getHardwareVer() {
        return hardwareVer;
    }
}
