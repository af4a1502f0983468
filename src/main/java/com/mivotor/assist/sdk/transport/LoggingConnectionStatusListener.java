/*
 * Writes each connection status event to the Android debug log under one fixed tag, giving a
 * ready-made ConnectionStatusListener for following disconnects, retries and termination.
 */
package com.mivotor.assist.sdk.transport;

import android.util.Log;

import com.mivotor.assist.sdk.transport.websocket.WebSocketException;

/**
 * Implementation of ConnectionStatusListener that logs the
 * various events it receives.
 */
public class LoggingConnectionStatusListener implements ConnectionStatusListener {

    private static final String TAG = "ConnectionStatusLog";

    @Override
    public void onDisconnect(WebSocketException reason, Connector connector) {
        // String.format renders the reason and connector through their toString, or as null when
        // either is absent.
        Log.d(TAG, String.format("disconnected because [%s] use [%s] to reconnect.", reason, connector));
    }

    @Override
    public void onConnect() {
        Log.d(TAG, "connected.");
    }

    @Override
    public void onTerminated(WebSocketException reason) {
        Log.d(TAG, String.format("terminated because [%s].", reason));
    }

    @Override
    public void willRetry(double reconnectIntervalSeconds, int retryAttempt, int maximumRetryAttempt, Connector connector) {
        // %f prints the interval with six decimal places, so 2.5 appears as 2.500000.
        Log.d(TAG, String.format("will retry in %f seconds, it will be attempt %d of %d, use connector [%s] to by pass this.", reconnectIntervalSeconds, retryAttempt, maximumRetryAttempt, connector));
    }
}
