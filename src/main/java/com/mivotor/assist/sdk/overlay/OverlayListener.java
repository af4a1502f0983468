/*
 * Receives an overlay's new position, new size and close events.
 */
package com.mivotor.assist.sdk.overlay;

public interface OverlayListener {
    void onOverlayMoved(int left, int top);
    void onOverlaySizeChanged(int width, int height);
    void onOverlayClosed(boolean closedBySDK);
}
