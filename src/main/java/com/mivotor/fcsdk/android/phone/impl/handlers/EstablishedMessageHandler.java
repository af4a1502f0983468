package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles ESTABLISHED: the server has connected the call.
 */
public class EstablishedMessageHandler implements ServerMessageHandler {

	private final PhoneImpl phone;

	public EstablishedMessageHandler(PhoneImpl phone) {
		this.phone = phone;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		phone.handleEstablished(m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID));
	}
}
