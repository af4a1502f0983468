package com.mivotor.fcsdk.android.impl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server messages of one type; registered with ServerMessageManager.addHandler.
 */
public interface ServerMessageHandler {

	void handleServerMessage(JSONObject serverMessage) throws JSONException;
}
