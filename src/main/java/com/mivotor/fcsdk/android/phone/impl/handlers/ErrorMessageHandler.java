package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles ERROR: a call failed.
 */
public class ErrorMessageHandler implements ServerMessageHandler {

	private final PhoneImpl phone;

	public ErrorMessageHandler(PhoneImpl phone) {
		this.phone = phone;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		phone.handleError(m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID), m.getString(CallServerMessageBuilder.MESSAGE_FIELD_ERROR_TYPE),
				m.optString(CallServerMessageBuilder.MESSAGE_FIELD_REASON_PHRASE, null));
	}
}
