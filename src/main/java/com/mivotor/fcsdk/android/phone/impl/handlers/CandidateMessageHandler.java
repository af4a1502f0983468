package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.acbrtc.IceCandidate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles ICE_CANDIDATE: a remote candidate (trickle ICE).
 */
public class CandidateMessageHandler implements ServerMessageHandler {

	private final PhoneImpl phone;

	public CandidateMessageHandler(PhoneImpl phone) {
		this.phone = phone;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		phone.handleIceCandidate(m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID), new IceCandidate(
				m.optString(CallServerMessageBuilder.MESSAGE_FIELD_CANDIDATE_MID, null), m.optInt(CallServerMessageBuilder.MESSAGE_FIELD_CANDIDATE_LINE_INDEX, 0),
				m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CANDIDATE)));
	}
}
