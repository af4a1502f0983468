package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.aed.impl.AEDServerMessageBuilder;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles TOPIC_DATA: all the topic's data as one object.
 */
public class TopicDataHandler implements ServerMessageHandler {

	private final AEDManager manager;

	public TopicDataHandler(AEDManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		JSONObject data = m.optJSONObject(AEDServerMessageBuilder.MESSAGE_FIELD_DATA);
		Map<String, Object> values = new HashMap<String, Object>();
		if (data != null) {
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				values.put(key, data.get(key));
			}
		}
		manager.onTopicData(topic(m), values);
	}

	private static String topic(JSONObject m) throws JSONException {
		return m.getString(AEDServerMessageBuilder.MESSAGE_FIELD_TOPIC);
	}
}
