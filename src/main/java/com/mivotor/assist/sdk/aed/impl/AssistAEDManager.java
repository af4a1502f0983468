/*
 * Opens the consumer's root topic for an AED session and reacts to its events. connect opens the
 * root topic using a transport built by createTransport. Once the topic opens, the callback stores
 * it, listens to it, builds the screen and snapshot managers, and starts screen sharing. After
 * that, this object joins each new subtopic as consumer, reports agents joining or leaving,
 * reopens the screen-share or snapshot topic when it closes, and passes every message on.
 * sendSnapshot, onMessageReceived and onSubtopicClosed use managers created only in that callback,
 * so the topic must have opened first.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDConnectionFactory;
import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportFactory;
import com.mivotor.assist.sdk.aed.AssistAEDListener;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistConfigImpl;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.core.AssistAgentCobrowseListenerDefaultImpl;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistListenerWrapper;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.permissions.AgentImpl;
import com.mivotor.assist.sdk.transport.WebSocketObserver;
import com.mivotor.assist.sdk.transport.WebSocketWrapper;
import com.mivotor.assist.sdk.transport.websocket.WebSocketException;
import com.mivotor.assist.sdk.window.SharedWindowController;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public final class AssistAEDManager implements AEDTransportFactory, AEDTopicListener {

    private static final String TAG = "Assist." + AssistAEDManager.class.getSimpleName();

    private AssistCore core;
    private AssistConfig config;
    /**
     * Assigned when the root topic opens and cleared by closeConnection; hasConnection reads it.
     */
    private AEDTopic rootTopic;
    private AssistAEDListener listener;
    private AssistAEDScreenManager screenManager;
    private AssistAEDSnapshotManager snapshotManager;
    /**
     * The most recently created transport, kept so closeConnection can terminate it. It is null
     * until createTransport runs.
     */
    private WebSocketWrapper wsWrapper;

    // Only used for reporting a support error on a websocket failure
    private AssistListenerWrapper assistListenerWrapper;

    public AssistAEDManager(AssistCore core, AssistAEDListener listener,
                            AssistConfig config,
                            AssistListenerWrapper assistListenerWrapper) {
        this.core = core;
        this.listener = listener;
        this.config = config;
        this.assistListenerWrapper = assistListenerWrapper;
    }

    public void connect(final String id,
                        final List<SharedWindowController> sharedWindowControllers) {

        // The configured timeout may be absent, which is handled where it is passed below.
        Double timeout = config.getConnectionProfile().getInitialConnectionTimeout();
        AEDConnectionFactory.connectRootTopic(id,
                config.isConnectSecurely(),
                config.getServerHost(),
                config.getServerPort(),
                new OnAEDTopicOpenedListener() {
                    @Override
                    public void onTopicOpened(AEDTopic baseTopic) {
                        Log.d(TAG, "onTopicOpened: rootTopic");
                        rootTopic = baseTopic;

                        // Call methods to set up base namespace
                        rootTopic.setListener(AssistAEDManager.this);
                        // Setup order: the screen manager is built with the controllers given to
                        // connect, then the agent listener is ensured, then the snapshot manager
                        // is initialised.
                        screenManager = new AssistAEDScreenManager(baseTopic, config, core, listener,
                                sharedWindowControllers);
                        screenManager.initialise();

                        setupAgentCobrowseListener();

                        snapshotManager = new AssistAEDSnapshotManager(baseTopic);
                        snapshotManager.initialise();

                        // Screen sharing starts only after the managers and the agent listener are
                        // in place.
                        screenManager.intialiseScreenSharing();
                    }

                    private void setupAgentCobrowseListener() {
                        AssistAgentCobrowseListener agentCobrowseListener =
                                config.getAgentCobrowseListener();
                        // With no agent cobrowse listener configured, a default built from the
                        // cobrowse auth listener and core is stored back into the config, so the
                        // participant callbacks find one to call. The cast requires config to be
                        // an AssistConfigImpl.
                        if (agentCobrowseListener == null) {

                            agentCobrowseListener = new AssistAgentCobrowseListenerDefaultImpl(
                                                                config.getCobrowseAuthListener(),
                                                                core);

                            ((AssistConfigImpl) config)
                                    .setAssistAgentCobrowseListener(agentCobrowseListener);

                            Log.v(TAG, "Providing default Agent Cobrowse listener as none specified in config");
                        }
                    }
                },
                this, config.getSessionToken(),
                // Default to 30 when no initial connection timeout is configured
                timeout == null ? 30 : timeout);
    }

    // Sends a snapshot directly from the SDK
    public void sendSnapshot(Bitmap snapshot) {
        // Works only after the root topic has opened, because snapshotManager is assigned in that
        // callback.
        snapshotManager.sendSnapshot(snapshot);
    }

    public boolean hasConnection() {
        return rootTopic != null;
    }

    public void closeConnection() {
        // Leaves the root topic, terminates the transport if one was created, then drops
        // references so hasConnection returns false.
        this.rootTopic.leave(null);
        if (wsWrapper != null) {
            wsWrapper.terminateWebSocket(new WebSocketException(-1, "closing connection"));
        }
        this.rootTopic = null;
        this.core = null;
        this.screenManager = null;
        this.snapshotManager = null;
    }

    @Override
    public AEDTransport createTransport() {
        // Each call replaces wsWrapper, so closeConnection terminates only the latest transport.
        wsWrapper = new WebSocketWrapper(this.config);
        wsWrapper.addWebSocketObserver(new WebSocketObserver() {

            public void onTransportDisconnected() {
                Log.i(TAG, "onTransportDisconnected listener fired");
                // A disconnect only pauses replication. screenManager is null before the topic
                // opens or after closeConnection, hence the check.
                if (screenManager != null) {
                    screenManager.pauseScreenShareReplication();
                }
            }

            public void onTransportConnectionFailed() {
                Log.d(TAG, "Lost web socket connection to server");

                // Report the error and end support on the UI thread
                Handler uiThread = new Handler(Looper.getMainLooper());

                uiThread.post(new Runnable() {
                    public void run() {
                        assistListenerWrapper.onSupportError(AssistErrorListener.AssistError.CALL_FAILED,
                                "Lost connection to server during session");
                        core.endSupport();
                    }
                });
            }
        });

        return wsWrapper;
    }

    @Override
    public void onMessageReceived(byte[] message, AEDParticipant participant, AEDTopic topic) {
        // Decodes the bytes as UTF-8 and parses them with json-simple. Anything that is not a JSON
        // object, including text for which parse returns null, becomes an empty object whose type
        // is null. For example, {"type":"url","url":"…"} displays that page, while {"type":"chat"}
        // is only forwarded.
        String messageString = new String(message, Charset.forName("UTF-8"));
        Object parsed = JSONValue.parse(messageString);
        JSONObject messageJson = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();

        String messageType = (String) messageJson.get("type");
        if ("url".equals(messageType)) {
            screenManager.displayWebPage((String) messageJson.get("url"));
        }
        // Every message, url ones included, goes to the listener as the original bytes.
        this.listener.onAssistMessage(message);
    }

    private void reOpenTopics() {
        // Extra overlays are cleared before the screen-share topic reopens; core may return no
        // overlay manager.
        AssistOverlayManager overlayManager = core.getOverlayManager();

        if (overlayManager != null) {
            overlayManager.clearAdditionalOverlays();
        }

        Log.v(TAG, "Re-opening screen share topic");
        screenManager.reOpenScreenShare();
    }

    @Override
    public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
        // A new AgentImpl wraps the participant on each event, so the join and the leave of one
        // agent arrive as different Agent objects.
        if (AgentUtil.isParticipantAnAgent(participant)) {
            this.config.getAgentCobrowseListener().agentJoinedSession(new AgentImpl(participant));
        }
    }

    @Override
    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
        if (AgentUtil.isParticipantAnAgent(participant)) {
            this.config.getAgentCobrowseListener().agentLeftSession(new AgentImpl(participant));
        }
    }

    @Override
    public void onSubtopicClosed(AEDTopic topic) {
        Log.i(TAG, "AM ScreenShare topic closed: " + topic.getMetadata().get("type"));

        // The screen-share topic is matched by id and the snapshot topic by reference. A closed
        // topic matching neither is ignored.
        if (screenManager.getScreenShareWindow() != null &&
                topic.getId() == screenManager.getScreenShareWindow().getTopic().getId()) {
            Log.i(TAG, "onSubtopicClosed screen share window");
            reOpenTopics();
        } else if (topic == snapshotManager.getTopic()) {
            Log.i(TAG, "re-opening snapshot topic");
            snapshotManager.openSnapshotTopic();
        }
    }

    @Override
    public void onSubtopicOpened(AEDTopic subtopic) {
        Log.v(TAG, "onSubtopicOpened: " + subtopic.getMetadata().get("type"));
        // Each new subtopic reports to this manager and is joined with the role "consumer", the
        // counterpart of the "agent" role that AgentUtil checks.
        subtopic.setListener(this);
        subtopic.join(Collections.singletonMap("role", "consumer"));
    }

    public AssistAEDScreenManager getAedScreenManager() {
        return screenManager;
    }

    @Override
    public void onTopicReconnected(AEDTopic topic) {
        // Root reconnection is only logged; no topic is reopened here.
        Log.v(TAG, "Root reconnected: " + topic.getId());
    }

    @Override
    public void onPrivateSubtopicOpened(AEDTopic topic) {
    }

    public void sendConsumerEndSupportMessage() {
        Log.i(TAG, "Sending Consumer End Support Message");
        try {
            // The payload is fixed JSON of type consumerEndedSupport. Java always supports UTF-8,
            // and the catch only logs.
            byte[] messageBytes = "{\"type\" : \"consumerEndedSupport\"}".getBytes("UTF-8");
            // Without a connection the message is dropped after a log entry, not queued.
            if (this.hasConnection()) {
                this.rootTopic.sendMessage(messageBytes);
            } else {
                Log.i(TAG, "No connection, so cannot send consumerEndedSupportMessage.");
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Encoding string [{\"type\" : \"consumerEndedSupport\"}] failed - cannot send consumerEndedSupportMessage" +
                    " - with exception: " + e);
        }
    }
}
