package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.aed.impl.AEDServerMessageBuilder;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles SEND_MESSAGE_ERROR.
 */
public class TopicMessageNotSentHandler implements ServerMessageHandler {

	private final AEDManager manager;

	public TopicMessageNotSentHandler(AEDManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		manager.onTopicMessageNotSent(topic(m), reason(m), sentMessage(m));
	}

	private static String topic(JSONObject m) throws JSONException {
		return m.getString(AEDServerMessageBuilder.MESSAGE_FIELD_TOPIC);
	}

	private static String reason(JSONObject m) {
		return m.optString(AEDServerMessageBuilder.MESSAGE_FIELD_MESSAGE, null);
	}

	/** The reply's "message" is the reason, so the text sent comes from the failed request. */
	private static String sentMessage(JSONObject m) {
		JSONObject request = m.optJSONObject(AEDServerMessageBuilder.MESSAGE_FIELD_ORIGINAL_MESSAGE);
		return request == null ? null : request.optString(AEDServerMessageBuilder.MESSAGE_FIELD_MESSAGE, null);
	}
}
