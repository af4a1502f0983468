/*
 * Holds fixed values shared across the package; FORCE_SEND_SCREENSHOT_EVENT is the Message code
 * the heartbeat sends when a refresh is forced.
 */
package com.mivotor.assist.sdk.core;

public final class Constants {

    public static final int FORCE_SEND_SCREENSHOT_EVENT = 102;

    public static final float SCREENSHOT_TRANSMISSION_WIDTH = 640f;
    public static final float SCREENSHOT_TRANSMISSION_HEIGHT = 640f;


    private Constants(){

    }
}
