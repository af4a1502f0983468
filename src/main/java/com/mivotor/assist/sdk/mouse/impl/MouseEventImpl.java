/*
 * Holds the fields of one mouse event, set once in the constructor and returned unchanged by the
 * getters.
 */
package com.mivotor.assist.sdk.mouse.impl;

import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;

public class MouseEventImpl implements MouseEvent {

    private int x;
    private int y;
    private MouseEventType type;
    private long timeOfEvent;
    private int sourceId;


    /**
     * The argument order puts sourceId before timeOfEvent, the reverse of the getter order in
     * MouseEvent.
     */
    public MouseEventImpl(int x, int y, MouseEventType type, int sourceId, long timeOfEvent) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.sourceId = sourceId;
        this.timeOfEvent = timeOfEvent;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public MouseEventType getType() {
        return type;
    }

    @Override
    public long getTimeOfEvent() {
        return timeOfEvent;
    }


    @Override
    public int getSourceId() {
        return sourceId;
    }

}
