package com.mivotor.assist.aed;

import java.util.Map;

/**
 * A member of a topic; isMe separates the local application instance from remote participants.
 */
public interface AEDParticipant {

    /**
     * @return The unique ID of this participant
     */
    int getId();

    /**
     * @return The metadata associated with this participant
     */
    Map getMetadata();

    /**
     * @return A boolean representing whether this participant represents the
     * local application instance
     */
    boolean isMe();

}
