/*
 * Links the call manager to the Assist core and to the agent video overlay. The constructor fails
 * fast with a RuntimeException if the call library class cannot be loaded. startCall builds a
 * fresh AssistCallManager, shows a black overlay with a loading indicator, and starts the call.
 * When the call is established, it attaches the video and starts screen sharing with the overlay
 * as a shared window. End and error events are posted to the main thread so they can end or stop
 * the Assist session. The button listener sends mute actions to the current manager and the end
 * action to the core.
 */
package com.mivotor.assist.sdk.call;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.call.overlay.AssistAgentVideoOverlay;
import com.mivotor.assist.sdk.call.overlay.impl.AssistAgentVideoOverlayImpl;
import com.mivotor.assist.sdk.call.overlay.impl.AssistUIButtonListener;
import com.mivotor.assist.sdk.call.window.CallVideoWindowController;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.core.AssistCallListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistInternalListener;
import com.mivotor.assist.sdk.core.AssistListenerWrapper;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.window.SharedWindowController;

import java.util.ArrayList;
import java.util.List;

public class CallComponent implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = CallComponent.class.getSimpleName();

    private static final String MISSING_CALL_CAPABILITY_ERROR_MESSAGE = "missing_call_capability_error_message";
    private static final String CSDK_CLASS = "com.mivotor.fcsdk.android.phone.Call";

    private Context context;
    private AssistCore core;

    private AssistCallManager callManager;

    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    public CallComponent(Context context, AssistCore core) {
        this.context = context;
        this.core = core;

        checkCsdkLibraryIsPresent(context);
        callManager = new AssistCallManager(context);
    }

    /**
     * The error text comes from a string resource named by the key. If that text is empty, the key
     * itself is used as the message.
     */
    private void checkCsdkLibraryIsPresent(Context context) {
        try {
            Class.forName(CSDK_CLASS);
        } catch (ClassNotFoundException e) {
            String errorMessage = context.getResources().getString(
                    ResourceHelper.getStringId(context, MISSING_CALL_CAPABILITY_ERROR_MESSAGE));

            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = MISSING_CALL_CAPABILITY_ERROR_MESSAGE;
            }

            throw new RuntimeException(errorMessage);
        }
    }

    public void startCall(final AssistConfig config, AssistOverlayManager overlayManager, final AssistListenerWrapper listener) {
        // The manager is replaced before the overlay is built, so the overlay receives the same
        // manager that places this call.
        callManager = new AssistCallManager(context);
        final AssistAgentVideoOverlay videoOverlay = setupVideoOverlay(config, overlayManager);

        callManager.startCall(config, new AssistCallListener() {
            @Override
            public void onCallEstablished() {
                videoOverlay.setVideoLoadingInProgress(false);

                // Voice-only calls attach no video surface, but the overlay is still shared as a
                // window.
                if (config.getMediaMode() != AssistMediaMode.TWO_WAY_VOICE_ONLY) {
                    callManager.setVideoView(videoOverlay.getVideoSurface());
                }

                SharedWindowController callVideoWindowController = new CallVideoWindowController(videoOverlay);
                List<SharedWindowController> windowList = new ArrayList<>();
                windowList.add(callVideoWindowController);
                core.startScreenSharing(config, windowList);
            }

            @Override
            public void onCallEnded() {
                Log.i(TAG, "onCallEnded() - agent ended CSDK call");
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The agent ended the call, so the whole support session is ended
                        // normally.
                        core.endSupport();
                    }
                });
            }

            @Override
            public void onCallError(final AssistErrorListener.AssistError reason, final String message) {
                Log.i(TAG, "onCallError() - There has been a call error: " + message);
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A call error stops Assist first, then reports the error to the
                        // integrator's listener with its reason and message.
                        core.stopAssist();
                        listener.onSupportError(reason, message);
                    }
                });
            }
        });
    }

    /**
     * The surface starts out opaque black with a loading indicator until the call is established
     * and frames arrive. The local video muted flag matches the manager's rule: video is on only
     * in TWO_WAY_VOICE_AND_VIDEO.
     */
    private AssistAgentVideoOverlay setupVideoOverlay(AssistConfig config, AssistOverlayManager overlayManager) {
        AssistAgentVideoOverlay videoOverlay = createAssistAgentVideoOverlay(overlayManager.getOverlaysParentView());
        overlayManager.addComponentOverlay(videoOverlay);
        videoOverlay.getVideoSurface().onResume();
        videoOverlay.getVideoSurface().setBackgroundColor(0xff000000);
        videoOverlay.setVideoLoadingInProgress(true);
        videoOverlay.setLocalVideoMuted(config.getMediaMode() != AssistMediaMode.TWO_WAY_VOICE_AND_VIDEO);
        return videoOverlay;
    }

    public void endCall() {
        callManager.endCall();
    }

    /**
     * Each overlay also registers a core listener that pauses and resumes its surface as the app
     * goes to the background and comes back. A new listener is added on every call.
     */
    public AssistAgentVideoOverlay createAssistAgentVideoOverlay(View overlayParentView) {
        final AssistAgentVideoOverlayImpl videoOverlay
                = new AssistAgentVideoOverlayImpl(context, null, overlayParentView, callManager);

        videoOverlay.setUIButtonListener(uiButtonListener);
        videoOverlay.init();

        videoOverlay.setAssistAgentVideoListener(uiButtonListener);

        core.addInternalListener(new AssistInternalListener() {
            @Override
            public void onApplicationReturned() {
                videoOverlay.getVideoSurface().onResume();
            }

            @Override
            public void onApplicationLeft() {
                videoOverlay.getVideoSurface().onPause();
            }

            @Override
            public void onActivityChanged(Activity newActivity) {
                //no implementation needed for this one
            }
        });

        return videoOverlay;
    }

    /**
     * Reads callManager when a button is clicked, so the buttons always act on the manager of the
     * latest startCall.
     */
    AssistUIButtonListener uiButtonListener = new AssistUIButtonListener() {
        @Override
        public void onSnapshot() {

        }

        @Override
        public void onMuteCallToggleInitiated() {
            callManager.toggleMuteCurrentCall();
        }

        @Override
        public void onMuteVideoToggleInitiated() {
            callManager.toggleMuteVideoToAgent();
        }

        @Override
        public void onEndCallInitiated() {
            // End Call goes through the core rather than straight to the call manager.
            Log.i(TAG, "User clicked End Call button - ending call and Assist session...");
            core.endSupport();
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        callManager.setCameraOrientation();
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
