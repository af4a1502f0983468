package com.mivotor.fcsdk.android.phone;

/**
 * The status of a call. The order matters: the statuses before IN_CALL are the set-up steps, and
 * every status after IN_CALL is a terminated call.
 */
public enum CallStatus {
	UNINITIALIZED,
	SETUP,
	ALERTING,
	RINGING,
	MEDIA_PENDING,
	IN_CALL,
	ENDED,
	ERROR,
	BUSY,
	NOT_FOUND,
	TIMED_OUT,
	MEDIA_UNAVAILABLE,
	NO_MB_CAPACITY,
	REQUEST_TERMINATED,
	TEMPORARILY_UNAVAILABLE
}
