/*
 * Callback that delivers an array of float values, with failures reported through Fail.
 */
package com.evnelor.app.blemulti.interfaces;

public interface Bulk_CB extends Fail {

    void onValues_UI(float[] values);
}
