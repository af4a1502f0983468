package com.mivotor.assist.sdk.call.overlay;

import com.mivotor.assist.sdk.call.overlay.impl.AssistUIButtonListener;

/**
 * Interface for Overlays that contain the AssistUI ButtonBar.
 */
public interface AssistUIButtonsOverlay {

    /**
     * Set the AssistUIButtonListener for this Overlay. It is notified when the buttons are pressed.
     * @param listener the AssistUIButtonListener.
     */
    void setUIButtonListener(AssistUIButtonListener listener);
}
