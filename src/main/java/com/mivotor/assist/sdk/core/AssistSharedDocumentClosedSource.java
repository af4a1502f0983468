package com.mivotor.assist.sdk.core;

/**
 * Represents the source(actor) responsible for closing the Shared Document on
 * the remote end
 */
public enum AssistSharedDocumentClosedSource {

    /**
     * Close triggered by agent
     */
    AGENT,

    /**
     * Close triggered by user
     */
    CONSUMER,

    /**
     * Close triggered by agent ending support session
     */
    END_SUPPORT
}
