package com.mivotor.fcsdk.android.phone;

/**
 * A call could not be created.
 */
public class CallCreationException extends Exception {

	public CallCreationException(String message) {
		super(message);
	}
}
