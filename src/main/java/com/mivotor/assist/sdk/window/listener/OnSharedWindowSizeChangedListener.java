/*
 * Callback receiving the width and height when a shared window's size changes.
 */
package com.mivotor.assist.sdk.window.listener;

public interface OnSharedWindowSizeChangedListener {
    void onSharedWindowSizeChanged(int width, int height);
}
