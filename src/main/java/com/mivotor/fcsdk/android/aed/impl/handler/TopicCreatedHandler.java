package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.aed.impl.AEDServerMessageBuilder;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles TOPIC_CREATED and TOPIC_CONFLICT: the topic exists, so subscribe.
 */
public class TopicCreatedHandler implements ServerMessageHandler {

	private final AEDManager manager;

	public TopicCreatedHandler(AEDManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		manager.onTopicCreated(topic(m));
	}

	private static String topic(JSONObject m) throws JSONException {
		return m.getString(AEDServerMessageBuilder.MESSAGE_FIELD_TOPIC);
	}
}
