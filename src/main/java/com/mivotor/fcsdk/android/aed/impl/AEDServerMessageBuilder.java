/*
 * Builds the JSON requests sent for topic operations and names the message types and fields the
 * topic code uses. Each factory passes a request type, followed by alternating field names and
 * values, to the inherited createMessageWithType. AEDManager and TopicImpl call these factories
 * and send the result through ServerMessageManager. The reply and notification type constants are
 * the keys AEDManager registers its handlers under. All members are static, and the class is
 * abstract, so it cannot be instantiated itself.
 */
package com.mivotor.fcsdk.android.aed.impl;

import com.mivotor.fcsdk.android.impl.ServerMessageBuilder;

import org.json.JSONObject;

public abstract class AEDServerMessageBuilder extends ServerMessageBuilder {

    /**
     * Request types, placed on outgoing messages by the factories below.
     */
    public static final String MESSAGE_TYPE_CREATE_TOPIC = "CREATE_TOPIC";
    public static final String MESSAGE_TYPE_DELETE_TOPIC = "DELETE_TOPIC";
    public static final String MESSAGE_TYPE_GET_ALL_TOPIC_DATA = "GET_ALL_TOPIC_DATA";
    public static final String MESSAGE_TYPE_GET_TOPIC_DATA = "GET_TOPIC_DATA";
    public static final String MESSAGE_TYPE_PUBLISH = "PUBLISH";
    public static final String MESSAGE_TYPE_UNPUBLISH = "UNPUBLISH";
    public static final String MESSAGE_TYPE_SUBSCRIBE = "SUBSCRIBE";
    public static final String MESSAGE_TYPE_UNSUBSCRIBE = "UNSUBSCRIBE";
    public static final String MESSAGE_TYPE_SEND_MESSAGE = "SEND_MESSAGE";

    /**
     * Success replies; AEDManager registers each one to its own handler.
     */
    public static final String MESSAGE_TYPE_TOPIC_CREATED = "TOPIC_CREATED";
    public static final String MESSAGE_TYPE_TOPIC_DELETED = "TOPIC_DELETED";
    public static final String MESSAGE_TYPE_TOPIC_DATA = "TOPIC_DATA";
    public static final String MESSAGE_TYPE_PUBLISHED = "PUBLISHED";
    public static final String MESSAGE_TYPE_UNPUBLISHED = "UNPUBLISHED";
    public static final String MESSAGE_TYPE_SUBSCRIBED = "SUBSCRIBED";
    public static final String MESSAGE_TYPE_UNSUBSCRIBED = "UNSUBSCRIBED";
    public static final String MESSAGE_TYPE_MESSAGE_SENT = "MESSAGE_SENT";

    /**
     * Error and conflict replies. AEDManager registers TOPIC_CONFLICT and SUBSCRIBE_CONFLICT to
     * the same handlers as TOPIC_CREATED and SUBSCRIBED.
     */
    public static final String MESSAGE_TYPE_TOPIC_CONFLICT = "TOPIC_CONFLICT";
    public static final String MESSAGE_TYPE_TOPIC_CREATE_ERROR = "TOPIC_CREATE_ERROR";
    public static final String MESSAGE_TYPE_TOPIC_DELETE_ERROR = "TOPIC_DELETE_ERROR";
    public static final String MESSAGE_TYPE_TOPIC_DATA_ERROR = "TOPIC_DATA_ERROR";
    public static final String MESSAGE_TYPE_PUBLISH_ERROR = "PUBLISH_ERROR";
    public static final String MESSAGE_TYPE_UNPUBLISH_ERROR = "UNPUBLISH_ERROR";
    public static final String MESSAGE_TYPE_SUBSCRIBE_ERROR = "SUBSCRIBE_ERROR";
    public static final String MESSAGE_TYPE_SUBSCRIBE_CONFLICT = "SUBSCRIBE_CONFLICT";
    public static final String MESSAGE_TYPE_UNSUBSCRIBE_ERROR = "UNSUBSCRIBE_ERROR";
    public static final String MESSAGE_TYPE_SEND_MESSAGE_ERROR = "SEND_MESSAGE_ERROR";

