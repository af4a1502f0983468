/*
 * Forwards support events to an application AssistListener and to the error listener held by the
 * AssistConfig. A new-style error type is looked up in a static table that maps it to a deprecated
 * AssistError and an optional default message. When an entry exists and a listener was given, the
 * deprecated callback fires. After that, whether or not the table had an entry, the config's error
 * listener (if it has one) gets an event that carries the original type. The AssistListener may be
 * null; the config may not.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DO NOT ADD TO ASSIST CUSTOMER PUBLIC APIs DOCUMENTATION.
 */
public class AssistListenerWrapper {
    private final AssistListener listener;
    private final AssistConfig config;
    /**
     * Filled once in the static initializer and only read afterwards. Types with no entry produce
     * no deprecated callback. Being a ConcurrentHashMap, get with a null type throws
     * NullPointerException.
     */
    private final static Map<AssistErrorListener.AssistError, DeprecatedError> depErrorMap;

    /**
     * Pairs the legacy error category with the message to use when the caller supplies none.
     */
    private static class DeprecatedError {
        private final AssistError error;
        private final String message;

        DeprecatedError(AssistError error, String message) {
            this.error = error;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public AssistError getError() {
            return error;
        }
    }

    static {
        depErrorMap = new ConcurrentHashMap <AssistErrorListener.AssistError, DeprecatedError>();
        // Only SESSION_IN_PROGRESS carries a default message. CALL_FAILED maps to
        // ERROR_DURING_SUPPORT, and the other entries map to ERROR_STARTING_SUPPORT with a null
        // message.
        depErrorMap.put(
                AssistErrorListener.AssistError.SESSION_IN_PROGRESS,
                new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, "Assistance is already in progress"));

        depErrorMap.put(
                AssistErrorListener.AssistError.CALL_FAILED,
                new DeprecatedError(AssistError.ERROR_DURING_SUPPORT, null));

        depErrorMap.put(
                AssistErrorListener.AssistError.CALL_DIAL_FAILED,
                new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));

        depErrorMap.put(
                AssistErrorListener.AssistError.CALL_ERROR,
                new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));

        depErrorMap.put(
                AssistErrorListener.AssistError.CALL_TIMEOUT,
                new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));

        depErrorMap.put(
                AssistErrorListener.AssistError.CALLEE_NOT_FOUND,
                new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));

        depErrorMap.put(
                AssistErrorListener.AssistError.CALL_CREATION_FAILED,
                new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));

        depErrorMap.put(
                AssistErrorListener.AssistError.CALL_SESSION_NOT_STARTED,
                new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));

        depErrorMap.put(
                AssistErrorListener.AssistError.CALL_ERROR,
                new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));

    }

    public AssistListenerWrapper(AssistConfig assistConfig, AssistListener listener) {
        this.listener = listener;
        this.config = assistConfig;
    }

    public void onSupportEnded(boolean wasInitiatedLocally) {
        if (listener != null) {
            listener.onSupportEnded(wasInitiatedLocally);
        }
    }

    public void onSupportError(final AssistErrorListener.AssistError type) {
        this.onSupportError(type, null);
    }

    public void onSupportError(final AssistErrorListener.AssistError type, String message) {
        final DeprecatedError deprecatedError = depErrorMap.get(type);
        if (deprecatedError != null && this.listener != null) {

            // A message from the caller wins. For example, SESSION_IN_PROGRESS with a null message
            // reaches the listener as "Assistance is already in progress".
            if (message == null) {
                message = deprecatedError.getMessage();
            }

            this.listener.onSupportError(deprecatedError.getError(), message);
        }

        // Runs whether or not the table had an entry, so new-style listeners also hear about types
        // with no legacy mapping.
        final AssistErrorListener listener = getErrorHandler();
        if(listener != null){
            // The anonymous event captures the final type parameter, and getError returns it.
            AssistErrorEvent event = new AssistErrorEvent() {
                @Override
                public AssistErrorListener.AssistError getError() {
                    return type;
                }
            };

            listener.onSupportError(event);
        }
    }

    private AssistErrorListener getErrorHandler() {
        return this.config.getErrorListener();
    }
}
