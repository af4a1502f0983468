package com.mivotor.assist.sdk.window;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.overlay.AssistOverlay;

/**
 * View controller abstraction that allows a separation of concerns between a View and its lifecycle.
 *
 */
public interface SharedWindowController {
    /**
     * Open a view for the given AED topic.
     */
    public void openWindow(final AEDTopic topic, final AssistConfig config, final AssistCore core);

    /**
     * Close the associated view.
     */
    public void closeWindow();

    /**
     * Get a reference to the Android OS system overlay decorated with Assist shared topic friendly
     * getters.
     */
    public SharedWindow getWindow();

    /**
     * Get a reference to the underlying overlay.
     */
    public AssistOverlay getOverlay();
}
