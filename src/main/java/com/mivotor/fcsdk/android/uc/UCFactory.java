package com.mivotor.fcsdk.android.uc;

import android.content.Context;

import com.mivotor.fcsdk.android.impl.ServerMessageManager;
import com.mivotor.fcsdk.android.impl.ServerMessageTransport;
import com.mivotor.fcsdk.android.uc.impl.UCImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates UC sessions.
 */
public final class UCFactory {

	private UCFactory() {
	}

	/**
	 * @param sessionId the session token from the server; it carries the session's WebSocket address.
	 */
	public static UC createUc(Context context, String sessionId, UCListener listener) {
		ServerMessageTransport transport = new ServerMessageTransport();
		ServerMessageManager manager = new ServerMessageManager(transport, sessionId);
		transport.setListener(manager);
		List<String> stunServers = new ArrayList<String>();
		return new UCImpl(manager, context, stunServers, listener);
	}
}
