package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.window.listener.OnSharedWindowSizeChangedListener;

/**
 * View interface with Assist specific shared window extensions for some subset of open
 * shared topics.
 *
 */
public interface ResizeableSharedWindow extends SharedWindow {
    /**
     * Add a listener to be notified when the window has its size changed.
     */
    public void addOnSizeChangedListener(OnSharedWindowSizeChangedListener listener);
}
