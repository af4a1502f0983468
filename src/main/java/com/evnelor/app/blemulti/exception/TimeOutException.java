/*
 * Read/write timeout error. The no-argument constructor supplies a fixed default message.
 */
package com.evnelor.app.blemulti.exception;

/**
 * 蓝牙读写超时异常
 */

public class TimeOutException extends BleException {
    public TimeOutException() {
        this("读写数据超时！");
    }

    public TimeOutException(String detailMessage) {
        super(detailMessage);
    }

}
