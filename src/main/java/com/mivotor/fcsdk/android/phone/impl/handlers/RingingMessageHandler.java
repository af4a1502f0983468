package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles RINGING: the remote side is alerted.
 */
public class RingingMessageHandler implements ServerMessageHandler {

	private final PhoneImpl phone;

	public RingingMessageHandler(PhoneImpl phone) {
		this.phone = phone;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		phone.handleRinging(m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID));
	}
}
