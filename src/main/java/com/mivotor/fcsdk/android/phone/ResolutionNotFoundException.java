package com.mivotor.fcsdk.android.phone;

/**
 * No {@link PhoneVideoCaptureResolution} has the dimensions asked for.
 */
public class ResolutionNotFoundException extends Exception {

	public ResolutionNotFoundException(String message) {
		super(message);
	}
}
