/*
 * OverlayListener implementation whose move, resize and close callbacks all have empty bodies, so
 * registering it causes no reaction to those events.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.sdk.overlay.OverlayListener;

public class SharedDocumentClosedListener implements OverlayListener {
    @Override
    public void onOverlayMoved(int dx, int dy) {
    }

    @Override
    public void onOverlaySizeChanged(int width, int height) {
    }

    @Override
    public void onOverlayClosed(boolean closedLocally) {
    }
}
