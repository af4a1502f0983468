package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.aed.impl.AEDServerMessageBuilder;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles TOPIC_DELETED.
 */
public class TopicDeletedHandler implements ServerMessageHandler {

	private final AEDManager manager;

	public TopicDeletedHandler(AEDManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		manager.onTopicDeleted(topic(m), m.optString(AEDServerMessageBuilder.MESSAGE_FIELD_MESSAGE, null));
	}

	private static String topic(JSONObject m) throws JSONException {
		return m.getString(AEDServerMessageBuilder.MESSAGE_FIELD_TOPIC);
	}
}
