/*
 * Connects a transport to per-type message handlers. The constructor decodes the session URL, and
 * startWithServerMessage stores the failure handler and a first message before opening the
 * transport. Transport callbacks then do one of three things: send that first message on open,
 * route incoming messages by their "type" field, or pass retry, reconnect and failure events to
 * the failure handler. Callbacks only arrive once this instance is set as the transport's
 * listener, which the constructor does not do.
 */
package com.mivotor.fcsdk.android.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessageManager implements ServerMessageTransportListener {

	private final Map<String, ServerMessageHandler> handlers = new HashMap<String, ServerMessageHandler>();;
	
	private ServerMessageTransport transport;
	private String transportUrl;
	private TransportFailureHandler transportFailureHandler;
	private JSONObject startMessage;
	
	public ServerMessageManager(ServerMessageTransport serverMessageTransport, String transportUrl) {
		this.transport = serverMessageTransport;
		this.transportUrl = decodeSessionId(transportUrl);
	}

	/**
	 * There is one handler per type; adding again for the same type replaces the earlier handler.
	 */
	public void addHandler(String messageType, ServerMessageHandler handler) {
		handlers.put(messageType, handler);
	}
	
	public void setNetworkReachable(boolean status) {
		transport.setNetworkReachable(status);
	}
	
	public void startWithServerMessage(TransportFailureHandler transportFailureHandler, JSONObject startMessage) {
		this.transportFailureHandler = transportFailureHandler;
		this.startMessage = startMessage;
		transport.open(transportUrl);
	}
	
	public void sendServerMessage(JSONObject serverMessage) {
		transport.sendServerMessage(serverMessage);
	}
	
	public void stop() {
		transport.close();
	}
	
	@Override
	public void onTransportOpened() {
		
		// Runs only when the transport reports the first open of a session, not on reconnects, so
		// the start message goes out once per open.
		if (startMessage != null) {
			sendServerMessage(startMessage);
		}
	}
	
	@Override
	public void onServerMessage(JSONObject serverMessage) {
		try {
			// A message without a type field lands in the catch and is only printed, and a type
			// with no handler is dropped.
			String messageType = serverMessage.getString(ServerMessageBuilder.MESSAGE_FIELD_TYPE);
			ServerMessageHandler handler = handlers.get(messageType);
			if (handler != null) {
				handler.handleServerMessage(serverMessage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTransportFailed() {
		if (transportFailureHandler != null) {
			transportFailureHandler.handleTransportFailure();
		}
	}

	/**
	 * URL-decodes with the platform default charset, then replaces each character with the one in
	 * dst at that character's index in src. A character absent from src gives index -1 and charAt
	 * throws. Returns null if the charset is unsupported.
	 */
	private static String decodeSessionId(String encoded) {
		String decoded;
		try {
			decoded = URLDecoder.decode(encoded, Charset.defaultCharset().displayName());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		final String src = "!:?#[]@%$&'()*+,;=._~- 0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba";
		final String dst = "/:?#[]@%$&'()*+,;=._~- ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
		StringBuilder cb = new StringBuilder();
		int strLen = decoded.length();
		for (int i = 0; i < strLen; i++) {
			cb.append(dst.charAt(src.indexOf(decoded.charAt(i))));
		}
		return cb.toString();
	}

	@Override
	public void onTransportRetry(int reconnectAttempt,
			long nextAttemptInMilliseconds) {
		if (transportFailureHandler != null) {
			transportFailureHandler.handleTransportRetry(reconnectAttempt, nextAttemptInMilliseconds);
		}
	}

	@Override
	public void onTransportReestablished() {
		if (transportFailureHandler != null) {
			transportFailureHandler.handleTransportReestablished();
		}
	}

	public void setTrustManager(TrustManager trustManager) {
		this.transport.setTrustManager(trustManager);
	}

	public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		this.transport.setHostnameVerifier(hostnameVerifier);
	}
	
	public void setUseCookies(boolean useCookies) {
		transport.setUseCookies(useCookies);
	}
}
