package com.mivotor.assist.sdk.aed;

/**
 * Listener for messages and state change events from the Consumer SDK.
 *
 */
public interface AssistAEDListener {

    public void onOpened();

    public void onAssistMessage(byte[] message);
}
