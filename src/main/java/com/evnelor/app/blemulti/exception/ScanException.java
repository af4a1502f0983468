/*
 * Scan failure that carries either an OB_Ble object or a message. Unlike the other errors here, it
 * extends Exception directly rather than BleException.
 */
package com.evnelor.app.blemulti.exception;

import com.evnelor.app.blemulti.ble.OB_Ble;

public class ScanException extends Exception {


    /**
     * Stays null when the exception is built from a message.
     */
    OB_Ble obBle;

    public ScanException(OB_Ble ob_ble) {
        super();
        this.obBle = ob_ble;
    }

    public ScanException(String detailMessage) {
        super(detailMessage);

    }

    public OB_Ble getOb_ble() {
        return obBle;
    }
}
