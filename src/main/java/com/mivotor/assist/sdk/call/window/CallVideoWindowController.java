/*
 * Opens and closes a shared window that carries the agent video overlay. openWindow creates a
 * window on the given topic only while the overlay is showing. It builds the window as moveable,
 * displayable and not interactive, then opens it with a listener. When a participant joins, that
 * listener links the window to the overlay and sends an image. closeWindow closes and clears the
 * window, so getWindow returns null before any open and after a close.
 */
package com.mivotor.assist.sdk.call.window;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.call.overlay.AssistAgentVideoOverlay;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.SharedWindowController;
import com.mivotor.assist.sdk.window.impl.SharedWindowBuilder;

public class CallVideoWindowController implements SharedWindowController {

    private static final String TAG = CallVideoWindowController.class.getSimpleName();
    private AssistAgentVideoOverlay videoOverlay;
    private SharedWindow videoWindow;

    public CallVideoWindowController(AssistAgentVideoOverlay videoOverlay) {
        this.videoOverlay = videoOverlay;
    }

    @Override
    public void openWindow(final AEDTopic screenshareTopic, final AssistConfig config, final AssistCore assistCore) {
        Log.i(TAG, "openWindow video window");
        // If the overlay is hidden nothing is created, and videoWindow keeps whatever value it
        // already had.
        if (videoOverlay.isShowing()) {
            SharedWindowBuilder builder = new SharedWindowBuilder();
            videoWindow = builder.
                    setMoveable(true).
                    setDisplayable(true).
                    setInteractive(false).
                    create(screenshareTopic, assistCore, config);
            videoWindow.open(new AssistAEDListenerWrapper() {
                // The cast needs the created window to be a DisplayableSharedWindow; any other
                // type throws ClassCastException when a participant joins, not when the window
                // opens.
                public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
                    ((DisplayableSharedWindow)videoWindow).linkWithOverlayAndSendImage(videoOverlay, true);
                }
            });
        }
    }

    @Override
    public void closeWindow() {
        // The null check makes closeWindow a no-op when nothing was opened or it already ran.
        // Clearing the field stops a second call from closing the same window again.
        if (this.videoWindow != null) {
            this.videoWindow.close();
            this.videoWindow = null;
        }
    }

    @Override
    public SharedWindow getWindow() {
        return videoWindow;
    }

    @Override
    public AssistOverlay getOverlay() {
        return videoOverlay;
    }
}
