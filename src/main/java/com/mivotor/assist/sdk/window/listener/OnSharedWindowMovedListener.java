/*
 * Callback receiving x and y coordinates when a shared window moves.
 */
package com.mivotor.assist.sdk.window.listener;

public interface OnSharedWindowMovedListener {
    void onSharedWindowMoved(int x, int y);
}
