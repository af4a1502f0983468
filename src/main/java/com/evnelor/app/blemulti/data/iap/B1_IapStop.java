/*
 * Builds the 16-byte frame that ends a firmware transfer. It carries firmware size, firmware CRC
 * and firmware version as four-byte fields at offsets 4, 8 and 12, with a CRC8 over the frame
 * written into byte 3.
 */
package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/** 停止传固件
 *  B1 + E2 + 10 + verify + 固件大小(4byte) + 固件crc值(4byte) + 升级版本信息(4byte)
 */
public class B1_IapStop implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xE2;
    @Override
    public byte getExtCmd()
    {
        return (byte) extCmd;
    }
    public static final byte cmdLen = 0x00; //包体长度(包体是指控制指令之后到最后前一位,加入包体从0到10,那么包体数量就是10-0+1)

    /**
     * 0x10 is 16, the buffer size; it is written to bytes 2 and 3, and byte 3 is later replaced by
     * the CRC8.
     */
    private byte length = 0x10; //下放数据长度
    private byte[] codeVer; //升级固件版本[4byte]
    private byte[] codeSize; //固件大小[4byte]
    private byte[] codeCrc; //固件crc值[4byte]
    /**
     * @param codeSize 固件大小 this.codeSize
     * @param codeCrc 固件crc值 this.codeCrc
     * @param codeVer 升级固件版本 this.codeVer
     */
    public B1_IapStop(byte[] codeSize, byte[] codeCrc,byte[] codeVer){
        this.codeSize = codeSize;
        this.codeCrc = codeCrc;
        this.codeVer = codeVer;
    }

    @Override
    public byte[] toBytes() {
        // Each of the three arrays needs at least four bytes. Only the first four are sent, and a
        // null or shorter array makes arraycopy throw.
        byte[] tBuffer = new byte[16];
        tBuffer[0] = mstCmd;
        tBuffer[1] = extCmd;
        tBuffer[2] = length;
        tBuffer[3] = length;

        System.arraycopy(codeSize,0,tBuffer,4,4);
        System.arraycopy(codeCrc,0,tBuffer,8,4);
        System.arraycopy(codeVer,0,tBuffer,12,4);

        // 计算CRC8

        byte crc8val = Crc8.calcCrc8(tBuffer);
        // 第4字节填入CRC
        tBuffer[3] = crc8val;
        return tBuffer;
    }
}
