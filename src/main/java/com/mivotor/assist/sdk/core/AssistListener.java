package com.mivotor.assist.sdk.core;

/**
 * A listener interface for message handlers that act upon Assist events.
 */
public interface AssistListener {

    /**
     * This method is invoked when Assist has ended.
     *
     * @param wasInitiatedLocally <code>true</code> if the Assist session was terminated by the local application or
     * <code>false</code> if it was terminated by the agent.
     */
    void onSupportEnded(boolean wasInitiatedLocally);

    /**
     * This method is invoked as soon as an error has occurred within the Assist SDK.
     * <p/>
     * NOTE: This callback is deprecated. The error listener from the configuration provides extra information if an error occurs.
     *
     * @param error   Information about the specific error.
     * @param message Full details about the error.
     */
    @Deprecated
    void onSupportError(AssistError error, String message);
}
