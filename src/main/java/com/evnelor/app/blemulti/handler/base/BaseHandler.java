/*
 * Base for the handlers that process BLE data, each bound at construction to one non-null command.
 * When an error comes in, the same handler is wrapped in a new BleJob and added to its device's
 * queue, up to maxRetry times. After that, onErrorUI runs on the main thread through a Handler
 * bound to the main Looper. A retry calls exeHandler, which uses the device field directly, so
 * setBleDevice must be called before the first error.
 */
package com.evnelor.app.blemulti.handler.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.BleJob;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.util.RatLog;

/**
 * BleDevice收到数据后，根据自己的BleJob，获得自己的cmd（命令），去处理数据，
 * 每一种数据都有一种handler，所有的handler都需要继承此BaseHandler
 * 获得数据后处理数据的处理函数
 */
public abstract class BaseHandler<T extends B1> {

    public T cmd; //此handler就是根据此cmd定死了的！

    public abstract void handle(String hexStr);  //处理收到的BLE数据的函数，由子类根据此handler支持的cmd去实现

    Handler handler = new Handler(Looper.getMainLooper());

    int maxRetry = 2; //最大重发次数

    int retryCount = 0; //已经重发次数

    /**
     * BleDevice接入的时候，会把device放入Handler,然后此handler就可以操作device了
     * 比如发送des，如果出错了，根据retry状态重做
     */
    private BleDevice device;

    public BaseHandler(T cmd) {

        if (cmd == null) {
            throw new NullPointerException("cmd must not be null");
        }
        this.cmd = cmd;
    }

    public void onError(BleException e) { //发生错误，看队列的retry，决定是否重发该Handler的任务，或者中断

        // retryCount is never reset here. With maxRetry 2, the first two errors queue the job
        // again and the third one reaches onErrorUI.
        retryCount++;

        if (retryCount <= maxRetry) {
            Log.e("--->", "try:" + retryCount);
            exeHandler(this);
        } else {
            RatLog.e("error: " + (e != null ? e.getMessage() : ""));

            // The exception is captured by the Runnable, so onErrorUI gets the same object that
            // ended the retries, and may get null.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onErrorUI(e);
                }
            });
        }

    }

    public void onErrorUI(BleException e) {

    }

    public BleDevice getBleDevice() {
        return device;
    }

    public void setBleDevice(BleDevice bleDevice) {
        device = bleDevice;
    }

    /**
     * 从自己的handler发起
     */
    protected void exeHandler(BaseHandler handler) {

        BleJob job = BleJob.builder().handler(handler).build();

        device.addJob(job);

    }


}
