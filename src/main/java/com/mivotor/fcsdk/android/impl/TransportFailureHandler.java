/*
 * Receives transport failure, retry and reconnection events forwarded by the message manager.
 */
package com.mivotor.fcsdk.android.impl;

public interface TransportFailureHandler {
	void handleTransportFailure();
	void handleTransportRetry(int reconnectAttempt,
			long nextAttemptInMilliseconds);
	void handleTransportReestablished();
}
