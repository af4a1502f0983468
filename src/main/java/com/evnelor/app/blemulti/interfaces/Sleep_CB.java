package com.evnelor.app.blemulti.interfaces;

public interface Sleep_CB extends Fail {

    /**
     * Both times are in whole minutes and are reported through separate callbacks.
     */
    void onSleepTime_UI(int minutes);


    void onShutDownTime_UI(int minutes);
}
