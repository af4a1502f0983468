/*
 * Shared topic state and client-side topic actions. Actions such as opening subtopics, joining,
 * leaving and sending delegate to the current AEDOperations, which can be swapped on reconnect
 * under the object's lock. Opening a subtopic queues its callback under the requested metadata.
 * When the server later reports the subtopic, callbackForSubtopic or callbackForPrivateSubtopic
 * pops the oldest callback whose metadata is equal. Participants and subtopics are tracked locally
 * through add and remove methods called from outside this class.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;

public abstract class AbstractAEDTopic<ListenerType extends AEDTopicListener>
        implements AEDTopic<ListenerType> {

    private boolean isJoined;
    private AEDTopicListener listener;
    private Map<Integer, AEDParticipant> participants = new ConcurrentHashMap<Integer, AEDParticipant>();
    private List<AEDTopic> subtopics = new ArrayList<AEDTopic>();
    /**
     * Keyed by JSONObject, which is a HashMap, so equal content maps to the same queue. Opening
     * {"type":"chat"} twice queues two callbacks, which are served oldest first.
     */
    private Map<JSONObject, List<OnAEDTopicOpenedListener>> subtopicCallbacks =
            new HashMap<JSONObject, List<OnAEDTopicOpenedListener>>();
    private Map<JSONObject, List<OnAEDTopicOpenedListener>> privateSubtopicCallbacks =
            new HashMap<JSONObject, List<OnAEDTopicOpenedListener>>();
    private int id;
    private AEDParticipant owner;
    private AEDTopic parent;
    private JSONObject metadata;
    private AEDOperations operations;
    

    public AbstractAEDTopic(int id, AEDParticipant owner, AEDTopic parent, JSONObject metadata,
        AEDOperations operations) {
        this.id = id;
        this.owner = owner;
        this.parent = parent;
        this.metadata = metadata;
        this.operations = operations;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public AEDTopic getParent() {
        return parent;
    }

    @Override
    public JSONObject getMetadata() {
        return metadata;
    }
    
    @Override
    public boolean isJoined() {
        return isJoined;
    }

    public void setJoined(boolean joinedState) {
        isJoined = joinedState;
    }

    /**
     * The callback is queued before the request is sent, so a server reply arriving immediately
     * still finds it.
     */
    @Override
    public void openSubtopic(Map metadataMap, OnAEDTopicOpenedListener<AEDTopic> callback) {
        JSONObject metadata = mapAsJSONObject(metadataMap);

        List<OnAEDTopicOpenedListener> callbacksForSubtopic = subtopicCallbacks.get(metadata);
        if (callbacksForSubtopic == null) {
            callbacksForSubtopic = new ArrayList<OnAEDTopicOpenedListener>();
            subtopicCallbacks.put(metadata, callbacksForSubtopic);
        }
        callbacksForSubtopic.add(callback);
        getAEDOperations().openSubtopic(id, metadata);
    }

    /**
     * A null map becomes an empty JSONObject, so callers always get non-null metadata. A
     * JSONObject is used as is, without copying. Any other map is copied into a new JSONObject.
     */
    private JSONObject mapAsJSONObject(Map metadataMap) {
        JSONObject metadata;
        if (metadataMap == null) {
            metadata = new JSONObject();
        }
        else if (JSONObject.class.isAssignableFrom(metadataMap.getClass())) {
            metadata = (JSONObject)metadataMap;
        }
        else {
            metadata = new JSONObject();
            metadata.putAll(metadataMap);
        }
        return metadata;
    }
    
    @Override
    public void openPrivateSubtopic(Map metadataMap, OnAEDTopicOpenedListener<AEDPrivateTopic> callback,
            Map<Integer, AEDTopicPermission> initialPermissions) {
        JSONObject metadata = mapAsJSONObject(metadataMap);;
        
        List<OnAEDTopicOpenedListener> callbacksForSubtopic = privateSubtopicCallbacks.get(
                metadata);
        if (callbacksForSubtopic == null) {
            callbacksForSubtopic = new ArrayList<OnAEDTopicOpenedListener>();
            privateSubtopicCallbacks.put(metadata, callbacksForSubtopic);
        }
        callbacksForSubtopic.add(callback);
        getAEDOperations().openPrivateSubtopic(id, metadata, initialPermissions);
    }
    
    @Override
    public void join(Map metadataMap) {
        JSONObject metadata = mapAsJSONObject(metadataMap);
        setJoined(true);
        getAEDOperations().joinTopic(id, metadata);
    }

    @Override
    public void leave(Map metadataMap) {
        JSONObject metadata = mapAsJSONObject(metadataMap);
        
        setJoined(false);
        getAEDOperations().leaveTopic(id, metadata);
    }

    @Override
    public void sendMessage(byte[] payload) {
        getAEDOperations().sendMessage(id, payload);
    }

    @Override
    public Collection<AEDParticipant> getParticipants() {
        return participants.values();
    }

    @Override
    public List<AEDTopic> getSubTopics() {
        return subtopics;
    }

    public synchronized AEDTopicListener getListener() {
        return listener;
    }

    @Override
    public synchronized void setListener(ListenerType listener) {
        this.listener = listener;
    }

    /**
     * Looks up the queue by the subtopic's metadata and runs only its oldest callback, removing it
     * first. If no open with equal metadata is pending, nothing happens.
     */
    public void callbackForSubtopic(AEDTopic subtopic) {
        List<OnAEDTopicOpenedListener> callbacks = subtopicCallbacks.get(subtopic.getMetadata());
        if (callbacks != null && !callbacks.isEmpty()) {
            OnAEDTopicOpenedListener callback = callbacks.get(0);
            callbacks.remove(0);
            callback.onTopicOpened(subtopic);
        }
    }

    public void callbackForPrivateSubtopic(AEDTopic subtopic) {
        List<OnAEDTopicOpenedListener> callbacks = privateSubtopicCallbacks.get(subtopic.getMetadata());
        if (callbacks != null && !callbacks.isEmpty()) {
            OnAEDTopicOpenedListener callback = callbacks.get(0);
            callbacks.remove(0);
            callback.onTopicOpened(subtopic);
        }
    }

    public void addParticipant(AEDParticipant participant) {
        participants.put(participant.getId(), participant);
    }

    public AEDParticipant getParticipant(int id) {
        return participants.get(id);
    }

    public void removeParticipant(AEDParticipant participant) {
        participants.remove(participant.getId());
    }

    public void addSubtopic(AEDTopic subtopic) {
        subtopics.add(subtopic);
    }

    public void removeSubtopic(AEDTopic subtopic) {
        subtopics.remove(subtopic);
    }
    
    /**
     * Synchronized together with getAEDOperations, so a replacement made during reconnect is seen
     * by the next action on any thread.
     */
    public synchronized void setAEDOperations(AEDOperations operations) {
        this.operations = operations;
    }

    protected synchronized AEDOperations getAEDOperations() {
        return operations;
    }
    
    protected AEDParticipant getOwner() {
        return owner;
    }
}
