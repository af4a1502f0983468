/*
 * Runs the screen-share side of a cobrowse session. It builds a ScreenShareWindow and opens its
 * private topic under the root topic, then starts the Assist service. Once the service reports
 * that it has started, a ScreenReplicationEventHandler is attached to it through a Messenger.
 * Agent permission requests that arrive before the topic opens are queued in two sets and applied
 * in the topic's onOpened callback. A movable back-button window and the extra shared-window
 * controllers are opened or repositioned when the topic opens and when the screen size changes.
 * Pausing, whether from leaving the app or from pauseCobrowse, removes the replication messenger
 * and leaves the input topic, and resuming reverses both steps.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.sdk.aed.AssistAEDListener;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.core.AssistAgentCobrowseListenerDefaultImpl;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistInternalListener;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.core.AssistServiceController;
import com.mivotor.assist.sdk.core.AssistServiceProxy;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.mouse.impl.BackButtonClickedHandler;
import com.mivotor.assist.sdk.mouse.impl.ScreenShareClickedHandler;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.AgentImpl;
import com.mivotor.assist.sdk.permissions.PermissionChecker;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.screen.OnScreenSizeChangedListener;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.screen.impl.ScreenReplicationEventHandler;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;
import com.mivotor.assist.sdk.window.MoveableSharedWindow;
import com.mivotor.assist.sdk.window.ScreenShareWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.SharedWindowController;
import com.mivotor.assist.sdk.window.impl.AbstractSharedWindow;
import com.mivotor.assist.sdk.window.impl.SharedWindowBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the size, screen-update and core internal listeners so that replication events and
 * app-left or app-returned events are handled here.
 */
public class AssistAEDScreenManager implements OnScreenSizeChangedListener, OnScreenUpdateListener, AssistInternalListener {
    private static final String TAG = AssistAEDScreenManager.class.getSimpleName();
    private AEDTopic rootTopic;
    private AssistConfig config;
    private AssistAEDInputManager inputManager;
    private AssistCore core;
    private AssistServiceController service;
    private ScreenShareWindow screenShareWindow;
    private SharedWindow backButtonWindow;

    private ScreenReplicationEventHandler replicationHandler;
    private Messenger replicationMessenger;

    private List<SharedWindowController> sharedWindowControllers = new ArrayList<>();

    /**
     * Set to true only in the onOpened callback of openScreenShareTopic. Until then, allow and
     * disallow calls queue agents instead of changing their permissions.
     */
    private volatile boolean screenShareTopicOpened = false;
    /**
     * True from pauseCobrowse until resumeCobrowse. While it is set, app-left and app-returned
     * events do nothing, and reOpenScreenShare does not restart replication. The onOpened callback
     * of openScreenShareTopic resets it to false.
     */
    private volatile boolean isCobrowsingPaused = false;

    /**
     * An agent is in at most one of the two pending sets, because each add first removes the agent
     * from the other set, so the last request made before the topic opens wins. The concurrent
     * backing maps let agents be added while onOpened iterates over a set.
     */
    private final Set<Agent> pendingCobrowseEnabledAgents = Collections.newSetFromMap(
        new ConcurrentHashMap<>());
    private final Set<Agent> pendingCobrowseDisabledAgents = Collections.newSetFromMap(
        new ConcurrentHashMap<>());

    private AssistAEDListener listener;

    /**
     * A single worker thread, so grants that block on the replication lock run one at a time and
     * off the caller's thread.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);

    private AssistAnnotationOverlay annotationOverlay; // Lazy loaded in getAnnotationOverlay

    public AssistAEDScreenManager(AEDTopic rootTopic,
                                  AssistConfig config,
                                  AssistCore core,
                                  AssistAEDListener listener,
                                  List<SharedWindowController> sharedWindowControllers) {
        this.core = core;
        this.listener = listener;
        this.rootTopic = rootTopic;
        this.config = config;

        // A null list keeps the empty default, so the loops over controllers need no null checks.
        if (sharedWindowControllers != null)
            this.sharedWindowControllers = sharedWindowControllers;
    }

    /**
     * Registers for the core's internal events. Without this call, onApplicationLeft,
     * onApplicationReturned and onActivityChanged are never delivered, so the pause and resume
     * paths never run.
     */
    public void initialise() {
        core.addInternalListener(this);
    }

