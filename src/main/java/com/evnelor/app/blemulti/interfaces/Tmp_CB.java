/*
 * Callback that delivers one float temperature reading, with failure reporting inherited from
 * Fail.
 */
package com.evnelor.app.blemulti.interfaces;

public interface Tmp_CB extends Fail {

    void onValue_UI(float temp);
}
