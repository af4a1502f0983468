/*
 * Client handle for one topic. It holds the topic's name and connected flag and turns the Topic
 * operations into requests built by AEDServerMessageBuilder and sent through the inherited
 * sendServerMessage. The superclass keeps the listeners. AEDManager iterates them and sets the
 * connected flag as server replies arrive. None of the request methods read or change the flag.
 */
package com.mivotor.fcsdk.android.aed.impl;

import com.mivotor.fcsdk.android.aed.Topic;
import com.mivotor.fcsdk.android.aed.TopicListener;
import com.mivotor.fcsdk.android.impl.ServerMessageListenerTargetImpl;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;

import org.json.JSONObject;

public class TopicImpl extends ServerMessageListenerTargetImpl<TopicListener> implements Topic {

    private final String name;
    /**
     * Starts false, and only setConnected changes it.
     */
    private boolean connected;

    public TopicImpl(ServerMessageManager serverMessageManager, TopicListener listener,
        String name) {
        super(serverMessageManager);
        addListener(listener);
        this.name = name;
        this.connected = false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * AEDManager calls this as subscribe, unsubscribe, expiry and error replies are handled.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * The flag stays as it is until AEDManager handles the reply.
     */
    @Override
    public void disconnect() {
        JSONObject unsubscribeMessage = AEDServerMessageBuilder.createUnsubscribeMessage(name);
        sendServerMessage(unsubscribeMessage);
    }

    @Override
    public void disconnect(boolean deleteTopicFlag) {
        // When the flag is true, DELETE_TOPIC is sent instead of UNSUBSCRIBE.
        if (deleteTopicFlag) {
            JSONObject deleteTopicMessage = AEDServerMessageBuilder.createDeleteTopicMessage(name);
            sendServerMessage(deleteTopicMessage);
        } else {
            disconnect();
        }
    }

    @Override
    public void submitData(String key, String value) {
        JSONObject publishDataMessage = AEDServerMessageBuilder.createPublishDataMessage(name, key, value);
        sendServerMessage(publishDataMessage);
    }

    @Override
    public void deleteData(String key) {
        JSONObject deleteDataMessage = AEDServerMessageBuilder.createDeleteDataMessage(name, key);
        sendServerMessage(deleteDataMessage);
    }

    @Override
    public void sendAedMessage(String message) {
        JSONObject sendMessageMessage =
            AEDServerMessageBuilder.createAedMessage(name, message);
        sendServerMessage(sendMessageMessage);
    }
}
