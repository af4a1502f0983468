package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles REMOTE_HELD: the remote side put the call on hold.
 */
public class RemoteHeldHandler implements ServerMessageHandler {

	private final PhoneImpl phone;

	public RemoteHeldHandler(PhoneImpl phone) {
		this.phone = phone;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		phone.handleRemoteHeld(m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID));
	}
}
