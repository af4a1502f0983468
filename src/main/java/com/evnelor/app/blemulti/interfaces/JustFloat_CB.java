/*
 * Callback that delivers a single float value, or a failure through Fail.
 */
package com.evnelor.app.blemulti.interfaces;

public interface JustFloat_CB extends Fail {

    void onValue_UI(float value);
}
