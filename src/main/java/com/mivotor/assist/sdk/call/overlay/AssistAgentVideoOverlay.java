package com.mivotor.assist.sdk.call.overlay;

import com.mivotor.assist.sdk.call.overlay.impl.AssistUIButtonListener;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.fcsdk.android.phone.VideoSurface;

/**
 * The Agent's incoming video content, displayed on an Overlay.
 */
public interface AssistAgentVideoOverlay extends AssistOverlay {

    /**
     * Set the AssistUIButtonListener for this AssistOverlay. It is notified when the call buttons
     * (End Call, Toggle Mute and Toggle Video) are pressed.
     * @param listener the listener.
     */
    void setAssistAgentVideoListener(AssistUIButtonListener listener);
    /**
     * Set whether to display the video loading progress indicator.
     * @param isInProgress true to display the loading progress indicator.
     */
    void setVideoLoadingInProgress(boolean isInProgress);

    /**
     * Return the VideoSurface used by this Overlay.
     * @return the VideoSurface.
     */
    VideoSurface getVideoSurface();

    /**
     * Sets whether the users video is muted.
     * @param localVideoMuted Whether the users video is muted.
     */
    void setLocalVideoMuted(boolean localVideoMuted);
}
