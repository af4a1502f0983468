package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles END: the remote side ended the call.
 */
public class EndMessageHandler implements ServerMessageHandler {

	private final PhoneImpl phone;

	public EndMessageHandler(PhoneImpl phone) {
		this.phone = phone;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		phone.handleEnd(m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID));
	}
}
