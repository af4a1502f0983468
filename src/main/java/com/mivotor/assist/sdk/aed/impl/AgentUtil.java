/*
 * Static helpers that classify a participant as an agent by the "role" entry of its metadata,
 * check whether any participant of a topic is one, and turn a public Agent back into AgentImpl,
 * rejecting any other implementation with a RuntimeException.
 */
package com.mivotor.assist.sdk.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.AgentImpl;

import java.util.Collection;

public final class AgentUtil {

    /**
     * Private constructor stops instantiation, since every member is static.
     */
    private AgentUtil() { }

    public static boolean isParticipantAnAgent(AEDParticipant participant) {
        // Putting the constant first makes a missing "role" entry give false rather than throw.
        return "agent".equals(participant.getMetadata().get("role"));
    }

    public static AgentImpl getAgentImpl(Agent agent) {
        if (!(agent instanceof AgentImpl)) {
            throw new RuntimeException("Agent object is invalid - " +
                    "Only use Agent objects passed back by the SDK");
        }
        return (AgentImpl) agent;
    }

    public static boolean isAnyAgentInTopic(AEDTopic topic) {
        Collection<AEDParticipant> participants = topic.getParticipants();
        for (AEDParticipant participant : participants) {
            // Returns at the first agent found, and an empty participant collection gives false.
            if (isParticipantAnAgent(participant)) {
                return true;
            }
        }
        return false;
    }
}
