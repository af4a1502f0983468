package com.mivotor.assist.sdk.core;

/**
 * These types represent errors which are reported to the client.
 */
public enum AssistError {
    /**
     * There was an error starting the Assist support session.
     */
    ERROR_STARTING_SUPPORT,

    /**
     * There was an internal error during the Assist support session.
     */
    ERROR_DURING_SUPPORT
}
