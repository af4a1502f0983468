/*
 * Callback that delivers three float values per call, plus Fail's failure method.
 */
package com.evnelor.app.blemulti.interfaces;

public interface Value_CB extends Fail {

    void onValue_UI(float x, float y, float z);
}
