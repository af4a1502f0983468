/*
 * Callback with no arguments, run when a shared window closes.
 */
package com.mivotor.assist.sdk.window.listener;

public interface OnSharedWindowClosedListener {
    void onSharedWindowClosed();
}
