/*
 * Receives support errors as events. The nested enum names the error kinds for calls and sessions,
 * such as a failed dial, a timeout or a session already in progress.
 */
package com.mivotor.assist.sdk.config.impl;

import com.mivotor.assist.sdk.core.AssistErrorEvent;

public interface AssistErrorListener {
    void onSupportError(AssistErrorEvent assistEvent);

    public enum AssistError {
        CALL_ERROR,
        CALL_SESSION_NOT_STARTED,
        CALL_DIAL_FAILED,
        CALL_CREATION_FAILED,
        CALL_TIMEOUT,
        CALL_FAILED,
        CALLEE_NOT_FOUND,
        SESSION_IN_PROGRESS,
        SESSION_CREATION_FAILURE
    }
}
