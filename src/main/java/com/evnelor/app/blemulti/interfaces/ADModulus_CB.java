/*
 * Callback that receives three float axis values at once, with failures reported through Fail.
 */
package com.evnelor.app.blemulti.interfaces;

public interface ADModulus_CB extends Fail {

    void onXYZ(float x, float y, float z);

}
