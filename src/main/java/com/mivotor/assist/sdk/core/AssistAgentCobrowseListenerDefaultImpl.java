/*
 * Default handling of agents who ask to see the customer's screen. A request either opens an
 * authorisation prompt on the UI thread or, once the customer has accepted, grants access at once.
 * The shared event's accept and reject act on every agent participant of the screen-share topic
 * given to setScreenShareTopic. Two flags carry the state: one marks a prompt as pending so only
 * one dialog shows at a time, and the other records acceptance and is never cleared here, so
 * agents who join or ask later are let in without a prompt.
 */
package com.mivotor.assist.sdk.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.sdk.aed.impl.AgentUtil;
import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthEvent;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthListener;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.resources.ResourceHelper;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class AssistAgentCobrowseListenerDefaultImpl implements AssistAgentCobrowseListener {
    public static final String TAG = AssistAgentCobrowseListenerDefaultImpl.class.getSimpleName();

    private final AssistCobrowseAuthListener cobrowseAuthListener;
    private final AssistCore core;
    private final Object lock = new Object();

    /**
     * Set when a prompt is shown and reset by accept or reject, so a new request can prompt again
     * after an answer.
     */
    private AtomicBoolean handlingScreenShareRequest = new AtomicBoolean(false);
    /**
     * Only turns true, in allowAllAgentsIntoCobrowse; a rejection leaves it false, so the next
     * request prompts again.
     */
    private AtomicBoolean isCobrowseAuthorised = new AtomicBoolean(false);
    private AEDPrivateTopic screenShareTopic;

    public AssistAgentCobrowseListenerDefaultImpl(
            AssistCobrowseAuthListener cobrowseAuthListener, AssistCore core) {
        // With no listener supplied, the built-in one shows a dialog; compareAndSet lets only the
        // first of overlapping requests show it, and the rest are ignored until the prompt is
        // answered.
        if (cobrowseAuthListener == null) {
            this.cobrowseAuthListener = new AssistCobrowseAuthListener() {
                @Override
                public void onCobrowseRequested(AssistCobrowseAuthEvent event) {
                    if (handlingScreenShareRequest.compareAndSet(false, true)) {
                        AlertDialog alert =
                                createScreenShareRequestDialog(event);
                        alert.show();
                    }
                }
            };
        } else {
            this.cobrowseAuthListener = cobrowseAuthListener;
        }

        this.core = core;
    }

    public void setScreenShareTopic(AEDPrivateTopic screenShareTopic) {
        synchronized (lock) {
            this.screenShareTopic = screenShareTopic;
        }
    }

    @Override
    public void agentJoinedSession(Agent agent) {
        Log.d(TAG, "agentJoinedSession: " + agent.getId());

        // Once the customer has accepted, an agent joining the session is allowed through the core
        // without a prompt.
        if (isCobrowseAuthorised.get()) {
            core.allowCobrowseForAgent(agent);
        }
    }

    @Override
    public void agentRequestedCobrowse(Agent agent) {
        Log.d(TAG, "agentRequestedCobrowse: " + agent.getId());

        if (!isCobrowseAuthorised.get()) {
            // The listener runs on the current activity's UI thread, because the built-in one
            // shows a dialog.
            core.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cobrowseAuthListener.onCobrowseRequested(event);
                }
            });
        } else {
            allowAllAgentsIntoCobrowse();
        }
    }

    /**
     * A single event instance is shared by every request, so answering it acts on all agents at
     * once, not only the one who asked.
     */
    private final AssistCobrowseAuthEvent event = new AssistCobrowseAuthEvent() {
        @Override
        public void rejectCobrowse() {
            disallowAllAgentsIntoCobrowse();
        }

        @Override
        public void acceptCobrowse() {
            allowAllAgentsIntoCobrowse();
        }
    };

    private void disallowAllAgentsIntoCobrowse() {
        handlingScreenShareRequest.set(false);

        synchronized (lock) {
            // Without a topic, rejecting only clears the pending flag.
            if (screenShareTopic != null) {
                Collection<AEDParticipant> participants =
                        screenShareTopic.getParent().getParticipants();

                for (AEDParticipant participant : participants) {
                    if (AgentUtil.isParticipantAnAgent(participant)) {
                        // Each agent is set to DENIED and then to NONE, so NONE is the permission
                        // it holds afterwards.
                        screenShareTopic.updatePermissionForParticipant(
                                AEDTopicPermission.DENIED, participant);
                        screenShareTopic.updatePermissionForParticipant(
                                AEDTopicPermission.NONE, participant);
                    }
                }
            }
        }
    }

    private void allowAllAgentsIntoCobrowse() {
        Log.d(TAG, "allowAllAgentsIntoCobrowse: ");
        // The flags are set before the topic check, so acceptance is remembered even when no topic
        // has been set yet.
        isCobrowseAuthorised.set(true);
        handlingScreenShareRequest.set(false);

        synchronized (lock) {
            if (screenShareTopic != null) {
                Collection<AEDParticipant> participants =
                        screenShareTopic.getParent().getParticipants();

                for (AEDParticipant participant : participants) {
                    if (AgentUtil.isParticipantAnAgent(participant)) {
                        screenShareTopic.updatePermissionForParticipant(
                                AEDTopicPermission.ALLOWED, participant);
                    }
                }
            }
        }
    }

    private AlertDialog createScreenShareRequestDialog(
            final AssistCobrowseAuthEvent event) {
        Context context = core.getApplicationContext();
        // The dialog is built on the current activity, while its strings are read through the
        // application context.
        AlertDialog.Builder builder = new AlertDialog.Builder(core.getCurrentActivity());

        String requestScreenShareMessage =
                context.getResources().getString(ResourceHelper.getStringId(context, "request_screen_share_message"));
        String allowScreenShareButtonText =
                context.getResources().getString(ResourceHelper.getStringId(context, "allow_screen_share_button_text"));
        String rejectScreenShareButtonText =
                context.getResources().getString(ResourceHelper.getStringId(context, "reject_screen_share_button_text"));

        builder.setMessage(requestScreenShareMessage)
                .setPositiveButton(allowScreenShareButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                event.acceptCobrowse();
                            }
                })
                .setNegativeButton(rejectScreenShareButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                event.rejectCobrowse();
                            }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        event.rejectCobrowse();
                    }
                });

        return builder.create();
    }

    @Override
    public void agentJoinedCobrowse(Agent agent) {
        Log.d(TAG, "Agent joined cobrowse: " + agent.getId());
    }

    @Override
    public void agentLeftCobrowse(Agent agent) {
        Log.d(TAG, "agentLeftCobrowse: agentId: " + agent.getId());
    }

    @Override
    public void agentLeftSession(Agent agent) {
        Log.d(TAG, "Agent left session: " + agent.getId());
    }

    void showDialog() {
        // Rebuilds and shows the dialog only while a prompt is pending and unanswered; this method
        // does not set the flag itself.
        if (handlingScreenShareRequest.get()) {
            AlertDialog alert = createScreenShareRequestDialog(event);
            alert.show();
        }
    }
}
