package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles OFFER: a new incoming call, or a re-offer in a call.
 */
public class OfferMessageHandler implements ServerMessageHandler {

	private final PhoneImpl phone;

	public OfferMessageHandler(PhoneImpl phone) {
		this.phone = phone;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		phone.handleOffer(m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID), m.optString(CallServerMessageBuilder.MESSAGE_FIELD_REMOTE_PARTY, null),
				m.getString(CallServerMessageBuilder.MESSAGE_FIELD_SDP));
	}
}
