/*
 * Contract for objects that fill their fields from the bytes of a received frame.
 */
package com.evnelor.app.blemulti.data.interfaces;

public interface BB {
    void bytes2Obj(byte [] bytes);
}
