package com.mivotor.fcsdk.android.phone;

/**
 * A call could not be created, with the reason as a {@link CallCreationError}.
 */
public class CallCreationWithErrorException extends CallCreationException {

	private final CallCreationError callCreationError;

	public CallCreationWithErrorException(String message, CallCreationError callCreationError) {
		super(message);
		this.callCreationError = callCreationError;
	}

	public CallCreationError getCallCreationError() {
		return callCreationError;
	}
}
