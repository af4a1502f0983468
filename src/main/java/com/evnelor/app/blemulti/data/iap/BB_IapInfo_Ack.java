/*
 * Decodes the IAP information reply into three four-byte fields: IAP version, firmware version and
 * IAP flag. bytes2Obj fills arrays allocated with the object and mirrors each version byte into an
 * int field. ver2int, ver2pretty and iap2pretty read those arrays, so on an object built with the
 * empty constructor they give zeros.
 */
package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.data.interfaces.BB;

/** 获取IAP的信息返回
 *  BB + E0 + .. + iap版本(4byte) + 固件版本(4byte) + iap标志(4byte)
 */
public class BB_IapInfo_Ack implements BB {
    public static final byte mstCmd = (byte) 0xBB;
    public static final byte extCmd = (byte) 0xE0;
    public static final byte cmdLen = 0x04;

    public static final String IAP_FLAG_UPCODE  = "19894513"; //升级模式,stm32当前位处于升级模式上
    public static final String IAP_FLAG_RUNCODE = "06035853"; //运行模式,stm32当前位处于运行模式上

    private byte verify = 0x00; //校验和


    private byte[] iapver = new byte[4]; //iap版本信息[4byte]
    private byte[] codever = new byte[4]; //固件版本[4byte]
    private byte[] iapflag = new byte[4];
    int iapByte0;
    int iapByte1;
    int iapByte2;
    int iapByte3;
    int codeByte0;
    int codeByte1;
    int codeByte2;
    int codeByte3;

    public BB_IapInfo_Ack(){}

    public BB_IapInfo_Ack(byte[] bytesToDecode){bytes2Obj(bytesToDecode);}

    @Override
    public void bytes2Obj(byte[] bytesToDecode) {
        // Copies into the existing arrays rather than new ones, so arrays returned earlier by the
        // getters change with each decode. The input must hold at least 16 bytes.
        System.arraycopy(bytesToDecode,4,iapver,0,4);
        System.arraycopy(bytesToDecode,8,codever,0,4);
        System.arraycopy(bytesToDecode,12,iapflag,0,4);
        // Each byte is sign-extended when widened to int, so 0xFF becomes -1.
        codeByte0 = this.codever[0];
        codeByte1 = this.codever[1];
        codeByte2 = this.codever[2];
        codeByte3 = this.codever[3];
        iapByte0 = this.iapver[0];
        iapByte1 = this.iapver[1];
        iapByte2 = this.iapver[2];
        iapByte3 = this.iapver[3];
    }

    /**
     * 获取版本号方法1
     * @return int类型版本号
     */
    public int ver2int(){
        // Byte 0 counts as units and byte 3 as thousands, so codever {3,2,1,0} gives 3 + 20 + 100
        // + 0 = 123. Bytes are signed, so any value above 0x7F adds a negative amount.
        return this.codever[0] + this.codever[1]*10 + this.codever[2]*100 + this.codever[3]*1000;
    }

    /**
     * 获取版本号方法2
     * @return 版本号字符串
     */
    public String ver2pretty(){
        return (int) this.codever[3]+"."+(int) this.codever[2]+"."+(int) this.codever[1]+"."+(int) this.codever[0];
    }

    public String iap2pretty(){
        return (int) this.iapver[3]+"."+(int) this.iapver[2]+"."+(int) this.iapver[1]+"."+(int) this.iapver[0];
    }

    public byte[] getCodever() {
        return codever;
    }

    public void setCodever(byte[] codever) {
        this.codever = codever;
    }

    public byte[] getIapver() {
        return iapver;
    }

    public void setIapver(byte[] iapver) {
        this.iapver = iapver;
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte[] getIapflag() {
        return iapflag;
    }

    public void setIapflag(byte[] iapflag) {
        this.iapflag = iapflag;
    }
}
