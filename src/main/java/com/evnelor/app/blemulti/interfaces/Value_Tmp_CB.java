/*
 * Callback that delivers three float values and a temperature in one call, plus a failure method.
 */
package com.evnelor.app.blemulti.interfaces;

public interface Value_Tmp_CB extends Fail {

    void onValue_UI(float x, float y, float z, float temp);
}
