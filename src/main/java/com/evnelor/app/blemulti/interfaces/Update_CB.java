/*
 * Callback that receives total and progress integers, then success or a failure message; it does
 * not extend Fail.
 */
package com.evnelor.app.blemulti.interfaces;

public interface Update_CB {


    void onProgress(int total, int progress); //进度

    void onSuccess();

    void onFail(String msg);
}
