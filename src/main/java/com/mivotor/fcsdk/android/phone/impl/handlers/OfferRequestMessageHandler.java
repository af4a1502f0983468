package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles OFFER_REQUEST: an incoming call that wants our offer.
 */
public class OfferRequestMessageHandler implements ServerMessageHandler {

	private final PhoneImpl phone;

	public OfferRequestMessageHandler(PhoneImpl phone) {
		this.phone = phone;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		phone.handleOfferRequest(m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID), m.optString(CallServerMessageBuilder.MESSAGE_FIELD_REMOTE_PARTY, null));
	}
}