    public void intialiseScreenSharing() {
        Log.d(TAG, "intialiseScreenSharing: ");

        //Clear any additional overlays from a previous invocation
        AssistOverlayManager overlayManager = core.getOverlayManager();
        // A missing overlay manager is skipped here, but the pause path and onScreenSizeChanged
        // call it without a check.
        if (overlayManager != null) {
            overlayManager.clearAdditionalOverlays();
        }

        // A single checker is shared by the input manager and the click handler.
        final PermissionChecker permissionChecker = new PermissionChecker(
            core.getApplicationContext());
        inputManager = new AssistAEDInputManager(
            rootTopic, this, WebViewInputElementsListenerManager.getInstance(), core,
            permissionChecker, config);

        // Must run before the mouse listener is added, because addScreenShareMouseEventListener
        // does nothing while screenShareWindow is null.
        openScreenShareTopic(inputManager);

        final ScreenShareClickedHandler screenShareClickedHandler = new ScreenShareClickedHandler(
            this,
            core,
            inputManager,
            permissionChecker);

        addScreenShareMouseEventListener(screenShareClickedHandler);

        // The service-started callback calls inputManager.attachToService, so inputManager has to
        // be assigned before this line.
        startScreenSharingService();
        inputManager.initialise();
    }

    /**
     * Clears the input scan cache first, so a later session starts without stale input-element
     * data. Each step is skipped if screen sharing was never initialised.
     */
    public void stopScreenSharingService() {
        if (inputManager != null) {
            inputManager.clearLocalInputElementScanCache();
        }

        if (service != null) {
            service.stopService();
        }
    }

    /**
     * The cast requires that the window built by SharedWindowBuilder is an AbstractSharedWindow.
     */
    public void displayWebPage(String webPage) {
        if (screenShareWindow != null) {
            ((AbstractSharedWindow) screenShareWindow).displayWebPage(webPage);
        }
    }

    public ScreenShareWindow getScreenShareWindow() {
        return screenShareWindow;
    }

    /**
     * Opens a fresh private topic on the existing screen-share window. Every agent participant of
     * the old topic is carried over as ALLOWED, so agents who were already in keep their access.
     * Clearing backButtonWindow makes refreshOrOpenUIWindows open a new back-button window inside
     * the new topic.
     */
    public void reOpenScreenShare() {
        this.backButtonWindow = null;

        closeAdditionalSharedWindows();

        Log.d(TAG, "reOpenScreenShare");

        final AEDPrivateTopic oldScreenShareTopic = (AEDPrivateTopic) screenShareWindow.getTopic();

        final Map<Integer, AEDTopicPermission> agentPermissionMap = new HashMap<>();
        // The agent list is read from the topic the window holds before openPrivateTopic is
        // called.
        getOldScreenShareTopicAgentPermissions(oldScreenShareTopic, agentPermissionMap);

        screenShareWindow.openPrivateTopic(new AssistAEDListenerWrapper() {
            @Override
            public void onOpened(SharedWindow window) {
                Log.d(TAG, "scren share topic re-opened");

                listener.onOpened();

                // backButtonWindow was cleared above, so this call opens a new back-button window
                // plus any missing extra windows rather than only repositioning them.
                refreshOrOpenUIWindows(true);
                if (!isCobrowsingPaused) {
                    startScreenReplication();
                }
                // The input topic is reopened even while cobrowse is paused, although replication
                // is not restarted in that case.
                inputManager.openInputTopic();
            }
        }, agentPermissionMap);
    }

    /**
     * Fills the given map in place, keyed by participant id. Participants that are not agents get
     * no entry.
     */
    private void getOldScreenShareTopicAgentPermissions(
        AEDPrivateTopic topic, Map<Integer, AEDTopicPermission> agentPermissions) {
        for (AEDParticipant participant : topic.getParticipants()) {
            if (AgentUtil.isParticipantAnAgent(participant)) {
                agentPermissions.put(participant.getId(), AEDTopicPermission.ALLOWED);
            }
        }
    }


