package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles ANSWER: the remote side's answer SDP.
 */
public class AnswerMessageHandler implements ServerMessageHandler {

	private final PhoneImpl phone;

	public AnswerMessageHandler(PhoneImpl phone) {
		this.phone = phone;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		phone.handleAnswer(m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID), m.getString(CallServerMessageBuilder.MESSAGE_FIELD_SDP));
	}
}
