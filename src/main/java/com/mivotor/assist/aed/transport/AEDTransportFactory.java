/*
 * Creates transports so callers need not depend on a concrete connection type.
 */
package com.mivotor.assist.aed.transport;

public interface AEDTransportFactory {
    AEDTransport createTransport();
}
