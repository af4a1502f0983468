/*
 * Keeps the client-side list of topics and turns server replies into listener callbacks. The
 * constructor registers a handler on the shared ServerMessageManager for each reply and
 * notification type the builder defines. createTopic adds a TopicImpl to the list and sends
 * CREATE_TOPIC. Joining then runs as a chain: onTopicCreated sends SUBSCRIBE, onTopicSubscribed
 * marks the topic connected and sends GET_ALL_TOPIC_DATA, and onTopicData hands the data to
 * listeners through onTopicConnected. The other on* methods look a topic up by name, adjust its
 * connected flag and notify its listeners, and on deletion, expiry or a failed create they drop it
 * from the list.
 */
package com.mivotor.fcsdk.android.aed.impl;

import android.util.Log;

import com.mivotor.fcsdk.android.aed.AED;
import com.mivotor.fcsdk.android.aed.Topic;
import com.mivotor.fcsdk.android.aed.TopicListener;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicCreatedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicDataHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicDeletedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicExpiredHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicMessageHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicMessageNotSentHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicMessageSentHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotCreatedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotDeletedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotPublishedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotSubscribedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotUnpublishedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotUnsubscribedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicPublishedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicSubscribedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicUnpublishedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicUnsubscribedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicUpdatedHandler;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AEDManager implements AED {

    private static final String TAG = AEDManager.class.getSimpleName();

    /**
     * Each TopicImpl made here gets this same ServerMessageManager, so requests from a topic and
     * requests from the manager go through one object.
     */
    private final ServerMessageManager serverMessageManager;
    /**
     * The list is searched by name, and createTopic adds a topic only when findTopic returns null,
     * so each name appears at most once. Entries leave only in onTopicDeleted, onTopicNotCreated
     * and onTopicExpired.
     */
    private final List<TopicImpl> topics = new ArrayList<>();

    /**
     * Handlers are registered here, so they are in place before createTopic can send any request.
     */
    public AEDManager(ServerMessageManager serverMessageManager) {
        this.serverMessageManager = serverMessageManager;

        setupHandlers();
    }

    /**
     * One handler object is built per handler class and passed this manager; some objects are
     * registered under more than one type, giving 21 registrations over 18 handlers.
     */
    private void setupHandlers() {
        TopicCreatedHandler topicCreatedHandler = new TopicCreatedHandler(this);
        TopicDeletedHandler topicDeletedHandler = new TopicDeletedHandler(this);
        TopicDataHandler topicDataHandler = new TopicDataHandler(this);
        TopicPublishedHandler topicPublishedHandler = new TopicPublishedHandler(this);
        TopicUnpublishedHandler topicUnpublishedHandler = new TopicUnpublishedHandler(this);
        TopicSubscribedHandler topicSubscribedHandler = new TopicSubscribedHandler(this);
        TopicUnsubscribedHandler topicUnsubscribedHandler = new TopicUnsubscribedHandler(this);
        TopicMessageSentHandler topicMessageSentHandler = new TopicMessageSentHandler(this);
        TopicNotCreatedHandler topicNotCreatedHandler = new TopicNotCreatedHandler(this);
        TopicNotDeletedHandler topicNotDeletedHandler = new TopicNotDeletedHandler(this);
        TopicNotPublishedHandler topicNotPublishedHandler = new TopicNotPublishedHandler(this);
        TopicNotUnpublishedHandler topicNotUnpublishedHandler = new TopicNotUnpublishedHandler(this);
        TopicNotSubscribedHandler topicNotSubscribedHandler = new TopicNotSubscribedHandler(this);
        TopicNotUnsubscribedHandler topicNotUnsubscribedHandler = new TopicNotUnsubscribedHandler(this);
        TopicMessageNotSentHandler topicMessageNotSentHandler = new TopicMessageNotSentHandler(this);
        TopicExpiredHandler topicExpiredHandler = new TopicExpiredHandler(this);
        TopicUpdatedHandler topicUpdatedHandler = new TopicUpdatedHandler(this);
        TopicMessageHandler topicMessageHandler = new TopicMessageHandler(this);

        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_CREATED, topicCreatedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_DELETED, topicDeletedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_DATA, topicDataHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_PUBLISHED, topicPublishedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_UNPUBLISHED, topicUnpublishedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_SUBSCRIBED, topicSubscribedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_UNSUBSCRIBED, topicUnsubscribedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_MESSAGE_SENT, topicMessageSentHandler);

        // Error and conflict replies. TOPIC_CONFLICT reuses the TOPIC_CREATED handler,
        // SUBSCRIBE_CONFLICT reuses the SUBSCRIBED handler, and TOPIC_DATA_ERROR gets the same
        // handler as a failed create.
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_CONFLICT, topicCreatedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_CREATE_ERROR, topicNotCreatedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_DELETE_ERROR, topicNotDeletedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_DATA_ERROR, topicNotCreatedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_PUBLISH_ERROR, topicNotPublishedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_UNPUBLISH_ERROR, topicNotUnpublishedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_SUBSCRIBE_ERROR, topicNotSubscribedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_SUBSCRIBE_CONFLICT, topicSubscribedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_UNSUBSCRIBE_ERROR, topicNotUnsubscribedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_SEND_MESSAGE_ERROR, topicMessageNotSentHandler);

        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_EXPIRED, topicExpiredHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_UPDATE, topicUpdatedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_MESSAGE, topicMessageHandler);
    }

    private void addHandler(String messageType, ServerMessageHandler handler) {
        serverMessageManager.addHandler(messageType, handler);
    }

    private void sendServerMessage(JSONObject message) {
        serverMessageManager.sendServerMessage(message);
    }

    /**
     * Does a linear scan and returns the first TopicImpl whose name equals topicName, or null when
     * none does. The on* methods that use it treat null as "ignore this event", which covers names
     * already removed.
     */
    private TopicImpl findTopic(String topicName) {
        TopicImpl foundTopic = null;

        for (TopicImpl t: topics) {
            if (t.getName().equals(topicName)) {
                foundTopic = t;
                break;
            }
        }

        return foundTopic;
    }

    /**
     * An expiry of 0 stands for no expiry; see connectToTopic.
     */
    @Override
    public Topic createTopic(String topicName, TopicListener listener) {
        return createTopic(topicName, 0, listener);
    }

    /**
     * A second call with a known name adds the listener to the existing TopicImpl instead of
     * making a new one. A create request goes out only while the topic is not connected. A call
     * for a connected topic therefore sends nothing, and the new listener hears only later events.
     * A call while a join is still pending sends CREATE_TOPIC again.
     */
    @Override
    public Topic createTopic(String topicName, int expiry, TopicListener listener) {
        TopicImpl topic = findTopic(topicName);

        if (topic == null) {
            topic = new TopicImpl(serverMessageManager, listener, topicName);
            topics.add(topic);
        } else {
            topic.addListener(listener);
        }

        if (!topic.isConnected()) {
            connectToTopic(topicName, expiry);
        }

        return topic;
    }

    /**
     * An expiry of 0 becomes null and other values are boxed: createTopic(name, listener) gives
     * createCreateTopicMessage(name, null), while an expiry of 30 gives Integer 30. The
     * conditional has type Integer, so the null is never unboxed.
     */
    private void connectToTopic(String topicName, int expiry) {
        JSONObject createTopicMessage =
            AEDServerMessageBuilder.createCreateTopicMessage(topicName,
                (expiry == 0) ? null : expiry);

        sendServerMessage(createTopicMessage);
    }


    /**
     * First step after creation is to ask to subscribe. No lookup is done, so this also runs for a
     * name that is not in the list.
     */
    public void onTopicCreated(String topicName) {
        JSONObject subscribeMessage = AEDServerMessageBuilder.createSubscribeMessage(topicName);
        sendServerMessage(subscribeMessage);
    }

    /**
     * Listeners are told only if the topic was connected. Each gets onTopicDeleted with the
     * reason, then onTopicDeletedRemotely. The flag is cleared first, so listeners already see
     * isConnected false. The entry is removed in either case.
     */
    public void onTopicDeleted(String topicName, String reason) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            if (topic.isConnected()) {
                topic.setConnected(false);
                for (TopicListener l : topic.listeners()) {
                    l.onTopicDeleted(topic, reason);
                    l.onTopicDeletedRemotely(topic);
                }
            }

            Log.d(TAG, "onTopicDeleted removing topic: " + topicName);
            // Once the entry is removed, findTopic returns null for this name, so a later
            // createTopic builds a fresh TopicImpl whose listener set starts over.
            topics.remove(topic);
        }
    }

    /**
     * Delivers the topic's data as onTopicConnected. Like the publish, unpublish, update and
     * message events, it is dropped when the topic is unknown or not connected.
     */
    public void onTopicData(String topicName, Map<String, Object> data) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null && topic.isConnected()) {
            for (TopicListener l : topic.listeners()) {
                l.onTopicConnected(topic, data);
            }
        }
    }

    /**
     * A successful publish reaches listeners as onTopicSubmitted, with the version passed in.
     */
    public void onTopicPublished(String topicName, String key, String value, int version) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null && topic.isConnected()) {
            for (TopicListener l : topic.listeners()) {
                l.onTopicSubmitted(topic, key, value, version);
            }
        }
    }

    /**
     * A successful unpublish of a key reaches listeners as onDataDeleted.
     */
    public void onTopicUnpublished(String topicName, String key, int version) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null && topic.isConnected()) {
            for (TopicListener l : topic.listeners()) {
                l.onDataDeleted(topic, key, version);
            }
        }
    }

    /**
     * Listeners are not called here. The flag is set before GET_ALL_TOPIC_DATA is sent so that
     * onTopicData, which requires a connected topic, passes its check. Listeners first hear of the
     * join through onTopicConnected.
     */
    public void onTopicSubscribed(String topicName) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            topic.setConnected(true);
            JSONObject getDataMessage = AEDServerMessageBuilder.createGetAllDataMessage(topicName);
            sendServerMessage(getDataMessage);
        }
    }

    /**
     * Only the flag is cleared and no listener is told. The topic stays in the list with its
     * listeners, so a later createTopic for this name sends CREATE_TOPIC again.
     */
    public void onTopicUnsubscribed(String topicName) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            topic.setConnected(false);
        }
    }

    /**
     * Unlike the data events, this is not gated on the connected flag, so a confirmation still
     * reaches listeners after the topic disconnects.
     */
    public void onTopicMessageSent(String topicName, String message) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            for (TopicListener l : topic.listeners()) {
                l.onTopicSent(topic, message);
            }
        }
    }

    /**
     * Listeners hear onTopicNotConnected with the reason, then the topic is dropped, so a retry
     * through createTopic starts from a new TopicImpl.
     */
    public void onTopicNotCreated(String topicName, String reason) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            for (TopicListener l : topic.listeners()) {
                l.onTopicNotConnected(topic, reason);
            }

            Log.d(TAG, "onTopicNotCreated removing topic: " + topicName);
            topics.remove(topic);
        }
    }

    /**
     * The topic keeps its entry and its flag; only the listeners are told.
     */
    public void onTopicNotDeleted(String topicName, String reason) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            for (TopicListener l : topic.listeners()) {
                l.onTopicNotDeleted(topic, reason);
            }
        }
    }

    /**
     * Hands the key and value of the rejected publish back to listeners through
     * onTopicNotSubmitted.
     */
    public void onTopicNotPublished(String topicName, String key, String value, String reason) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            for (TopicListener l : topic.listeners()) {
                l.onTopicNotSubmitted(topic, key, value, reason);
            }
        }
    }

    /**
     * A failed key deletion is reported as onDataNotDeleted and leaves the topic's state
     * untouched.
     */
    public void onTopicNotUnpublished(String topicName, String key, String reason) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            for (TopicListener l : topic.listeners()) {
                l.onDataNotDeleted(topic, key, reason);
            }
        }
    }

    /**
     * Unlike a failed create, the topic stays listed but is marked disconnected. Listeners get
     * onTopicNotConnected, and a later createTopic for this name sends CREATE_TOPIC again.
     */
    public void onTopicNotSubscribed(String topicName, String reason) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            topic.setConnected(false);
            for (TopicListener l : topic.listeners()) {
                l.onTopicNotConnected(topic, reason);
            }
        }
    }

    /**
     * A failed unsubscribe clears the flag just as a successful one does, and tells no listener.
     */
    public void onTopicNotUnsubscribed(String topicName) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            topic.setConnected(false);
        }
    }

    /**
     * The parameters arrive as reason then message, but onTopicNotSent takes message then reason.
     */
    public void onTopicMessageNotSent(String topicName, String reason, String message) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            // A failed send leaves the subscription as it was.
            for (TopicListener l : topic.listeners()) {
                l.onTopicNotSent(topic, message, reason);
            }
        }
    }

    /**
     * Differs from onTopicDeleted in two ways: listeners get only onTopicDeletedRemotely, with no
     * reason, and they are notified even when the topic was not connected. The topic is then
     * removed.
     */
    public void onTopicExpired(String topicName) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null) {
            topic.setConnected(false);
            for (TopicListener l : topic.listeners()) {
                l.onTopicDeletedRemotely(topic);
            }

            Log.d(TAG, "onTopicExpired removing topic: " + topicName);
            topics.remove(topic);
        }
    }

    /**
     * The deleted flag is passed through, so one callback covers both changed and removed keys.
     */
    public void onTopicUpdated(String topicName, String key, String value, int version, boolean deleted) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null && topic.isConnected()) {
            for (TopicListener l : topic.listeners()) {
                l.onTopicUpdated(topic, key, value, version, deleted);
            }
        }
    }

    /**
     * Messages for a topic that is not connected are dropped.
     */
    public void onTopicMessage(String topicName, String message) {
        TopicImpl topic = findTopic(topicName);
        if (topic != null && topic.isConnected()) {
            for (TopicListener l : topic.listeners()) {
                l.onMessageReceived(topic, message);
            }
        }
    }
}
