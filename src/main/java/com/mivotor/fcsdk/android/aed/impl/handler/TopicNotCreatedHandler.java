package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.aed.impl.AEDServerMessageBuilder;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles TOPIC_CREATE_ERROR and TOPIC_DATA_ERROR.
 */
public class TopicNotCreatedHandler implements ServerMessageHandler {

	private final AEDManager manager;

	public TopicNotCreatedHandler(AEDManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		manager.onTopicNotCreated(topic(m), reason(m));
	}

	private static String topic(JSONObject m) throws JSONException {
		return m.getString(AEDServerMessageBuilder.MESSAGE_FIELD_TOPIC);
	}

	private static String reason(JSONObject m) {
		return m.optString(AEDServerMessageBuilder.MESSAGE_FIELD_MESSAGE, null);
	}
}
