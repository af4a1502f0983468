package com.mivotor.assist.sdk.mouse;

/**
 * This interface provides methods for obtaining details of the event triggered from the mouse.
 * <p/>
 * Events determine the type of mouse event e.g mouse down, mouse up, mouse move, this can be used in conjunction with the MouseEventType class.
 * <p/>
 * The Event also provides an x,y location that can be used to determine where the mouse was located when the event was triggered.
 */
public interface MouseEvent {

    /**
     * @return the x coordinate in relation to top left of device display.
     */
    int getX();

    /**
     * @return the y coordinate in relation to top left of device display.
     */
    int getY();

    /**
     * @return see {@see #MouseEventType}, type of event that was from triggered from the mouse.
     */
    MouseEventType getType();

    /**
     * @return time this event occured
     */
    long getTimeOfEvent();

    /**
     * @return id of the source triggering the mouse event
     */
    int getSourceId();

}
