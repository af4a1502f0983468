package com.mivotor.fcsdk.android.impl;

import org.json.JSONObject;

/**
 * A listener target that sends server messages and registers handlers through one
 * ServerMessageManager. The manager is stored before subclasses register their handlers.
 */
public abstract class ServerMessageListenerTargetImpl<ListenerType> extends ListenerTargetImpl<ListenerType> {

	private final ServerMessageManager serverMessageManager;

	public ServerMessageListenerTargetImpl(ServerMessageManager serverMessageManager) {
		this.serverMessageManager = serverMessageManager;
	}

	public void addHandler(String messageType, ServerMessageHandler handler) {
		serverMessageManager.addHandler(messageType, handler);
	}

	public void sendServerMessage(JSONObject serverMessage) {
		serverMessageManager.sendServerMessage(serverMessage);
	}

	public ServerMessageManager getServerMessageManager() {
		return serverMessageManager;
	}
}
