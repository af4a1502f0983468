/*
 * Contract for a connection that opens to a server, sends raw frames, closes, terminates or
 * reconnects, and reports events to a listener.
 */
package com.mivotor.assist.aed.transport;

public interface AEDTransport {
    void open(final String server, final double timeout);

    void send(final byte[] message);

    void close();

    void terminate(final Throwable error);

    void reconnect(final double delay);

    void setListener(final AEDTransportListener listener);
}
