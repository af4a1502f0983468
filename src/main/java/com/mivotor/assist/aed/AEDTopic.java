package com.mivotor.assist.aed;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * ListenerType fixes what setListener accepts; private topics narrow it to
 * AEDPrivateTopicListener. getParent returns null only for a root topic, and getSubTopics lists
 * direct children only. The openSubtopic and openPrivateSubtopic methods return nothing; the new
 * topic, or null on failure, arrives through the given listener. Keys of the permissions map are
 * Integer, matching the int participant IDs from AEDParticipant.getId(). Metadata maps are raw,
 * and messages are opaque byte arrays.
 */
public interface AEDTopic<ListenerType extends AEDTopicListener> {

    /**
     * @return The unique ID associated with this topic
     */
    int getId();

    /**
     * @return The parent of this topic, or null if this is a root topic.
     */
    AEDTopic getParent();

    /**
     * @return The metadata associated with this topic
     */
    Map getMetadata();

    /**
     * @return A list of participants currently joined to this topic
     */
    Collection<AEDParticipant> getParticipants();

    /**
     * @return A list of topics directly connected to the topic (i.e. subtopics)
     */
    List<AEDTopic> getSubTopics();

    /**
     * @param metadata Map containing metadata associated with the local
     *                 application instance
     */
    void join(Map metadata);

    /**
     * @param metadata (Optional) Additional metadata associated with
     *                 the local application instance in this topic that departs
     *                 with the local application instance
     */
    void leave(Map metadata);

    /**
     * @return A boolean which is true if and only if the local application
     * instance is joined to this topic
     */
    boolean isJoined();

    /**
     * @param message The message to send to other participants in this topic
     */
    void sendMessage(byte[] message);

    /**
     * Open a topic connected to the current topic
     *
     * @param metadata (Optional) A map to be used as the metadata associated
     *                 with the new topic
     * @param listener An OnAEDTopicOpenedListener used for reporting the
     *                 result of this operation (failure or success)
     */
    void openSubtopic(Map metadata, OnAEDTopicOpenedListener<AEDTopic> listener);

    /**
     * Open a topic connected to the current topic, the permissions of which
     * can be customized.
     *
     * @param metadata    (Optional) A map to be used as the metadata associated
     *                    with the new topic
     * @param listener    An OnAEDTopicOpenedListener used for reporting the
     *                    result of this operation (failure or success)
     * @param permissions A Map of participants and their corresponding
     *                    permissions on the new private topic
     */
    void openPrivateSubtopic(Map metadata,
                             OnAEDTopicOpenedListener<AEDPrivateTopic> listener,
                             Map<Integer, AEDTopicPermission> permissions);

    /**
     * Set a listener to listen for updates to the state of this topic and its
     * participants.
     *
     * @param listener The topic listener instance
     */
    void setListener(ListenerType listener);

}
