/*
 * Callback for per-axis results, each tagged with an XYZ value: single floats, float arrays and
 * byte arrays, followed by completion.
 */
package com.evnelor.app.blemulti.interfaces;

public interface MBP_CB extends Fail {

    public enum XYZ {
        x, y, z
    }

    void onCompleted_UI();

    void onMathValue_UI(float all, XYZ whichAxis); //返回算法值

    void onBoxing_UI(float[] downSample, XYZ whichAxis);

    void onPinpu_UI(float[] value, XYZ whichAxis);

    void onPinpu_Complex_UI(byte[] value, XYZ whichAxis);
}
