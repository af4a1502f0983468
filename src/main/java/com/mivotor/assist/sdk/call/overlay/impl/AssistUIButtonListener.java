package com.mivotor.assist.sdk.call.overlay.impl;

/**
 * Receiver for presses of the call UI buttons.
 */
public interface AssistUIButtonListener {

    /**
     * Called to toggle the mute state of the call.
     */
    void onMuteCallToggleInitiated();

    /**
     * Called to toggle video.
     */
    void onMuteVideoToggleInitiated();

    /**
     * Called to end the call.
     */
    void onEndCallInitiated();

    /**
     * Called to retrieve a snapshot from the remote party.
     */
    void onSnapshot();
}
