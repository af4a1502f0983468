/*
 * Callback for one battery reading given as a float ratio, plus Fail's failure method.
 */
package com.evnelor.app.blemulti.interfaces;

public interface Battery_CB extends Fail {

    void onBattery_UI(float ratio);
}
