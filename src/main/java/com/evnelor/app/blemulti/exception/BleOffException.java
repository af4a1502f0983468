/*
 * Bluetooth-off error. The no-argument form fills in a fixed default message.
 */
package com.evnelor.app.blemulti.exception;

/**
 * app关闭了蓝牙的异常
 */

public class BleOffException extends BleException {

    public BleOffException() {
        this("蓝牙被关闭了！");
    }

    public BleOffException(String detailMessage) {
        super(detailMessage);
    }

}
