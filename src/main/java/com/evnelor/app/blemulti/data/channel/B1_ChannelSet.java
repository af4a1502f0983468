/*
 * Builds the six-byte channel-selection command. The constructor turns three on/off flags into a
 * channel count and a bit mask. toBytes lays out the header, the length twice, then count and
 * mask, and overwrites the second length byte with a CRC8 over the whole buffer.
 */
package com.evnelor.app.blemulti.data.channel;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/** 通道设置
 */
public class B1_ChannelSet implements B1 {

    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xC7;

    @Override
    public byte getExtCmd() {
        return extCmd;
    }


    private byte length = 6; // 包体长度
    private byte reserved = 6; // 预备

    private byte channelCount = 3;// 路数
    private byte channelMask = 7;// 掩码 0x01:A 0x02:B 0x04:C


    /**
     * Each enabled flag adds one to the count and its own bit to the mask; with only a and c set,
     * count is 2 and mask is 1 + 4 = 5.
     */
    public B1_ChannelSet(boolean a, boolean b, boolean c)
    {
        int tCnt = 0;
        int tMask = 0;
        if(a){
            tCnt += 1;
            tMask += 1;
        }

        if(b){
            tCnt += 1;
            tMask += 2;
        }

        if(c){
            tCnt += 1;
            tMask += 4;
        }

        channelCount = (byte)tCnt;
        channelMask = (byte)tMask;

    }

    @Override
    public byte[] toBytes() {
        byte[] tBuffer = new byte[]
                {
                    mstCmd     // 主帧头
                    ,extCmd     // 子帧头
                    ,length     // 数据长度
                    ,length
                    ,channelCount     //通道
                    ,channelMask     //通道掩码
                };

        // 计算CRC8
        byte crc8val = Crc8.calcCrc8(tBuffer);
        // 第4字节填入CRC
        tBuffer[3] = crc8val;
        return tBuffer;
    }
}
