package com.mivotor.assist.sdk.mouse;

/**
 * Enumerated type describing a mouse event. These events are typically triggered from the {@link MouseEvent} object
 */
public enum MouseEventType {
    /**
     * Mouse button pressed down
     */
    MOUSE_DOWN,

    /**
     * Mouse button released
     */
    MOUSE_UP,

    /**
     * Mouse moved
     */
    MOUSE_MOVE,

}
