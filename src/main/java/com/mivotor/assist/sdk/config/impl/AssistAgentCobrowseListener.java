package com.mivotor.assist.sdk.config.impl;

import com.mivotor.assist.sdk.permissions.Agent;

/**
 * Listener for Agent events which affect the cobrowse. Implement this interface to get notified
 * of these events.
 */
public interface AssistAgentCobrowseListener {
    /**
     * Called when an Agent joins a cobrowse session
     * @param agent - The agent who joined
     */
    void agentJoinedCobrowse(Agent agent);

    /**
     * Called when an Agent leaves a cobrowse session
     * @param agent - The agent who left
     */
    void agentLeftCobrowse(Agent agent);

    /**
     * Called when cobrowse is started by an Agent
     * @param agent - The agent who attempted to start cobrowse
     */
    void agentRequestedCobrowse(Agent agent);

    /**
     * Called when the Agent joins the session
     * @param agent the agent who joined
     */
    void agentJoinedSession(Agent agent);

    /**
     * Called when the Agent leaves the session
     * @param agent the agent who left
     */
    void agentLeftSession(Agent agent);
}