    /**
     * AEDManager registers these to its expired, updated and message handlers. No factory here
     * builds a request of these types.
     */
    public static final String MESSAGE_TYPE_TOPIC_EXPIRED = "TOPIC_EXPIRED";
    public static final String MESSAGE_TYPE_TOPIC_UPDATE = "TOPIC_UPDATE";
    public static final String MESSAGE_TYPE_TOPIC_MESSAGE = "TOPIC_MESSAGE";


    /**
     * JSON keys within a message; the factories here write topic, key, value, timeout and message.
     */
    public static final String MESSAGE_FIELD_TOPIC = "topic";
    public static final String MESSAGE_FIELD_DATA = "data";
    public static final String MESSAGE_FIELD_KEY = "key";
    public static final String MESSAGE_FIELD_VALUE = "value";
    public static final String MESSAGE_FIELD_VERSION = "version";
    public static final String MESSAGE_FIELD_DELETED = "deleted";
    public static final String MESSAGE_FIELD_TIMEOUT = "timeout";
    public static final String MESSAGE_FIELD_MESSAGE = "message";
    public static final String MESSAGE_FIELD_ORIGINAL_MESSAGE = "original_message";

    /**
     * The expiry goes under the timeout field. AEDManager passes null for an expiry of 0, which is
     * why the parameter is Integer rather than int.
     */
    public static JSONObject createCreateTopicMessage(String topicName, Integer expiry) {
        return createMessageWithType(
            MESSAGE_TYPE_CREATE_TOPIC,
            MESSAGE_FIELD_TOPIC, topicName,
            MESSAGE_FIELD_TIMEOUT, expiry
        );
    }

    /**
     * TopicImpl.disconnect(true) sends this in place of an unsubscribe.
     */
    public static JSONObject createDeleteTopicMessage(String topicName) {
        return createMessageWithType(
            MESSAGE_TYPE_DELETE_TOPIC,
            MESSAGE_FIELD_TOPIC, topicName
        );
    }

    /**
     * AEDManager.onTopicSubscribed sends this once it has marked the topic connected.
     */
    public static JSONObject createGetAllDataMessage(String topicName) {
        return createMessageWithType(
            MESSAGE_TYPE_GET_ALL_TOPIC_DATA,
            MESSAGE_FIELD_TOPIC, topicName
        );
    }

    /**
     * Built by TopicImpl.submitData; no version is sent with the key and value.
     */
    public static JSONObject createPublishDataMessage(String topicName, String key, String value) {
        return createMessageWithType(
            MESSAGE_TYPE_PUBLISH,
            MESSAGE_FIELD_TOPIC, topicName,
            MESSAGE_FIELD_KEY, key,
            MESSAGE_FIELD_VALUE, value
        );
    }

    /**
     * Deleting a key uses the UNPUBLISH type; TopicImpl.deleteData builds it.
     */
    public static JSONObject createDeleteDataMessage(String topicName, String key) {
        return createMessageWithType(
            MESSAGE_TYPE_UNPUBLISH,
            MESSAGE_FIELD_TOPIC, topicName,
            MESSAGE_FIELD_KEY, key
        );
    }

    /**
     * AEDManager.onTopicCreated sends this as the second step of joining a topic.
     */
    public static JSONObject createSubscribeMessage(String topicName) {
        return createMessageWithType(
                MESSAGE_TYPE_SUBSCRIBE,
                MESSAGE_FIELD_TOPIC, topicName
            );
    }

    /**
     * Built by TopicImpl.disconnect() and so also by disconnect(false).
     */
    public static JSONObject createUnsubscribeMessage(String topicName) {
        return createMessageWithType(
            MESSAGE_TYPE_UNSUBSCRIBE,
            MESSAGE_FIELD_TOPIC, topicName
        );
    }

    /**
     * The free-text message goes under the message field with type SEND_MESSAGE;
     * TopicImpl.sendAedMessage builds it.
     */
    public static JSONObject createAedMessage(String topicName, String message) {
        return createMessageWithType(
            MESSAGE_TYPE_SEND_MESSAGE,
            MESSAGE_FIELD_TOPIC, topicName,
            MESSAGE_FIELD_MESSAGE, message
        );
    }
}