    /**
     * Replaces screenShareWindow with a newly built one and opens its private topic with no preset
     * permissions. The old back-button reference is dropped and the extra windows are closed, so
     * both are reopened later inside the new topic.
     */
    public void openScreenShareTopic(AssistAEDInputManager inputManager) {

        Log.d(TAG, "openScreenShareTopic:");

        final SharedWindowBuilder builder = new SharedWindowBuilder();
        screenShareWindow = builder.createScreenShareWindow(
            rootTopic, core, config, this, inputManager);

        this.backButtonWindow = null;

        closeAdditionalSharedWindows();

        final AssistAgentCobrowseListener agentCobrowseListener = config.getAgentCobrowseListener();

        screenShareWindow.openPrivateTopic(new AssistAEDListenerWrapper() {

            @Override
            public void onOpened(SharedWindow window) {
                Log.d(TAG, "onOpened: screenShare topic");

                listener.onOpened();

                // Only the default listener is handed the topic; a custom cobrowse listener is
                // left untouched.
                if (agentCobrowseListener instanceof AssistAgentCobrowseListenerDefaultImpl) {
                    final AssistAgentCobrowseListenerDefaultImpl defaultListener =
                        (AssistAgentCobrowseListenerDefaultImpl) config
                            .getAgentCobrowseListener();

                    defaultListener.setScreenShareTopic((AEDPrivateTopic) window.getTopic());
                }

                // From this point on, allow and disallow calls update permissions at once. The
                // queued agents are then drained.
                screenShareTopicOpened = true;
                isCobrowsingPaused = false;

                // Each agent is in only one set, so applying ALLOWED before DENIED does not change
                // the result for any agent.
                updatePermissionForPendingAgents(pendingCobrowseEnabledAgents,
                    AEDTopicPermission.ALLOWED);
                updatePermissionForPendingAgents(pendingCobrowseDisabledAgents,
                    AEDTopicPermission.DENIED);
            }

            // Applies the permission to every queued agent and then empties the set, so each
            // request is applied once.
            private void updatePermissionForPendingAgents(final Set<Agent> pendingAgents,
                                                          final AEDTopicPermission topicPermission) {
                for (final Agent agent : pendingAgents) {
                    updatePermissionForAgent(agent, topicPermission);
                }
                pendingAgents.clear();
            }
        }, Collections.<Integer, AEDTopicPermission>emptyMap());
    }

    /**
     * Example: disallowCobrowseForAgent(A) followed by allowCobrowseForAgent(A) before the topic
     * opens leaves A only in the enabled set, so A is granted ALLOWED in onOpened.
     */
    public void allowCobrowseForAgent(final Agent agent) {
        Log.d(TAG, "allowCobrowseForAgent: ");
        if (screenShareTopicOpened) {
            updatePermissionForAgent(agent, AEDTopicPermission.ALLOWED);
        } else {
            pendingCobrowseDisabledAgents.remove(agent);
            Log.d(TAG, "adding agent to pending cobrowse enabled agents: ");
            pendingCobrowseEnabledAgents.add(agent);
        }
    }

    public void disallowCobrowseForAgent(final Agent agent) {
        if (screenShareTopicOpened) {
            updatePermissionForAgent(agent, AEDTopicPermission.DENIED);
        } else {
            pendingCobrowseEnabledAgents.remove(agent);
            Log.d(TAG, "adding agent to pending cobrowse disabled agents: ");
            pendingCobrowseDisabledAgents.add(agent);
        }
    }

    /**
     * The cast requires agents to be AgentImpl instances. An agent that is not a root-topic
     * participant is only logged. Once a replication handler exists, an ALLOWED grant goes through
     * the replication lock on the executor and returns before it is applied. DENIED, and any grant
     * made before the handler exists, is applied directly.
     */
    private void updatePermissionForAgent(final Agent agent, final AEDTopicPermission permission) {
        final AgentImpl agentImpl = (AgentImpl) agent;
        if (!rootTopic.getParticipants().contains(agentImpl.getParticipant())) {
            Log.e(TAG,
                "Cannot update permission for Agent - Agent does not exist in current session");
        } else if (permission == AEDTopicPermission.ALLOWED && replicationHandler != null) {
            lockScreenReplicationAndAllowAgent(agentImpl);
        } else {
            Log.d(TAG,
                "Updating permission:" + permission.name() + " for Agent: " + agent.getId());
            screenShareWindow.updatePermissionForAgent(permission, agentImpl);
        }
    }

