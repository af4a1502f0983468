package com.mivotor.assist.sdk.mouse;

/**
 * This interface allows the implementation of a class to be notified when a {@link MouseEvent} is published
 */
public interface OnMouseEventListener {

    /**
     * 
     * @param event An MouseEvent that encapsulates the mouse event triggered by the agent.
     *
     * @return True if the mouse event was consumed, otherwise false.
     */
    public boolean onMouseEvent(MouseEvent event);

}
