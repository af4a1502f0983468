/*
 * Callback for success or failure, each with an optional message annotated as nullable; it does
 * not extend Fail.
 */
package com.evnelor.app.blemulti.interfaces;

import android.support.annotation.Nullable;

public interface SucFail {

    void onSucceed_UI(@Nullable String msg);

    void onFailed_UI(@Nullable String error);


}
