/*
 * Runs a background heartbeat that, while started and with at least one Messenger registered,
 * sends a Message to every registered Messenger about once per second. Messengers arrive through
 * the start intent's "messenger" extra or through addMessenger, and the heartbeat thread starts
 * when the set first becomes non-empty. Removing the last one clears started, so the loop ends.
 * forceRefreshScreenData sets a flag so that the next round sends FORCE_SEND_SCREENSHOT_EVENT
 * instead of an empty Message. The heartbeat thread holds the service's own monitor while sending,
 * which is the same lock that addMessenger, removeMessenger and forceRefreshScreenData take.
 */
package com.mivotor.assist.sdk.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents the service used internally by Assist in order to process messaging between
 * the client application and the Assist module.
 */
public class AssistService extends Service {

    private static final String TAG = AssistService.class.getSimpleName();

    /**
     * Volatile because the heartbeat loop reads it on each pass without holding the lock; false
     * ends the loop after its current sleep.
     */
    private volatile boolean started = false;
    /**
     * Backed by a ConcurrentHashMap, so adding the same Messenger twice keeps one entry, and the
     * heartbeat can remove an entry while iterating without a ConcurrentModificationException.
     */
    private Set<Messenger> messengers = Collections.newSetFromMap(new ConcurrentHashMap<Messenger, Boolean>());
    private boolean forceRefresh = false;
    /**
     * True from startThread until the heartbeat thread finishes; every start path checks it under
     * the lock so a second thread is not launched while one is running.
     */
    private boolean heartBeatActive = false;

    private IBinder binder = new AssistServiceBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * START_STICKY lets the system recreate the service after it is killed, and it may then call
     * this with a null intent, hence the null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand() - Starting Assist background Service...");

        started = true;

        if (intent != null) {
            Messenger messengerService = intent.getParcelableExtra("messenger");
            if (messengerService != null) {
                synchronized (this) {
                    messengers.add(messengerService);
                }
            }
        }
        synchronized (this) {
            if (messengers.size() > 0 && !heartBeatActive) {
                startThread();
            }
        }
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, " onDestroy() - Stopping Assist background Service...");

        // Clearing started and the messengers ends the heartbeat loop after its current sleep and
        // keeps its exit block from restarting it.
        started = false;
        messengers.clear();
        binder = null;
    }

    private void startThread() {
        Log.v(TAG, "startThread()");
        // Set here before the thread runs, not only inside run, so another caller holding the lock
        // already sees a heartbeat pending.
        heartBeatActive = true;
        Thread backgroundService = new Thread(new AssistHeartbeatTask());
        backgroundService.start();
    }

    /**
     * Notifies the agent of a change to the screen.
     */
    public void forceRefreshScreenData() {
        Log.i(TAG, "forceRefreshScreenData() - ENTRY");
        synchronized (this) {
            // Only sets a flag: the next heartbeat round sends the forced event to every messenger
            // and then clears it, so several calls within one period yield one forced round.
            forceRefresh = true;
        }
    }

    /**
     * Adds a messenger to the service.
     * @param messenger The messenger that is used to handle messages and refreshing screen data.
     */
    public void addMessenger(Messenger messenger) {
        Log.v(TAG, "addMessenger()");
        synchronized (this) {
            messengers.add(messenger);
            // Only the change from empty to one messenger starts the heartbeat; re-adding a
            // messenger already present leaves the size unchanged.
            if (messengers.size() == 1) {
                started = true;
                if (!heartBeatActive) {
                    startThread();
                }
            }
        }
    }

    /**
     * Removes a messenger from the service.
     * @param messenger The messenger that needs to be removed
     */
    public void removeMessenger(Messenger messenger) {
        synchronized (this) {
            messengers.remove(messenger);
            // Removing the last messenger stops the loop; onStartCommand or addMessenger can start
            // it again.
            if (messengers.size() == 0) {
                started = false;
            }
        }
    }

    private Message getMessage() {
        Message message;
        if (forceRefresh) {
            // A new Message is obtained for each send, so each messenger receives its own object;
            // the plain variant has what 0.
            message = Message.obtain(null, Constants.FORCE_SEND_SCREENSHOT_EVENT);

        } else {
            message = Message.obtain();
        }
        return message;
    }

    private class AssistHeartbeatTask implements Runnable {

        private static final int HEARTBEAT_PERIOD = 1000;

        public void run() {
            synchronized (AssistService.this){
                heartBeatActive = true;
            }
            while (started) {

                synchronized (AssistService.this) {
                    if (messengers.size() > 0) {
                        for (Messenger messenger : messengers) {
                            try {
                                messenger.send(getMessage());
                            } catch (RemoteException e) {
                                Log.e(TAG,
                                        "Failed to send screen share event/message to Assist application",
                                        e);
                                // Runs while holding the same monitor, which is reentrant; if this
                                // empties the set, started becomes false and the loop ends after
                                // the sleep.
                                removeMessenger(messenger);
                            }
                        }
                        // The flag is cleared after every messenger has been tried. A messenger
                        // whose send failed is removed, so the others still receive messages.
                        forceRefresh = false;
                    }
                }

                try {
                    Thread.sleep(HEARTBEAT_PERIOD);
                } catch (InterruptedException e) {
                    Log.w(TAG,
                            "Unexpected interruption during wait before sending next event to Assist application to send next screen share to the agent.",
                            e);
                    // Restores the interrupt status that the catch cleared.
                    Thread.currentThread().interrupt();

                }
            }
            synchronized (AssistService.this){
                heartBeatActive = false;
                // Covers a messenger added after the loop saw started as false but before this
                // block; addMessenger skipped the start because heartBeatActive was still true, so
                // the heartbeat is restarted here.
                if (started && messengers.size() > 0) {
                    startThread();
                }
            }

        }

    }
}
