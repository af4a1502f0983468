/*
 * Data-transfer error. The no-argument constructor supplies a fixed default message.
 */
package com.evnelor.app.blemulti.exception;

/**
 * 数据传送错误
 */

public class DataWrongException extends BleException {


    public DataWrongException() {
        this("接收的数据检查不完整！");
    }

    public DataWrongException(String detailMessage) {
        super(detailMessage);

    }
}
