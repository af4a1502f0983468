/*
 * Runs a one-shot timeout that calls a listener on the Timer's background thread after a delay in
 * milliseconds; each new start replaces any pending timeout.
 */
package com.evnelor.app.blemulti.component;

import java.util.Timer;
import java.util.TimerTask;

public class TimeComp {

    private TimerTask timerTask;
    private Timer timer = new Timer();

    public void startTimeOut(final DoListener listener, long timeout) {
        // A cancelled Timer rejects new tasks, so the old one is discarded and replaced after its
        // pending task is cancelled.
        timer.cancel();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTimeout();
                }
            }
        };
        timer.schedule(timerTask, timeout);
    }

    /**
     * Later startTimeOut calls still work, because each one creates a fresh Timer.
     */
    public void cancelTimeOut() {
        timer.cancel();
    }

    public interface DoListener {
        void onTimeout();
    }

}
