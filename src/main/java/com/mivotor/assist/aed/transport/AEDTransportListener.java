/*
 * Callbacks through which a transport reports incoming frames, lifecycle changes and reconnect
 * requests.
 */
package com.mivotor.assist.aed.transport;

public interface AEDTransportListener {
    void reconnect(final double delay);

    void onMessage(final byte[] message);

    void onOpen();

    void onClose();

    void onTerminate();
}
