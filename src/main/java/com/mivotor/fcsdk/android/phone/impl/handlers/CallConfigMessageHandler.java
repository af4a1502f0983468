package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import java.util.ArrayList;
import java.util.List;

import org.acbrtc.PeerConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles CALL_CONFIG: the ICE servers for a call (trickle ICE).
 */
public class CallConfigMessageHandler implements ServerMessageHandler {

	private final PhoneImpl phone;

	public CallConfigMessageHandler(PhoneImpl phone) {
		this.phone = phone;
	}

	@Override
	public void handleServerMessage(JSONObject m) throws JSONException {
		JSONArray servers = m.optJSONArray(CallServerMessageBuilder.MESSAGE_FIELD_CALL_CONFIG_ICE_SERVERS);
		// A mutable list: the peer connection client adds a placeholder server to an empty one.
		List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
		for (int i = 0; servers != null && i < servers.length(); i++) {
			JSONObject server = servers.getJSONObject(i);
			String username = server.optString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_CONFIG_USERNAME, "");
			String credential = server.optString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_CONFIG_CREDENTIAL, "");
			// urls is one address or an array of them.
			JSONArray urls = server.optJSONArray(CallServerMessageBuilder.MESSAGE_FIELD_CALL_CONFIG_URLS);
			if (urls == null) {
				urls = new JSONArray().put(server.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_CONFIG_URLS));
			}
			for (int j = 0; j < urls.length(); j++) {
				iceServers.add(new PeerConnection.IceServer(urls.getString(j), username, credential));
			}
		}
		phone.handleCallConfig(m.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID), iceServers);
	}
}
