package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

public class LeaveTopicMessageHandler extends AEDMessageHandler {

    public LeaveTopicMessageHandler(final AEDRootTopic aed) {
        super(aed);
    }

    public void onMessageReceived(final int topicId, final int sourceId, final byte[] payload) {

        AEDRootTopic rootTopic = getRootTopic();

        AbstractAEDTopic topic = rootTopic.getTopic(topicId);
        // An unknown topic skips removal and notification, but topic 0 still frees the participant
        // below.
        AEDParticipant participant = rootTopic.getParticipant(sourceId);
        if (topic != null) {
            topic.removeParticipant(participant);
            if (topic.getListener() != null) {
                topic.getListener().onParticipantLeft(participant, topic);
            }
        }

        // If the main topic is being left then we have left the chat room and we can free up
        // the resources allocated to the remote participant.
        if (topicId == 0) {
            // Only leaving topic 0 drops the participant from the root registry. Leaving a
            // subtopic keeps them known.
            rootTopic.removeParticipant(sourceId);
        }

    }

}
