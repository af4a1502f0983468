package com.mivotor.assist.sdk.screen;

/**
 * When the screen being shared with an agent changes, any permanent annotations
 * are going to be out of date as the annotations are anchored relative to the
 * page. This class offers a callback for app developers to register so that
 * when the visible screen contents change, any annotations can be cleared.
 */
public interface OnScreenUpdateListener {

    /**
     * Called at most once per frame, on the sending thread, after every chunk is sent.
     */
    void onScreenUpdate();
}
