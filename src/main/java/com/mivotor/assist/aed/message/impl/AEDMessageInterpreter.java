package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AEDMessage;
import com.mivotor.assist.aed.util.UnsignedShort;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AEDMessageInterpreter {
    Map<Integer, AEDMessage> supportedMessages = new HashMap<>();

    public AEDMessageInterpreter(AEDRootTopic aed) {
        this.supportedMessages.put(10100, new JoinTopicMessage(aed));
        this.supportedMessages.put(10200, new LeaveTopicMessage(aed));
        this.supportedMessages.put(10300, new OpenTopicMessage(aed));
        this.supportedMessages.put(10310, new OpenPrivateTopicMessage(aed));
        this.supportedMessages.put(10400, new CloseTopicMessage(aed));
        this.supportedMessages.put(20100, new SendMessageMessage(aed));
        this.supportedMessages.put(10000, new TopicListMessage(aed));
        this.supportedMessages.put(15000, new ParticipantListMessage(aed));
        this.supportedMessages.put(10500, new SetTopicPermissionMessage(aed));
    }

    /**
     * The header is three little-endian unsigned shorts (type, topic, source) and the payload is
     * the rest. Example: bytes 116, 39 give type 10100, a join. Fewer than six bytes throws;
     * exactly six gives an empty payload.
     */
    public void interpretMessage(byte[] message) {
        int messageType = UnsignedShort.asInteger(message[0], message[1]);
        int topicId = UnsignedShort.asInteger(message[2], message[3]);
        int sourceId = UnsignedShort.asInteger(message[4], message[5]);
        byte[] payload = Arrays.copyOfRange(message, 6, message.length);
        // Unknown types are dropped silently. Map keys must equal each class's getMessageId, or
        // invoke returns false.
        AEDMessage aedMessage = this.supportedMessages.get(messageType);
        if (aedMessage != null) {
            aedMessage.invoke(messageType, topicId, sourceId, payload);
        }

    }
}