    /**
     * Holding the replication lock keeps the permission change from overlapping replication work
     * that holds the same lock. The finally block releases the lock after success or after an
     * interrupt.
     */
    private void lockScreenReplicationAndAllowAgent(final AgentImpl agentImpl) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    replicationHandler.acquireScreenReplicationLock();
                    Log.d(TAG,
                        "Allowing agent into Cobrowse - Agent ID=" + agentImpl.getId());
                    screenShareWindow.updatePermissionForAgent(
                        AEDTopicPermission.ALLOWED, agentImpl);
                } catch (InterruptedException e) {
                    Log.e(TAG,
                        "Unable to allow agent into Cobrowse, agent ID=" +
                            agentImpl.getId(), e);
                } finally {
                    replicationHandler.releaseScreenReplicationLock();
                }
            }
        });
    }

    /**
     * The proxy is created once and reused on later calls, but startService is called on every
     * invocation.
     */
    public void startScreenSharingService() {
        if (service == null) {
            Log.i(TAG, "Starting new Assist service");
            service = new AssistServiceProxy(core);
        }

        startAssistService(service);
    }

    /**
     * Both attachments wait until the service reports that it has started.
     */
    private void startAssistService(
        final AssistServiceController assistServiceController) {
        assistServiceController.startService(
            new AssistServiceController.OnServiceStartedListener() {
                @Override
                public void onServiceStarted() {
                    attachToService(assistServiceController);
                    inputManager.attachToService(assistServiceController);
                }
            });
    }

    private void closeAdditionalSharedWindows() {
        for (SharedWindowController windowController : sharedWindowControllers) {
            windowController.closeWindow();
        }
    }

    /**
     * Does nothing when no screen-share window exists yet.
     */
    public void addScreenShareMouseEventListener(OnMouseEventListener listener) {
        if (screenShareWindow != null) {
            screenShareWindow.addOnAgentMouseEventListener(listener);
        }
    }

    /**
     * Creates a movable window inside the screen-share topic and adds the back-button click
     * handler to it. The icon is sent from onParticipantJoined on each join, but only once the
     * window has a topic.
     */
    private void openVirtualButtonsWindow() {
        final SharedWindowBuilder builder = new SharedWindowBuilder();
        builder.setMoveable(true);

        backButtonWindow = builder.create(screenShareWindow.getTopic(), core, config);
        backButtonWindow.addOnAgentMouseEventListener(
            new BackButtonClickedHandler(core));

        backButtonWindow.open(new AssistAEDListenerWrapper() {
            @Override
            public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
                if (backButtonWindow.getTopic() != null) {
                    sendVirtualButtonsImageToWindow(backButtonWindow);
                }
            }
        });
    }

    /**
     * The window is sized to the back_icon bitmap's pixel dimensions. setSize must come before the
     * move, because the corner position is computed from the back-button window's width and
     * height.
     */
    private void sendVirtualButtonsImageToWindow(SharedWindow window) {
        final int backIconId = ResourceHelper
            .getDrawableId(core.getApplicationContext(), "back_icon");

        final BitmapDrawable back = (BitmapDrawable) core.getApplicationContext().getResources()
            .getDrawable(backIconId);

        int width = back.getBitmap().getWidth();
        int height = back.getBitmap().getHeight();

        window.setSize(width, height);
        setWindowLocationToBottomRightCorner((MoveableSharedWindow) window);

        try {
            byte[] rawIcon = resourceToBytes(backIconId);
            // The raw resource file bytes are sent as PNG data covering the whole window from 0,0.
            // An IOException only prints its stack trace, and no image is sent.
            window.sendImageData(rawIcon, 0, 0, width, height, WindowImageType.PNG);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the entire raw resource into memory using 1024-byte reads. Each write appends only the
     * count returned, so a final short read of 300 bytes adds exactly 300. The nested finally
     * blocks close the stream and then the descriptor, even if reading throws.
     */
    public byte[] resourceToBytes(int resId) throws IOException {
        AssetFileDescriptor fd = core.getApplicationContext().getResources().openRawResourceFd(resId);

        try {
            FileInputStream is = fd.createInputStream();

            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int read;
                byte[] data = new byte[1024];

                while ((read = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, read);
                }

                buffer.flush();
                return buffer.toByteArray();
            } finally {
                is.close();
            }
        } finally {
            fd.close();
        }
    }

    public void attachToService(final AssistServiceController service) {
        // Stored here as well, so a controller passed in from outside also becomes the one used by
        // pause, resume and refresh.
        this.service = service;

        // The handler and messenger are created later, on the main thread. Until that posted
        // runnable runs, replicationHandler and replicationMessenger stay null, and ALLOWED grants
        // take the direct path.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The handler reports size changes and screen updates back to this manager, and it
                // is given the lazily fetched annotation overlay.
                replicationHandler = new ScreenReplicationEventHandler(core,
                    AssistAEDScreenManager.this, getAnnotationOverlay());
                replicationHandler.setOnScreenSizeChangedListener(AssistAEDScreenManager.this);
                replicationHandler.setOnScreenUpdateListener(AssistAEDScreenManager.this);

                replicationMessenger = new Messenger(replicationHandler);
                // Adding the messenger is what starts delivery of replication messages to the
                // handler. pauseScreenShareReplication removes the same messenger.
                service.addMessenger(replicationMessenger);
            }
        });
    }

    /**
     * Does nothing unless the service, the window and the window's topic all exist. The window's
     * current width and height are re-applied. After a 500 ms sleep on a new thread, the
     * back-button image is resent and the windows are repositioned.
     */
    public void refresh() {
        if (service != null && this.screenShareWindow != null &&
            this.screenShareWindow.getTopic() != null) {
            service.forceRefreshScreenData();

            this.screenShareWindow.setSize(
                this.screenShareWindow.getWidth(), this.screenShareWindow.getHeight());

            // give the app some time to refresh
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refreshOrOpenUIWindows(true);
                }
            }).start();
        }
    }

    /**
     * Example: a 1080x1920 screen-share window and a 96x96 back button give a move to 984,1824,
     * which puts the button's bottom-right at the corner. Skipped when there is no screen-share
     * window.
     */
    private void setWindowLocationToBottomRightCorner(MoveableSharedWindow window) {
        if (screenShareWindow != null) {
            window.move(screenShareWindow.getWidth() - backButtonWindow.getWidth(),
                screenShareWindow.getHeight() - backButtonWindow.getHeight());
        }
    }

    /**
     * A back-button window that exists and has a topic is repositioned, and its image is resent
     * only when alwaysSendImage is true. Otherwise a new back-button window is opened. Extra
     * windows are opened only for controllers without a window, so repeated calls do not duplicate
     * them.
     */
    public void refreshOrOpenUIWindows(boolean alwaysSendImage) {
        Log.i(TAG, "IMG refreshOrOpenUIWindows ENTRY");
        if (backButtonWindow != null && backButtonWindow.getTopic() != null) {
            if (alwaysSendImage) {
                sendVirtualButtonsImageToWindow(backButtonWindow);
            }

            setWindowLocationToBottomRightCorner((MoveableSharedWindow) backButtonWindow);
        } else {
            openVirtualButtonsWindow();
        }

        Log.i(TAG, "SharedWindowControllers size=" + sharedWindowControllers.size());
        openAdditionalSharedWindows();
    }

    private void openAdditionalSharedWindows() {
        for (SharedWindowController windowController : sharedWindowControllers) {
            if (windowController.getWindow() == null) {
                windowController.openWindow(screenShareWindow.getTopic(), config, core);
            }
        }
    }

    /**
     * Passes false so the windows are repositioned without resending the icon. The overlay manager
     * is then told that the orientation changed.
     */
    @Override
    public void onScreenSizeChanged(int width, int height) {
        refreshOrOpenUIWindows(false);

        AssistOverlayManager overlayManager = core.getOverlayManager();
        overlayManager.orientationChanged();
    }

    /**
     * Removing the messenger stops replication messages from reaching the handler, while the
     * service itself keeps running.
     */
    public void pauseScreenShareReplication() {
        if (service != null) {
            Log.d(TAG, "pauseScreenShareReplication: removing screen replication messenger");
            service.removeMessenger(replicationMessenger);
        }
    }

    public void startScreenReplication() {
        if (service != null) {
            Log.d(TAG, "startScreenReplication: adding screen replication messenger");
            service.addMessenger(replicationMessenger);
        }
    }

    /**
     * The flag check means an explicit pause is not repeated when the user then leaves the app.
     */
    @Override
    public void onApplicationLeft() {
        Log.i(TAG, "User has left the assist application");

        if (!isCobrowsingPaused) {
            pauseScreenShareServices();
        } else {
            Log.d(TAG, "onApplicationReturned: Cobrowsing currently paused");
        }
    }

    /**
     * The flag is set before pausing, so later app-left and app-returned events are ignored.
     * Repeated calls, or calls made before a screen-share window exists, do nothing.
     */
    public void pauseCobrowse() {
        if (screenShareWindow != null && !isCobrowsingPaused) {
            Log.d(TAG, "pauseCobrowse: ");
            isCobrowsingPaused = true;
            pauseScreenShareServices();
        }
    }

    /**
     * Stops replication and tells the topic that the app was left. While paused, annotations and
     * extra overlays are cleared and the input topic is left. Requires screenShareWindow and
     * inputManager to be set.
     */
    private void pauseScreenShareServices() {
        pauseScreenShareReplication();
        screenShareWindow.sendAssistAppLeftMessage();
        //Clear all annotations and additional overlays while screen sharing is paused
        core.getOverlayManager().clearAnnotations();
        core.getOverlayManager().clearAdditionalOverlays();
        inputManager.leaveInputTopic();
    }

    @Override
    public void onApplicationReturned() {
        Log.i(TAG, "User has returned to the assist application");

        if (!isCobrowsingPaused) {
            restartCobrowseServices();
        } else {
            Log.d(TAG, "onApplicationReturned: Cobrowsing currently paused");
        }
    }

    /**
     * Only an explicit resume clears the flag. App-returned events do not resume a cobrowse that
     * was paused with pauseCobrowse.
     */
    public void resumeCobrowse() {
        if (screenShareWindow != null) {
            if (isCobrowsingPaused) {
                Log.d(TAG, "resumeCobrowse: ");
                isCobrowsingPaused = false;
                restartCobrowseServices();
            } else {
                Log.d(TAG, "resumeCobrowse: Cobrowsing already in progress");
            }
        } else {
            Log.e(TAG, "No Cobrowse to resume");
        }
    }

    /**
     * The forced refresh makes the service send current screen data after replication restarts,
     * rather than waiting for the screen to change.
     */
    private void restartCobrowseServices() {
        screenShareWindow.sendAssistAppReturnedMessage();
        startScreenReplication();
        if (service != null) {
            service.forceRefreshScreenData();
        }
        inputManager.openInputTopic();
    }

    @Override
    public void onActivityChanged(Activity newActivity) {
        Log.i(TAG, "Application has changed activity");
    }

    /**
     * Clears the annotations on every screen update, but only when the overlay has
     * clear-on-screen-change enabled.
     */
    @Override
    public void onScreenUpdate() {
        final AssistAnnotationOverlay annotationOverlay = getAnnotationOverlay();
        if (annotationOverlay != null && annotationOverlay.isClearAnnotationOnScreenChangeEnabled()
        ) {
            annotationOverlay.clearAllAnnotations();
        }
    }

    /**
     * Caches the first non-null overlay. A null result is fetched again on the next call.
     */
    private AssistAnnotationOverlay getAnnotationOverlay() {
        if (annotationOverlay == null) {
            annotationOverlay = core.getOverlayManager().getAnnotationsOverlay();
        }

        return annotationOverlay;
    }

    /**
     * Returns an empty list rather than null when no screen-share window exists.
     */
    public List<Agent> getAgentsAllowedInCobrowse() {
        return screenShareWindow != null
            ? screenShareWindow.getAgentsAllowedInCobrowse()
            : new ArrayList<Agent>();
    }

    /**
     * Reflects only explicit pauses, not the app-left state.
     */
    public boolean isScreenSharingPaused() {
        return isCobrowsingPaused;
    }
}
