package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDParticipantImpl;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The participant list message handler is used to maintain the list of participants
 * associated with a topic.
 * 
 * This handler essentially compares the old participant list associated with a topic
 * with the one received in this message. For any participants that are in the old list
 * but not in this new one, they are removed. If there are any new participants they
 * are added.
 *
 */
public class ParticipantListMessageHandler extends AEDMessageHandler {

    public ParticipantListMessageHandler(final AEDRootTopic aed) {
        super(aed);
    }

    @SuppressWarnings("unchecked")
    public void onMessageReceived(final int topicId, final int sourceId, final byte[] payload) {

        AEDRootTopic rootTopic = getRootTopic();
        // -1 means our own participant id is not known yet
        if (rootTopic.getParticipantId() == -1) {
            // The source of the first participant list is taken as our own id until something sets
            // it explicitly.
            rootTopic.setParticipantId(sourceId);
        }

        AbstractAEDTopic topic = rootTopic.getTopic(topicId);
        if (topic == null) {
            return;
        }

        // Sort out topic participants first...
        JSONArray participantList = parseAsJsonArray(payload);

        // Go through the topic and remove and participants that are not in the new participant list
        for (AEDParticipant participant : new ArrayList<AEDParticipant>(topic.getParticipants())) {
            boolean found = false;
            for (Object anEntry : participantList) {
                JSONObject newParticipant = (JSONObject) anEntry;
                // JSON numbers arrive as Long and are compared with the int id after widening.
                long participantId = (Long) newParticipant.get("id");
                if (participantId == participant.getId()) {
                	found = true;
                	break;
                }
            }
            if (!found) {
                topic.removeParticipant(participant);
                // A participant matching the root's old participant id is removed silently while
                // the topic is joined. Every other missing participant fires onParticipantLeft.
                if (participant.getId() == rootTopic.getOldParticipantId() && topic.isJoined()) {
                	continue;
                }
                else if (topic.getListener() != null) {
                	topic.getListener().onParticipantLeft(participant, topic);
                }
            }
        }
        // Go through the received participant list and add all the participants that we don't already have
        Set<AEDParticipant> joinedParticipants = new HashSet<AEDParticipant>();
        for (Object anEntry : participantList) {
            JSONObject newParticipant = (JSONObject) anEntry;

            JSONObject metaData = parseAsJson(((String) newParticipant.get("metadata")).getBytes());
            long id = (Long) newParticipant.get("id");

            // A new object is built for every entry, and the root keeps any existing participant
            // with that id.
            AEDParticipant aParticipant = new AEDParticipantImpl((int) id, metaData, rootTopic);
            rootTopic.addParticipant(aParticipant); // this will not override already existing participants

            // don't add joined event for ourselves
            if (aParticipant.getId() == rootTopic.getParticipantId()) {
                topic.addParticipant(aParticipant);
            }
            // create an onParticipantJoin message if a new user has joined the AED
            else if (id != sourceId ) {
            	// Only participants not yet in the topic are added and reported, so a repeated
            	// list raises no duplicate join events.
            	if(topic.getParticipant((int) id) == null){
            		topic.addParticipant(aParticipant);
            		if (topic.getListener() != null) {
            			joinedParticipants.add(aParticipant);
            		}
            	}
            	
            }
        }
        // The set is filled only after the listener check passed. Events fire after the loop, so
        // listeners see every new participant already added.
        for(AEDParticipant newParticipant : joinedParticipants){
        	topic.getListener().onParticipantJoined(newParticipant, topic);
        }
    }
}
