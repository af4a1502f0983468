/*
 * Callback that delivers one float through onModulus_UI, with failures reported through Fail.
 */
package com.evnelor.app.blemulti.interfaces;

public interface Modulus_CB extends Fail {

    void onModulus_UI(float modulus);
}
