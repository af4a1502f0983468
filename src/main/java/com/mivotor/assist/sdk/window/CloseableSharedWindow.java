package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.window.listener.OnSharedWindowClosedListener;

/**
 * A window that reports its closing to the listeners added here.
 */
public interface CloseableSharedWindow {
    /**
     * Add a listener to be notified when the window is closed.
     */
    public void addOnClosedListener(OnSharedWindowClosedListener listener);
}
