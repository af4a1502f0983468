package com.mivotor.assist.sdk.transport;

/**
 * Notified on every drop, and again through ConnectorImpl.terminate once retries are abandoned.
 */
public interface WebSocketObserver {

    /**
     * Called when the web socket fails to connect
     */
    void onTransportConnectionFailed();

    /**
     * Called when the web socket disconnects
     */
    void onTransportDisconnected();

}
