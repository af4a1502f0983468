/*
 * Holds a reply decoded from a received byte array and keeps only a four-byte value taken from
 * offsets 4 to 7. The check byte and length fields are set only through their setters, never by
 * decoding.
 */
package com.evnelor.app.blemulti.data;

import com.evnelor.app.blemulti.data.interfaces.BB;

public class BB_MathValueData  implements BB {

    public static final byte mstCmd = (byte) 0xbb;
    public static final byte extCmd = (byte) 0xa1;
    public byte cmdLen;
    private byte verify; //校验和
    private byte[] mathValue;

    public BB_MathValueData(){}

    public BB_MathValueData(byte[] bytesToDecode){bytes2Obj(bytesToDecode);}


    @Override
    public void bytes2Obj(byte[] bytesToDecode) {

        // A new array on each decode leaves arrays returned earlier by getMathValue unchanged. The
        // input must hold at least 8 bytes or arraycopy throws.
        mathValue = new byte[4];
        System.arraycopy(bytesToDecode,4,mathValue,0,4); //(STM32端unsigned int和android端int都按4byte解析)

    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte[] getMathValue() {
        return mathValue;
    }

    public void setMathValue(byte[] mathValue) {
        this.mathValue = mathValue;
    }

    public byte getCmdLen() {
        return cmdLen;
    }

    public void setCmdLen(byte cmdLen) {
        this.cmdLen = cmdLen;
    }
}
