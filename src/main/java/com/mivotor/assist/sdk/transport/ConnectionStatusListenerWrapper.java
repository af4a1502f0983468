/*
 * Null-safe adapter that forwards each connection status event to the application's
 * ConnectionStatusListener, so callers can raise events without first checking whether a listener
 * was configured.
 */
package com.mivotor.assist.sdk.transport;

import com.mivotor.assist.sdk.transport.websocket.WebSocketException;

class ConnectionStatusListenerWrapper implements ConnectionStatusListener {

    /**
     * May be null; every method checks it before forwarding, so each event becomes a no-op when
     * the application supplied no listener.
     */
    private final ConnectionStatusListener delegate;

    ConnectionStatusListenerWrapper(ConnectionStatusListener listener) {
        delegate = listener;
    }

    @Override
    public void onDisconnect(WebSocketException reason, Connector connector) {
        if (delegate != null) {
            delegate.onDisconnect(reason, connector);
        }
    }

    @Override
    public void onConnect() {
        if (delegate != null) {
            delegate.onConnect();
        }
    }

    @Override
    public void onTerminated(WebSocketException reason) {
        if (delegate != null) {
            delegate.onTerminated(reason);
        }
    }

    @Override
    public void willRetry(double reconnectIntervalSeconds, int retryAttempt, int maximumRetryAttempt, Connector connector) {
        if (delegate != null) {
            delegate.willRetry(reconnectIntervalSeconds, retryAttempt,
                    maximumRetryAttempt, connector);
        }
    }
}
