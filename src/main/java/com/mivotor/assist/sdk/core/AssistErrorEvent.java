package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.config.impl.AssistErrorListener;

/**
 * This error event gives information in response to an error that has occurred.
 *
 * @see com.mivotor.assist.sdk.config.impl.AssistErrorListener#onSupportError(AssistErrorEvent)
 */
public interface AssistErrorEvent {
    /**
     * Provides specific information about the type of error that occurred.
     *
     * @return specific error type.
     */
    AssistErrorListener.AssistError getError();
}
