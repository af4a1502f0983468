package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.window.listener.OnSharedWindowMovedListener;

/**
 * View interface with Assist specific shared window extensions for some subset of open
 * shared topics.
 *
 */
public interface MoveableSharedWindow extends SharedWindow {
    /**
     * Add a listener to be notified when the window is moved.
     */
    public void addOnMovedListener(OnSharedWindowMovedListener listener);

    /**
     * Move this window to a new location in screen space.
     */
    public void move(final int newX, final int newY);
}
