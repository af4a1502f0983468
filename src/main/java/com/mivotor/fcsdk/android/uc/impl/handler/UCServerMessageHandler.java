package com.mivotor.fcsdk.android.uc.impl.handler;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.uc.impl.UCImpl;

/**
 * Base of the handlers that report session messages to a UCImpl.
 */
public abstract class UCServerMessageHandler implements ServerMessageHandler {

	private final UCImpl uc;

	public UCServerMessageHandler(UCImpl uc) {
		this.uc = uc;
	}

	protected UCImpl getUc() {
		return uc;
	}
}
