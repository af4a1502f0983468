package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles REMOTE_UNHELD: the remote side resumed the call.
 */
public class RemoteUnheldHandler implements ServerMessageHandler {

	private final PhoneImpl phone;

	public RemoteUnheldHandler(PhoneImpl phone) {
		this.phone = phone;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		phone.handleRemoteUnheld(m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID));
	}
}
