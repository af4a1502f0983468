package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.aed.impl.AEDServerMessageBuilder;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles SUBSCRIBE_ERROR.
 */
public class TopicNotSubscribedHandler implements ServerMessageHandler {

	private final AEDManager manager;

	public TopicNotSubscribedHandler(AEDManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		manager.onTopicNotSubscribed(topic(m), reason(m));
	}

	private static String topic(JSONObject m) throws JSONException {
		return m.getString(AEDServerMessageBuilder.MESSAGE_FIELD_TOPIC);
	}

	private static String reason(JSONObject m) {
		return m.optString(AEDServerMessageBuilder.MESSAGE_FIELD_MESSAGE, null);
	}
}
