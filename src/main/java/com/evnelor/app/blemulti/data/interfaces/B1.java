/*
 * Contract for outgoing command frames: an implementation reports its second frame byte and turns
 * itself into a checksummed byte array.
 */
package com.evnelor.app.blemulti.data.interfaces;

public interface B1 {
    byte getExtCmd();

    byte[] toBytes();
}
