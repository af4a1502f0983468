/*
 * Concrete topic with no behavior beyond AbstractAEDTopic, used for the root and ordinary
 * subtopics with a plain topic listener.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;

import org.json.simple.JSONObject;

public class AEDTopicImpl extends AbstractAEDTopic<AEDTopicListener> {
    public AEDTopicImpl(int id, AEDParticipant owner, AEDTopic parent, JSONObject metadata,
            AEDOperations operations) {
        super(id, owner, parent, metadata, operations);
    }
}
