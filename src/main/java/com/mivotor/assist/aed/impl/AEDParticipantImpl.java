/*
 * Immutable participant identity with metadata, compared by numeric id only, and able to tell
 * whether it is the local participant by checking the root topic's current participant id.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;

import org.json.simple.JSONObject;

public class AEDParticipantImpl implements AEDParticipant {
    
    private int id;
    private JSONObject metadata;
    private final AEDRootTopic rootTopic;
    
    public AEDParticipantImpl(int id, JSONObject metadata, AEDRootTopic rootTopic) {
        this.id = id;
        this.metadata = metadata;
        this.rootTopic = rootTopic;
    }
    
    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public JSONObject getMetadata() {
        return metadata;
    }
    
    /**
     * The root topic's participant id is read on each call, so the result follows any later
     * setParticipantId. Before an id is assigned it is -1 and matches no normal participant.
     */
    @Override
    public boolean isMe() {
        return rootTopic.getParticipantId() == id;
    }
    
    /**
     * Two instances are equal exactly when both are AEDParticipantImpl with the same id. Metadata
     * and root topic are ignored, which is consistent with hashCode depending only on id.
     */
    @Override
    public boolean equals(Object other) {
        boolean equal = true;
        if (this != other) {
            if (!(other instanceof AEDParticipantImpl)) {
                equal = false;
            } else {
                AEDParticipantImpl that = (AEDParticipantImpl)other;
                if (this.getId() != that.getId()) {
                    equal = false;
                }
            }
        }
    
        return equal;
    }
    
    @Override
    public int hashCode() {
        return (id + 17) * 31;
    }
}
