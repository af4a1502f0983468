package com.mivotor.assist.sdk.overlay;

import com.mivotor.assist.sdk.core.AssistInternalListener;

/**
 * Interface for displaying the spotlight animation around a point on the screen. For example if
 * your app was in portrait mode the spotlight will appear around the point the agent is looking at
 * the coordinates given by calling showSpotlight(x,y);
 */
public interface AssistSpotlightOverlay extends AssistOverlay, AssistInternalListener {
    /**
     * Shows the spotlight effect around the given point.
     *
     * @param x horizontal coordinate of the point
     * @param y vertical coordinate of the point
     */
    void showSpotlight(int x, int y);
}
