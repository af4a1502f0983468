package com.mivotor.assist.sdk.mouse.impl;

import com.mivotor.assist.sdk.mouse.MouseEvent;

/**
 * This class is designated an intelligence class which allows the handling of an agent mouse gesture
 * This is necessary as the action that the mouse gesture performs depends on when its mouse up and mouse down events are triggered
 */
public interface MouseGesture {


    /**
     * This method handles the mouse gesture that the agent performed
     *
     * @param event the mouse event that this mouse gesture was triggered from
     */
    void handleMouseGesture(MouseEvent event);
}
