/*
 * Passes a chat message's raw payload, its sender and its topic to that topic's listener. Messages
 * for unknown topics or for topics without a listener are dropped.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

public class SendMessageMessageHandler extends AEDMessageHandler {

    public SendMessageMessageHandler(final AEDRootTopic aed) {
        super(aed);
    }

    public void onMessageReceived(final int topicId, final int sourceId, final byte[] payload) {

        AEDRootTopic rootTopic = getRootTopic();

        AbstractAEDTopic topic = rootTopic.getTopic(topicId);
        // May be null when the sender is not in the participant registry, and it is still passed
        // on.
        AEDParticipant source = rootTopic.getParticipant(sourceId);

        if (topic != null && topic.getListener() != null) {
            topic.getListener().onMessageReceived(payload, source, topic);
        }

    }

}
