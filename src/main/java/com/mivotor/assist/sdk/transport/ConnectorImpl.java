/*
 * Handle given to status listeners so they can steer the transport. reconnect forwards straight to
 * the transport, while terminate stops it and then tells each registered WebSocketObserver that
 * the connection has failed.
 */
package com.mivotor.assist.sdk.transport;

import android.util.Log;

import com.mivotor.assist.aed.transport.AEDTransport;

import java.util.List;

class ConnectorImpl implements Connector {

    private static final String TAG = ConnectorImpl.class.getSimpleName();
    private final AEDTransport transport;

    private final List<WebSocketObserver> socketObservers;

    ConnectorImpl(AEDTransport transport, List<WebSocketObserver> socketObservers) {
        this.transport = transport;
        this.socketObservers = socketObservers;
    }

    @Override
    public void reconnect(double timeout) {
        transport.reconnect(timeout);
    }

    @Override
    public void terminate(Throwable reason) {
        transport.terminate(reason);
        Log.d(TAG, "calling observers");
        // Runs after the transport's terminate, so observers hear of the failure only once the
        // transport has been stopped.
        for (WebSocketObserver webSocketObserver : socketObservers) {
            webSocketObserver.onTransportConnectionFailed();
        }
    }
}
