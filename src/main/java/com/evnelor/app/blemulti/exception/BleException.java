/*
 * Base type for the Bluetooth errors: a checked exception with an optional message.
 */
package com.evnelor.app.blemulti.exception;

/**
 * 蓝牙异常基类
 */

public class BleException extends java.lang.Exception {

    public BleException() {
        super();
    }

    public BleException(String detailMessage) {
        super(detailMessage);
    }

}
