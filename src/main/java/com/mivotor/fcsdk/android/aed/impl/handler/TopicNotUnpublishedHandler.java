package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.aed.impl.AEDServerMessageBuilder;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles UNPUBLISH_ERROR: key from the reply, else from the failed request.
 */
public class TopicNotUnpublishedHandler implements ServerMessageHandler {

	private final AEDManager manager;

	public TopicNotUnpublishedHandler(AEDManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		manager.onTopicNotUnpublished(topic(m), fromReplyOrRequest(m, AEDServerMessageBuilder.MESSAGE_FIELD_KEY), reason(m));
	}

	private static String topic(JSONObject m) throws JSONException {
		return m.getString(AEDServerMessageBuilder.MESSAGE_FIELD_TOPIC);
	}

	private static String reason(JSONObject m) {
		return m.optString(AEDServerMessageBuilder.MESSAGE_FIELD_MESSAGE, null);
	}

	private static String fromReplyOrRequest(JSONObject m, String field) {
		if (m.has(field)) {
			return m.optString(field, null);
		}
		JSONObject request = m.optJSONObject(AEDServerMessageBuilder.MESSAGE_FIELD_ORIGINAL_MESSAGE);
		return request == null ? null : request.optString(field, null);
	}
}
