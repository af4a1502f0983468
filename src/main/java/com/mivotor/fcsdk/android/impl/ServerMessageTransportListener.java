/*
 * Callbacks from the transport about a connection opened, reestablished, retrying or failed, and
 * about each incoming non-multipart message.
 */
package com.mivotor.fcsdk.android.impl;

import org.json.JSONObject;

public interface ServerMessageTransportListener {

	void onTransportOpened();
	void onTransportReestablished();
	void onTransportFailed();
	void onServerMessage(JSONObject serverMessage);
	void onTransportRetry(int reconnectAttempt, long nextAttemptInMilliseconds);
}
