/*
 * Handles the opening of a private subtopic. It reads the new topic's id and metadata from the
 * JSON payload and has the root topic build it under the topic given by topicId, with the sender
 * as owner. It registers the topic, marks it joined and attaches it to the parent, then either
 * fires the parent's pending callback or tells the parent's listener.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

import org.json.simple.JSONObject;

public class OpenPrivateTopicMessageHandler extends AEDMessageHandler {

	public OpenPrivateTopicMessageHandler(final AEDRootTopic aed) {
		super(aed);
	}

	@SuppressWarnings("unchecked")
	public void onMessageReceived(final int topicId, final int sourceId, final byte[] payload) {

		System.out.println("OpenPrivateTopicMessageHandler onMessageReceived: topidId:" + topicId + "sourceId: " + sourceId);
        AEDRootTopic rootTopic = getRootTopic();
        AbstractAEDTopic subtopic;

        JSONObject anEntry = parseAsJson(payload);

        AbstractAEDTopic parentTopic = rootTopic.getTopic(topicId);
        AEDParticipant owner = rootTopic.getParticipant(sourceId);

        System.out.println("Creating subtopic - owner: " + owner + ", topic: " + topicId);
        
        // The metadata field is turned back into text and parsed again, so it may arrive either as
        // a nested object or as a JSON string holding one.
        JSONObject metaData = parseAsJson(anEntry.get("metadata").toString().getBytes());

        // json-simple yields integer numbers as Long, hence the cast before narrowing to int.
        subtopic = rootTopic.createPrivateTopic(((Long) anEntry.get("id")).intValue(), owner, parentTopic, metaData);
        rootTopic.addTopic(subtopic);
        subtopic.setJoined(true);
        parentTopic.addSubtopic(subtopic);
       
	    // The sender is compared with this client's own participant id to tell our own open
	    // requests from others'.
	    if (sourceId == rootTopic.getParticipantId()){
	    	// once we have joined the topic successfully add the callback from the seperate set
	    	parentTopic.callbackForPrivateSubtopic(subtopic);
	    }
	    else {
	    	if (parentTopic.getListener() != null) {
	    		parentTopic.getListener().onPrivateSubtopicOpened(subtopic);
	    	}
	    }

	}

}
