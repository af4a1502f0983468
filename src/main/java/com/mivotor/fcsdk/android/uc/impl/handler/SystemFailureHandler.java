package com.mivotor.fcsdk.android.uc.impl.handler;

import com.mivotor.fcsdk.android.uc.impl.UCImpl;

import org.json.JSONObject;

/**
 * Handler for System Failure messages.
 * 
 */
public class SystemFailureHandler extends UCServerMessageHandler {
	
	/**
	 * Construct a SystemFailureHandler for the given UC instance.
	 * 
	 * @param uc Instance of UCImpl to notify.
	 */
	public SystemFailureHandler(UCImpl uc) {
		super(uc);
	}

	@Override
	public void handleServerMessage(final JSONObject serverMessage) {
		// The message body is ignored. Listeners receive no detail about the failure.
		getUc().onSystemFailure();
	}
}
