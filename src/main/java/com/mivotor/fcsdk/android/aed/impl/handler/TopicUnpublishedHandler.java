package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.aed.impl.AEDServerMessageBuilder;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles UNPUBLISHED.
 */
public class TopicUnpublishedHandler implements ServerMessageHandler {

	private final AEDManager manager;

	public TopicUnpublishedHandler(AEDManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		manager.onTopicUnpublished(topic(m), m.getString(AEDServerMessageBuilder.MESSAGE_FIELD_KEY),
				m.getInt(AEDServerMessageBuilder.MESSAGE_FIELD_VERSION));
	}

	private static String topic(JSONObject m) throws JSONException {
		return m.getString(AEDServerMessageBuilder.MESSAGE_FIELD_TOPIC);
	}
}
