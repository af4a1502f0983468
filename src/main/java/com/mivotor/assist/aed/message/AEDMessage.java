/*
 * Contract for a message kind that handles a decoded frame when its id matches.
 */
package com.mivotor.assist.aed.message;

public interface AEDMessage {
    boolean invoke(int messageId, int topicId, int sourceId, byte[] payload);
}
