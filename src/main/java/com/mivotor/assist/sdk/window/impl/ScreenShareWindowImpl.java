/*
 * Tracks agents joining and leaving the screen-share private topic and drives screen replication,
 * input permissions and listener callbacks in response. Join and leave events are acted on only
 * when they concern an agent on this window's own topic; the screen manager, the input manager's
 * per-participant permission and the agent listener are then updated in a fixed order. The
 * app-level cobrowse listener is told on the main thread when the first agent joins and when at
 * most one participant remains. The left and returned messages tell the topic whether sharing is
 * paused, and both are sent under this object's lock.
 */
package com.mivotor.assist.sdk.window.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.impl.AEDPrivateTopicImpl;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.aed.impl.AgentUtil;
import com.mivotor.assist.sdk.aed.impl.AssistAEDInputManager;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;
import com.mivotor.assist.sdk.core.AssistAgentCobrowseListenerDefaultImpl;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.AgentImpl;
import com.mivotor.assist.sdk.window.ScreenShareWindow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of the Screen Share Window
 *
 */
public class ScreenShareWindowImpl extends SharedWindowImpl implements ScreenShareWindow {

    private final static String TAG = ScreenShareWindowImpl.class.getSimpleName();

    /**
     * Message bodies sent on this topic; onParticipantJoined chooses between them from
     * screenManager.isScreenSharingPaused(), sending the left one while paused.
     */
    private static final byte[] ASSIST_LEFT_MESSAGE_TYPE = UnsignedShort.asBytes(8001);
    private static final byte[] ASSIST_RETURNED_MESSAGE_TYPE = UnsignedShort.asBytes(8002);

    /**
     * May be null; both fire methods check it before posting, so a config without a cobrowse
     * listener just skips those events.
     */
    private AssistCobrowseListener cobrowseListener;
    /**
     * Called without a null check in the join, leave and permission callbacks, so config must
     * supply one.
     */
    private final AssistAgentCobrowseListener cobrowseAgentListener;
    private final AssistAEDScreenManager screenManager;
    private final AssistAEDInputManager inputManager;

    /**
     * Constructor for screen share topic
     *
     * @param parentTopic
     * @param core
     */
    public ScreenShareWindowImpl(final AEDTopic parentTopic, final AssistCore core,
                                 final AssistConfig config,
                                 final AssistAEDScreenManager screenManager,
                                 final AssistAEDInputManager inputManager) {
        // Screen share windows are always created interactive, whatever flags a builder holds.
        super(parentTopic, core, config, true);
        this.inputManager = inputManager;
        // Both listeners are read from config once here, so later changes to config are not seen
        // by this window.
        this.cobrowseListener = config.getCobrowseListener();
        this.cobrowseAgentListener = config.getAgentCobrowseListener();
        this.screenManager = screenManager;
    }

    @Override
    public List<Agent> getAgentsAllowedInCobrowse() {
        // The cast assumes the window's topic is private; when there is no topic yet the method
        // logs and returns an empty list.
        final AEDPrivateTopic screenShareTopic = (AEDPrivateTopic) getTopic();
        List<Agent> agents = new ArrayList<>();
        if (screenShareTopic == null) {
            Log.e(TAG, "Topic does not currently exist");
        } else {
            // Participants come from the parent topic, and only agents whose permission on this
            // topic is ALLOWED are kept; for example an agent still in REQUESTED state is left
            // out.
            AEDTopic rootTopic = screenShareTopic.getParent();
            Collection<AEDParticipant> participants = rootTopic.getParticipants();

            for (AEDParticipant participant : participants) {
                if (AgentUtil.isParticipantAnAgent(participant)) {
                    // Only agents with access to the screen share topic are included
                    if (screenShareTopic.getPermissionForParticipant(participant)==AEDTopicPermission.ALLOWED) {
                        Agent agent = new AgentImpl(participant);
                        agents.add(agent);
                    }
                }
            }
        }

        return agents;
    }

    @Override
    public void sendAssistAppLeftMessage() {
        // Locking on this stops a left and a returned message from being sent at the same time.
        synchronized (this) {
            getTopic().sendMessage(ASSIST_LEFT_MESSAGE_TYPE);
        }
    }

    @Override
    public void sendAssistAppReturnedMessage() {
        synchronized (this) {
            Log.v(TAG, "sending Assist Returned Message, topic: " + getTopic());
            getTopic().sendMessage(ASSIST_RETURNED_MESSAGE_TYPE);
        }
    }

    /**
     * This is a callback from the AED
     *
     *
     */
    @Override
    public void onParticipantJoined(final AEDParticipant participant, final AEDTopic topic) {
        Log.v(TAG, "particpantJoined: " + topic.getMetadata().get("type"));

        // Events for other topics and for non-agent participants, such as the device itself, are
        // ignored.
        if (topic.getId() == getTopic().getId() && AgentUtil.isParticipantAnAgent(participant)) {

            Log.i(TAG, "Participant joined cobrowse");

            // The screen is refreshed before any listener hears of the join, so the agent gets a
            // current picture.
            screenManager.refresh();

            cobrowseAgentListener.agentJoinedCobrowse(new AgentImpl(participant));
            // A count of 2 means the device plus this first agent; later agents find replication
            // already running, and nothing starts while sharing is paused.
            if (topic.getParticipants().size() == 2 && !screenManager.isScreenSharingPaused()) {
                // Only the mobile device and one agent in topic
                screenManager.startScreenReplication();
                screenManager.refreshOrOpenUIWindows(true);
            }
            // Every joining agent gets input permission, without waiting for a permission change
            // event.
            inputManager.updateInputTopicPermissionForParticipant(AEDTopicPermission.ALLOWED, participant);
            // Counts agents rather than participants: with one agent present the first agent's
            // join fires the started event, while a second agent's join gives a count of 2 and
            // fires nothing.
            if (participantIsOnlyAgentInTopic(topic)) {
                fireListenerCobrowsingStarted();
            }
            // Each join re-sends the current paused state so the new agent knows whether the
            // screen is live.
            if(screenManager.isScreenSharingPaused()) {
                sendAssistAppLeftMessage();
            } else {
                sendAssistAppReturnedMessage();
            }
        }
    }

