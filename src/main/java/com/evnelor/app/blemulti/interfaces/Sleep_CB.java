package com.evnelor.app.blemulti.interfaces;

public interface Sleep_CB extends Fail {

    /**
     * Both times are in whole seconds and are reported through separate callbacks.
     */
    void onSleepTime_UI(int seconds);


    void onShutDownTime_UI(int seconds);
}
