/*
 * Splits a raw frame into a message type, topic id, source id and payload, then routes it to the
 * message object registered for that type. The constructor builds one message object per supported
 * type, all sharing the same root topic. Frames whose type has no entry are dropped without any
 * signal.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AEDMessage;
import com.mivotor.assist.aed.util.UnsignedShort;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AEDMessageInterpreter {
    /**
     * Keyed by each class's MESSAGE_ID; putting a second object under an existing id replaces the
     * earlier one.
     */
    Map<Integer, AEDMessage> supportedMessages = new HashMap<>();

    public AEDMessageInterpreter(AEDRootTopic aed) {
        this.supportedMessages.put(JoinTopicMessage.MESSAGE_ID, new JoinTopicMessage(aed));
        this.supportedMessages.put(LeaveTopicMessage.MESSAGE_ID, new LeaveTopicMessage(aed));
        this.supportedMessages.put(OpenTopicMessage.MESSAGE_ID, new OpenTopicMessage(aed));
        this.supportedMessages.put(OpenPrivateTopicMessage.MESSAGE_ID, new OpenPrivateTopicMessage(aed));
        this.supportedMessages.put(CloseTopicMessage.MESSAGE_ID, new CloseTopicMessage(aed));
        this.supportedMessages.put(SendMessageMessage.MESSAGE_ID, new SendMessageMessage(aed));
        this.supportedMessages.put(TopicListMessage.MESSAGE_ID, new TopicListMessage(aed));
        this.supportedMessages.put(ParticipantListMessage.MESSAGE_ID, new ParticipantListMessage(aed));
        this.supportedMessages.put(SetTopicPermissionMessage.MESSAGE_ID, new SetTopicPermissionMessage(aed));
    }

    public void interpretMessage(byte[] message) {
        // The header is three little-endian unsigned shorts in bytes 0 to 5, e.g. bytes 0x74, 0x27
        // give 0x2774 = 10100, the join type; a frame shorter than six bytes throws
        // ArrayIndexOutOfBoundsException here.
        int messageType = UnsignedShort.asInteger(message[0], message[1]);
        int topicId = UnsignedShort.asInteger(message[2], message[3]);
        int sourceId = UnsignedShort.asInteger(message[4], message[5]);
        // Everything after the header; a frame of exactly six bytes yields an empty payload.
        byte[] payload = Arrays.copyOfRange(message, 6, message.length);
        AEDMessage aedMessage = this.supportedMessages.get(messageType);
        if (aedMessage != null) {
            // The lookup already matched the type, so invoke's own id check passes and its boolean
            // result is not needed.
            aedMessage.invoke(messageType, topicId, sourceId, payload);
        }

    }
}
