package com.mivotor.assist.sdk.transport;

/**
 * Handed to listeners so they can cut a retry wait short or stop retrying.
 */
public interface Connector {

    /**
     * Force a reconnection, will reconnect even if currently
     * waiting on a retry interval.
     */
    void reconnect(double timeoutSeconds);

    /**
     * Give up. Do not attempt to reconnect.
     */
    void terminate(Throwable reason);
}
