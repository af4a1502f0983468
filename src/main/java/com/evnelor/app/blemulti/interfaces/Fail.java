/*
 * Shared failure callback extended by the callbacks here, with its exception annotated as
 * non-null.
 */
package com.evnelor.app.blemulti.interfaces;

import android.support.annotation.NonNull;

import com.evnelor.app.blemulti.exception.BleException;

public interface Fail {

    void onFail_UI(@NonNull BleException e);
}
