package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.aed.impl.AEDServerMessageBuilder;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles TOPIC_UPDATE: another subscriber changed or deleted a key.
 */
public class TopicUpdatedHandler implements ServerMessageHandler {

	private final AEDManager manager;

	public TopicUpdatedHandler(AEDManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		manager.onTopicUpdated(topic(m), m.getString(AEDServerMessageBuilder.MESSAGE_FIELD_KEY),
				m.optString(AEDServerMessageBuilder.MESSAGE_FIELD_VALUE, null), m.getInt(AEDServerMessageBuilder.MESSAGE_FIELD_VERSION),
				m.optBoolean(AEDServerMessageBuilder.MESSAGE_FIELD_DELETED, false));
	}

	private static String topic(JSONObject m) throws JSONException {
		return m.getString(AEDServerMessageBuilder.MESSAGE_FIELD_TOPIC);
	}
}
