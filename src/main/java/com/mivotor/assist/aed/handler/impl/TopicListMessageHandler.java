/*
 * Handles the topic list sent once this client has joined. It adopts the sender id as this
 * client's own participant id, then reconciles the subtopics of the topic given by topicId with
 * the list in the payload. Listed subtopics that were joined are joined again and reported as
 * reconnected. Unlisted ones are detached and reported closed to the parent's listener. Finally,
 * each listed id not yet in the root registry is created, registered, attached to the parent and
 * announced as opened.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AEDTopicImpl;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TopicListMessageHandler extends AEDMessageHandler {

    public TopicListMessageHandler(final AEDRootTopic aed) {
        super(aed);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void onMessageReceived(final int topicId, final int sourceId, final byte[] payload) {
        System.out.println("TopicListMessageHandler onMessageReceived topicId="+topicId);

        AEDRootTopic rootTopic = getRootTopic();
        // The message's source id becomes this client's id, overwriting any earlier value.
        rootTopic.setParticipantId(sourceId); // now we have joined - update the participant id to our own

        AbstractAEDTopic parentTopic = rootTopic.getTopic(topicId);
        JSONArray topicList = parseAsJsonArray(payload);
        System.out.println("TopicListMessageHandler json topicList" +topicList.toJSONString());

        // Go through the existing list of subtopics and invalidate any subtopics
        // that are no longer valid
        if(!parentTopic.getSubTopics().isEmpty()) {
	        // Iterates over a copy because removeSubtopic below changes the parent's subtopic
	        // collection.
	        List<AEDTopic> subTopicsList = new ArrayList<AEDTopic>(parentTopic.getSubTopics());
	        for (AEDTopic aSubtopic : subTopicsList) {
	        	System.out.println("aSubtopic id: " + aSubtopic.getId());
	        	boolean found = false;
	            for (Object anEntry : topicList) {
	                JSONObject topicDesc = (JSONObject) anEntry;
	                int id = ((Long) topicDesc.get("id")).intValue();

	                System.out.println("JSON topic id:"+id);
	                if (aSubtopic.getId() == id) {
	                	found = true;
	                	System.out.println("Found subTopic matching id: "+id);                	
	                	System.out.println("subtopic joined: "+aSubtopic.isJoined());
	                	if(aSubtopic.isJoined()) {
	                		// A subtopic joined before is re-joined with no callback. Subtopics
	                		// that were never joined stay as they are.
	                		aSubtopic.join(null);
	                		AEDTopicListener topicListener = null;
	                		// Only AEDTopicImpl exposes getListener here, so other topic types get
	                		// no reconnect notice.
	                		if(aSubtopic instanceof AEDTopicImpl){
	                			topicListener = ((AEDTopicImpl)aSubtopic).getListener();
	                		}           		
		            		if(topicListener != null) {
		            			topicListener.onTopicReconnected(aSubtopic);
		            		}
	                	}
	                	break;
	                }
	            }
	            System.out.println("Subtopic found is:" + found);	            
	            if(!found) {
	                // The subtopic is only detached from the parent here, and the root registry is
	                // left as it is.
	                parentTopic.removeSubtopic(aSubtopic);
	                System.out.println("topic "+parentTopic.getId()+" listener is:" + parentTopic.getListener());
	                if(parentTopic.getListener() != null) {
	                    System.out.println("TopicListMessageHandler calling onSubtopicClosed"+parentTopic.getListener());
	                	parentTopic.getListener().onSubtopicClosed(aSubtopic);
	                }
	            }
	        }
        }
       
        // Example: holding subtopics 5 and 7 and receiving a list of 7 and 9, subtopic 5 was
        // closed above and 7 kept, and here only 9 is created, since 7 is already in the registry.
        for (Object anEntry : topicList) {
            JSONObject topicDesc = (JSONObject) anEntry;
            int id = ((Long) topicDesc.get("id")).intValue();
            
            // Check if we have this topic in our configuration
            AbstractAEDTopic topic = rootTopic.getTopic(id);
            if(topic == null){
                // The owner lookup gives null when the owner id is not a registered participant,
                // and the topic is still created.
                AEDParticipant owner = rootTopic.getParticipant(((Long) topicDesc.get("owner")).intValue());
                JSONObject metaData = parseAsJson(topicDesc.get("metadata").toString().getBytes());

                AEDTopicImpl aTopic = rootTopic.createTopic(id, owner, parentTopic, metaData);
                rootTopic.addTopic(aTopic);
                parentTopic.addSubtopic(aTopic);
                
                if(parentTopic.getListener() != null) {
                    parentTopic.getListener().onSubtopicOpened(aTopic);
                }
            }
        }
    }
}