    /**
     * This is a callback from the AED
     *
     * @see AEDPrivateTopicListener#onParticipantLeft(AEDParticipant,
     * AEDTopic)
     */
    @Override
    public void onParticipantLeft(final AEDParticipant participant, final AEDTopic topic) {
        // Same filter as onParticipantJoined: only agents on this window's topic.
        if (topic.getId() == getTopic().getId() && AgentUtil.isParticipantAnAgent(participant)) {

            AEDPrivateTopic screenShareTopic = (AEDPrivateTopic) topic;
            // Both the screen topic and the input permission are reset to NONE, so the agent keeps
            // no access after leaving.
            screenShareTopic.updatePermissionForParticipant(AEDTopicPermission.NONE, participant);
            inputManager.updateInputTopicPermissionForParticipant(AEDTopicPermission.NONE, participant);

            // The check counts all participants, not agents: if only the device remains,
            // replication is paused and the stopped event fires.
            if (noAgentsLeftInTopic(topic)) {
                screenManager.pauseScreenShareReplication();
                fireListenerCobrowsingStopped();
            }
            // The agent listener hears of the departure last, after any pause above.
            cobrowseAgentListener.agentLeftCobrowse(new AgentImpl(participant));
        }
    }

    /**
     * This is a callback from the AED
     *
     * @see AEDPrivateTopicListener#onTopicReconnected(AEDTopic)
     */
    @Override
    public void onTopicReconnected(AEDTopic topic) {
        Log.v(TAG, "Topic reconnected: " + topic.getId());
        // Replication restarts on every reconnect without checking isScreenSharingPaused().
        screenManager.startScreenReplication();

        // Set the screen share topic to the default implementation of the AgentCobrowseListener (if relevant)
        if (cobrowseAgentListener instanceof AssistAgentCobrowseListenerDefaultImpl &&
                topic instanceof AEDPrivateTopic) {
            ((AssistAgentCobrowseListenerDefaultImpl) cobrowseAgentListener).setScreenShareTopic((AEDPrivateTopic) topic);
        }
    }

    /**
     * @see com.mivotor.assist.aed.AEDPrivateTopicListener#permissionChangedForParticipant(AEDTopicPermission, AEDParticipant)
     */
    @Override
    public void permissionChangedForParticipant(AEDTopicPermission aedTopicPermission, final AEDParticipant participant) {
        Log.d(TAG, "permissionChangedForParticipant: permission: " + aedTopicPermission.name());
        if (AgentUtil.isParticipantAnAgent(participant)) {
            // TODO: Do we check if the agent belongs to this topic first???
            switch (aedTopicPermission) {
                case REQUESTED:
                    cobrowseAgentListener.agentRequestedCobrowse(new AgentImpl(participant));
                    break;
                case ALLOWED:
                    inputManager.updateInputTopicPermissionForParticipant(AEDTopicPermission.ALLOWED, participant);
                    break;
                case DENIED:
                case NONE:
                    inputManager.updateInputTopicPermissionForParticipant(AEDTopicPermission.NONE, participant);
                    break;
                default:
                    // unknown permission
            }
        }
    }

    @Override
    public void updatePermissionForAgent(AEDTopicPermission permission, AgentImpl agent) {
        // The topic is cast to the concrete AEDPrivateTopicImpl; with no topic the call only logs.
        if (getTopic() != null) {
            ((AEDPrivateTopicImpl) getTopic()).updatePermissionForParticipant(permission, agent.getParticipant());
        } else {
            Log.e(TAG, "Cannot update permission for Agent - cobrowse topic does not exist");
        }
    }

    /**
     * Called after a join, so a count of exactly 1 means the joining agent is the first one.
     */
    private boolean participantIsOnlyAgentInTopic(final AEDTopic topic) {
        return getAgentParticipantCount(topic.getParticipants()) == 1;
    }

    /**
     * Returns 0 for an empty collection or one holding no agents.
     */
    private int getAgentParticipantCount(final Collection<AEDParticipant> participants) {
        int agentCount = 0;
        for (AEDParticipant participant : participants) {
            if (AgentUtil.isParticipantAnAgent(participant)) {
                agentCount++;
            }
        }
        return agentCount;
    }

    private void fireListenerCobrowsingStarted() {
        if (cobrowseListener != null) {
            // Posting to the main looper runs onCobrowseActive on the UI thread whatever thread
            // the topic callback arrived on.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ScreenShareWindowImpl.this.cobrowseListener.onCobrowseActive();
                }
            });
        }
    }

    private boolean noAgentsLeftInTopic(final AEDTopic topic) {
        // If there is one participant or less in the Topic Reset the screen.
        return topic.getParticipants().size() <= 1;
    }

    private void fireListenerCobrowsingStopped() {
        if (cobrowseListener != null) {
            // Same main-thread posting as fireListenerCobrowsingStarted, here for
            // onCobrowseInactive.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ScreenShareWindowImpl.this.cobrowseListener.onCobrowseInactive();
                }
            });
        }
    }
}
