/*
 * Handles the opening of a public subtopic. It takes the new id and metadata from the JSON
 * payload, builds the topic under the one given by topicId with the sender as owner, registers it,
 * marks it joined and attaches it to the parent. Then it notifies either the parent's callback or
 * its listener.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AEDTopicImpl;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

import org.json.simple.JSONObject;

public class OpenTopicMessageHandler extends AEDMessageHandler {

    public OpenTopicMessageHandler(AEDRootTopic aed) {
        super(aed);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void onMessageReceived(int topicId, int sourceId, byte[] payload) {

        System.out.println("OpenTopicMessageHandler onMessageReceived: topidId:" + topicId + "sourceId: " + sourceId);

        AEDRootTopic rootTopic = getRootTopic();
        AEDTopicImpl subtopic;

        JSONObject anEntry = parseAsJson(payload);

        AbstractAEDTopic parentTopic = rootTopic.getTopic(topicId);
        AEDParticipant owner = rootTopic.getParticipant(sourceId);

        // The metadata is stringified and parsed again, which accepts both a nested object and a
        // JSON string.
        JSONObject metaData = parseAsJson(anEntry.get("metadata").toString().getBytes());

        subtopic = rootTopic.createTopic(((Long) anEntry.get("id")).intValue(), owner, parentTopic, metaData);
        rootTopic.addTopic(subtopic);
        subtopic.setJoined(true); //If it's open topic then it's joined.
        parentTopic.addSubtopic(subtopic);

        // Topics this client opened itself are answered through the parent's callback. Topics
        // opened by others go to the parent's listener, if one is set.
        if (sourceId == rootTopic.getParticipantId()){
            parentTopic.callbackForSubtopic(subtopic);
        }
        else {
            if (parentTopic.getListener() != null) {
                parentTopic.getListener().onSubtopicOpened(subtopic);
            }
        }
    }
}
