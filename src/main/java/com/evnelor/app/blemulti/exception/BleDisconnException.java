/*
 * Disconnect error. Its no-argument constructor supplies a fixed default message.
 */
package com.evnelor.app.blemulti.exception;

/**
 * 蓝牙断开连接异常
 */

public class BleDisconnException extends BleException{
    public BleDisconnException() {
        this("蓝牙断开连接了！");
    }

    public BleDisconnException(String detailMessage) {
        super(detailMessage);
    }
}
