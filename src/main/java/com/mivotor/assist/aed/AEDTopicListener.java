package com.mivotor.assist.aed;

/**
 * Callbacks for a topic's state. Every callback passes the topic it concerns, so one listener
 * instance can serve several topics. onPrivateSubtopicOpened takes a plain AEDTopic, so a cast to
 * AEDPrivateTopic is needed to reach the permission methods.
 */
public interface AEDTopicListener {

    /**
     * @param topic       An AEDTopic instance representing the topic in which
     *                    the message was sent.
     * @param participant An AEDParticipant instance representing the participant
     *                    who generated the message.
     * @param message     The message that was sent
     */
    void onMessageReceived(byte[] message, AEDParticipant participant,
                           AEDTopic topic);

    /**
     * @param topic       An AEDTopic instance representing the topic that the
     *                    participant joined.
     * @param participant The participant who joined this topic
     */
    void onParticipantJoined(AEDParticipant participant, AEDTopic topic);

    /**
     * @param topic       An AEDTopic instance representing the topic that the
     *                    participant left.
     * @param participant The participant who left this topic
     */
    void onParticipantLeft(AEDParticipant participant, AEDTopic topic);

    /**
     * @param topic An AEDTopic instance representing the new subtopic
     */
    void onSubtopicOpened(AEDTopic topic);

    /**
     * @param topic An AEDTopic instance representing the new private subtopic
     */
    void onPrivateSubtopicOpened(AEDTopic topic);

    /**
     * @param topic An AEDTopic instance representing the closed subtopic
     */
    void onSubtopicClosed(AEDTopic topic);

    /**
     * Topic reconnected after network interruption
     * @param topic An AEDTopic instance representing the subtopic that has reconnected
     */
    void onTopicReconnected(AEDTopic topic);

}
