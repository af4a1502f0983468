/*
 * Callback that delivers a version string and an integer code, or a failure through Fail.
 */
package com.evnelor.app.blemulti.interfaces;

/**
 * 读取硬件的固件Version和Code
 */
public interface CodeV_CB extends Fail {

    void onVersionCode_UI(String version, int code);
}
