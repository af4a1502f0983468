package com.mivotor.assist.sdk.window;

import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.AgentImpl;

import java.util.List;

/**
 * View interface with Assist specific screen share extensions for some subset of open
 * shared topics.
 *
 */
public interface ScreenShareWindow extends SharedWindow {
    /**
     * Signal that the member app has left the foreground.
     */
    public void sendAssistAppLeftMessage();

    /**
     * Signal that the member app is in the foreground again.
     */
    public void sendAssistAppReturnedMessage();

    /**
     * Updates the permission of the given agent in the AED topic.
     *
     * @param permission The new permission of the agent
     * @param agent The agent to update
     */
    public void updatePermissionForAgent(AEDTopicPermission permission,
                                         AgentImpl agent);

    /**
     * Gets all the agents that are allowed in the cobrowse.
     *
     * @return A list of agents
     */
    public List<Agent> getAgentsAllowedInCobrowse();
}
