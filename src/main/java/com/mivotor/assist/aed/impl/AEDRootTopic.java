/*
 * Owns the connection for a root topic and the registries of all open topics and known
 * participants, keyed by id. connect replaces any existing transport, installs a listener and
 * opens the URL. Incoming bytes go to the message interpreter, which works against this object's
 * maps and factory methods. On the first open, topic 0 is created and handed to the caller. On
 * reconnect, the same transport is reopened and every topic gets a fresh AEDOperations carrying
 * the current participant id. A transport close walks the topic tree and runs the close handler
 * for each topic.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.handler.impl.CloseTopicMessageHandler;
import com.mivotor.assist.aed.message.impl.AEDMessageInterpreter;
import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportFactory;
import com.mivotor.assist.aed.transport.AEDTransportListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;

public class AEDRootTopic {
    private AEDTopicImpl rootTopic;
    private volatile AEDTransport topicTransport;
    /**
     * -1 until the server assigns an id through setParticipantId. The previous value is kept in
     * oldParticipantId.
     */
    private int participantId = -1;
    private int oldParticipantId = -1;
    /**
     * Shared with the interpreter and handlers through the add, remove and get methods. Topic 0 is
     * always the root topic once the first open succeeds.
     */
    private Map<Integer, AbstractAEDTopic> topics = new ConcurrentHashMap<Integer, AbstractAEDTopic>();
    private Map<Integer, AEDParticipant> participants = new ConcurrentHashMap<Integer, AEDParticipant>();
    private AEDMessageInterpreter messageInterpreter = new AEDMessageInterpreter(this);
    private AEDTransportFactory transportFactory;

    public AEDRootTopic(AEDTransportFactory transportFactory) {
        this.transportFactory = transportFactory;
    }
    
    public int getParticipantId() {
        return participantId;
    }
    
    public int getOldParticipantId() {
        return oldParticipantId;
    }
    
    public void setParticipantId(int id) {
        oldParticipantId = participantId;
        participantId = id;
    }

    public void connect(final boolean secure, final String host, final int port,
            final String topicId, final OnAEDTopicOpenedListener listener, String sessionToken, double timeout) {
        // The old transport is terminated and detached first, so it cannot deliver callbacks into
        // the new listener setup or the shared maps.
        if (topicTransport != null) {
            topicTransport.terminate(null);
            topicTransport.setListener(null);
        }
        
        // The listener must be installed before open, or an early onOpen or onMessage from the new
        // transport would be lost.
        topicTransport = transportFactory.createTransport();
        setupRootTopicListener(secure, host, port, topicId, listener, sessionToken, false);
        topicTransport.open(constructAEDUrl(secure, host, port, topicId, sessionToken), timeout);
    }
    
    /**
     * Reuses the existing transport object instead of creating one. The listener is replaced with
     * reconnecting set to true, so the root topic is kept and not recreated.
     */
    private void reconnectTransport(final boolean secure, final String host, final int port,
            final String topicId, final OnAEDTopicOpenedListener listener, String sessionToken,
            double timeout) {
        setupRootTopicListener(secure, host, port, topicId, listener, sessionToken, true);
        topicTransport.open(constructAEDUrl(secure, host, port, topicId, sessionToken), timeout);
    }

    private void setupRootTopicListener(final boolean secure, final String host, final int port,
            final String topicId, final OnAEDTopicOpenedListener listener, final String sessionToken,
            final boolean reconnecting) {
        topicTransport.setListener(new AEDTransportListener() {
            @Override
            public void onOpen() {
                if (!reconnecting) {
                    JSONObject metadata = new JSONObject();
                    metadata.put("type", "root");
    
                    // The root topic is created with id 0, no owner and no parent. Its
                    // AEDOperations captures the participant id current at this moment.
                    rootTopic = createTopic(0, null, null, metadata);
                    topics.put(0, rootTopic);
                    listener.onTopicOpened(rootTopic);
                } else {
                    // Each topic's AEDOperations is rebuilt, because an AEDOperations fixes its
                    // participant id at construction and it may have changed since the topic was
                    // created.
                    for (AEDTopic topic : topics.values()) {
                        ((AbstractAEDTopic)topic).setAEDOperations(new AEDOperations(
                                AEDRootTopic.this.topicTransport,
                                AEDRootTopic.this.participantId));
                    }
                    
                    // This assumes the first open created rootTopic and the caller set a listener
                    // on it; otherwise this call cannot proceed.
                    AEDTopicListener topicListener = rootTopic.getListener();
                    topicListener.onTopicReconnected(rootTopic);
                }
            }

            @Override
            public void onMessage(byte[] message) {

                messageInterpreter.interpretMessage(message);
            }

            @Override
            public void onClose() {
                AEDTopic rootTopic = topics.get(0);
                closeTopic(rootTopic);
            }
            
            @Override
            public void onTerminate() {
            }
            
            @Override
            public void reconnect(double timeout) {
                AEDRootTopic.this.reconnectTransport(secure, host, port, topicId, listener, sessionToken, timeout);
            }
        });
    }
    
    /**
     * Depth-first: the subtopics are closed before their parent, so the close handler sees
     * children go away first. The close is attributed to the local participant id.
     */
    private void closeTopic(AEDTopic topic) {
        List<AEDTopic> subtopics = topic.getSubTopics();

        for (AEDTopic subtopic : subtopics) {
            closeTopic(subtopic);
        }
        
        CloseTopicMessageHandler closeHandler = new CloseTopicMessageHandler(this);
        closeHandler.onMessageReceived(topic.getId(), getParticipantId(), null);
    }

    private String constructAEDUrl(boolean secure, final String host, final int port, final String topicId,
            String sessionToken) {
        return String.format("%s://%s:%d/assistserver/topic?appkey=%s&topic=%s&sessionId=%s",
                secure ? "wss" : "ws", host, port, topicId, topicId, sessionToken);
    }

    /**
     * The listener is cleared before close, so onClose here does not run closeTopic for a close
     * requested by the local side.
     */
    public void disconnect() {
        topicTransport.setListener(null);
        topicTransport.close();
    }
    
    /**
     * The new topic's AEDOperations is bound to the transport and participant id current at
     * creation time. Reconnect replaces it for topics already in the map.
     */
    public AEDTopicImpl createTopic(int id, AEDParticipant owner, AEDTopic parent, JSONObject metadata) {
        return new AEDTopicImpl(id, owner, parent, metadata, new AEDOperations(topicTransport, participantId));
    }

    public AEDPrivateTopicImpl createPrivateTopic(int id, AEDParticipant owner, AEDTopic parent, JSONObject metadata) {
        return new AEDPrivateTopicImpl(id, owner, parent, metadata, new AEDOperations(topicTransport, participantId));
    }
    
    public void addTopic(AbstractAEDTopic topic) {
        topics.put(topic.getId(), topic);
    }

    public void removeTopic(Integer topicId) {
        topics.remove(topicId);
    }

    public void addParticipant(AEDParticipant participant) {
        participants.put(participant.getId(), participant);
    }

    public void removeParticipant(Integer participantId) {
        participants.remove(participantId);
    }

    public AbstractAEDTopic getTopic(Integer topicId) {
        return topics.get(topicId);
    }

    public AEDParticipant getParticipant(Integer participantId) {
        return participants.get(participantId);
    }
}
