package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.config.impl.AssistErrorListener;

/**
 * Callback methods related to the call.
 */
public interface AssistCallListener {

    /**
     * Call is now considered to be active.
     */
    void onCallEstablished();

    /**
     * Call has ended.
     */
    void onCallEnded();

    /**
     * An error has occurred on the call.
     *
     * @param error error that occurred on the call
     * @param message error message to describe the error
     */
    void onCallError(AssistErrorListener.AssistError error, String message);

}
