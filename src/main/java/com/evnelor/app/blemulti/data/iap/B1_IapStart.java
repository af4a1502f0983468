/*
 * Builds the eight-byte frame that announces a firmware transfer. It holds the header B1 E1 08 and
 * a CRC8 in byte 3, followed by two bytes of transfer size and two bytes of highest index, taken
 * as given from the constructor.
 */
package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/** 准备接收固件同时会设定传送固件大小
 *  B1 + E1 + 08 + verify + 传输大小(2byte) + 索引最大(2byte)
 */
public class B1_IapStart implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xE1;


    @Override
    public byte getExtCmd()
    {
        return (byte) extCmd;
    }
    public static final byte cmdLen = 0x08;

    private byte reserved = 0x00;
    private byte[] indexMax; //索引最大值
    private byte[] transSize; //传输大小,单个byte能表示的最大值是255，所以需要用到两个byte

    /**
     *
     * @param bulkTransSize 传输大小 this.transSize
     * @param bulkIndexMax 索引最大值 this.indexMax
     */
    public B1_IapStart(byte[] bulkTransSize,byte[] bulkIndexMax){
        // Both arrays are stored, not copied, and toBytes reads only their first two bytes, so
        // each must hold at least two. The byte order is whatever the caller built.
        this.indexMax = bulkIndexMax;
        this.transSize = bulkTransSize;
    }

    @Override
    public byte[] toBytes() {
        byte[] tBuffer = new byte[]
                {
                        mstCmd     // 主帧头
                        ,extCmd     // 子帧头
                        ,cmdLen     // 数据长度
                        ,cmdLen
                        ,transSize[0]
                        ,transSize[1]
                        ,indexMax[0]
                        ,indexMax[1]
                };

        // 计算CRC8
        byte crc8val = Crc8.calcCrc8(tBuffer);
        // 第4字节填入CRC
        tBuffer[3] = crc8val;
        return tBuffer;
    }
}
