/*
 * Receives one message: its target topic id, sender id and raw payload.
 */
package com.mivotor.assist.aed.handler;

public interface MessageHandler {

    void onMessageReceived(final int topicId, final int sourceId, final byte[] payload);

}
