/*
 * Coalesces bursts of change requests into one delayed listener call on the main thread. Each
 * scheduleScreenshot call records the latest view. The first call while nothing is pending posts a
 * Runnable for ON_VIEW_CHANGE_DELAY later, and that Runnable reports whichever view was stored
 * last. The lock guards the stored view and the scheduled flag between callers and the main
 * thread.
 */
package com.mivotor.assist.sdk.overlay.view.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

public class ViewChangedCallBackScheduler {
    private static final String TAG = ViewChangedCallBackScheduler.class.getSimpleName();
    /**
     * Delay in milliseconds, as passed to postDelayed.
     */
    private static final int ON_VIEW_CHANGE_DELAY = 1000;
    private Handler handler;
    private View screenShotView;
    private final Object lock = new Object();
    private final AssistOnViewChangedListener listener;
    private boolean scheduled = false;

    ViewChangedCallBackScheduler(AssistOnViewChangedListener listener) {
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }


    public void scheduleScreenshot(View screenShotView) {
        synchronized (lock) {
            this.screenShotView = null;
            this.screenShotView = screenShotView;
            // For example, three calls within one second post only once, and the listener gets the
            // view from the third call.
            if (!scheduled) {
                postDelayViewChangedCallBack();
            }
        }
    }

    private void postDelayViewChangedCallBack() {
        Log.v(TAG, "scheduling callback to onViewChanged listener");
        Runnable callOnViewChangedTask = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    View screenShot = screenShotView;
                    if ((listener != null) && (screenShot != null)) {
                        listener.onViewChanged(screenShot);
                        scheduled = false;
                    }
                }
            }
        };
        handler.postDelayed(callOnViewChangedTask, ON_VIEW_CHANGE_DELAY);
        scheduled = true;
    }

}
