package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDParticipantImpl;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

import org.json.simple.JSONObject;

public class JoinTopicMessageHandler extends AEDMessageHandler {

    public JoinTopicMessageHandler(final AEDRootTopic aed) {
        super(aed);
    }

    public void onMessageReceived(final int topicId, final int sourceId, final byte[] payload) {
        AEDRootTopic rootTopic = getRootTopic();
        if (rootTopic.getTopic(topicId) == null) {
            return;
        }

        // If the participant doesn't exist then they have only just joined, need to add them as
        // they will not yet be in the topic as it hasn't yet been sent out to them.
        AEDParticipant participant = rootTopic.getParticipant(sourceId);
        if (participant == null) {
            // The metadata field is itself a JSON string, so it is parsed a second time into an
            // object.
            JSONObject metaData = parseAsJson(((String) parseAsJson(payload).get("metadata")).getBytes());
            participant = new AEDParticipantImpl(sourceId, metaData, getRootTopic());
            rootTopic.addParticipant(participant);
        }

        // A participant already known from another topic is reused, so only membership in this
        // topic changes.
        AbstractAEDTopic topic = getRootTopic().getTopic(topicId);

        // Only need to add them to the topic if they are not already a member of it
        if (!topic.getParticipants().contains(participant)) {
            // The contains check keeps a repeated join from adding the participant twice or firing
            // onParticipantJoined twice.
            topic.addParticipant(participant);
            if (topic.getListener() != null) {
                topic.getListener().onParticipantJoined(participant, topic);
            }
        }
    }

}
