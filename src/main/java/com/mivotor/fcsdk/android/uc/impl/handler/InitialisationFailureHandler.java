package com.mivotor.fcsdk.android.uc.impl.handler;

import com.mivotor.fcsdk.android.uc.impl.UCImpl;

import org.json.JSONObject;

/**
 * Handler for Initialisation Failure messages.
 * 
 * 
 */
public class InitialisationFailureHandler extends UCServerMessageHandler {

	/**
	 * Construct an InitialisationFailureHandler for the given UC instance.
	 * 
	 * @param uc Instance of UCImpl to notify.
	 */
	public InitialisationFailureHandler(UCImpl uc) {
		super(uc);
	}

	@Override
	public void handleServerMessage(final JSONObject serverMessage) {
		// The message body is ignored. Listeners only learn that initialisation failed.
		getUc().onSessionNotStarted();
	}
}
