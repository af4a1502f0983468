package com.mivotor.fcsdk.android.uc;

/**
 * Events of a UC session.
 */
public interface UCListener {

	void onSessionStarted();

	void onSessionNotStarted();

	void onSystemFailure();

	void onConnectionLost();

	void onConnectionRetry(int attemptNumber, long delayUntilNextAttempt);

	void onConnectionReestablished();

	void onGenericError(String error, String reason);
}
