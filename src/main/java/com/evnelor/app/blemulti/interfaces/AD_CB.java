/*
 * Callback that receives a float array for each axis separately, then completion; failures come
 * through Fail.
 */
package com.evnelor.app.blemulti.interfaces;

public interface AD_CB extends Fail {


    void onCompleted();

    void onDataX(float[] xData);

    void onDataY(float[] yData);

    void onDataZ(float[] zData);

}
