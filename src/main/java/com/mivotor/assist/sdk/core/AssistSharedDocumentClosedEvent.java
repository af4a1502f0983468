package com.mivotor.assist.sdk.core;

/**
 * Represents a "Shared Document Closed" event
 */
public interface AssistSharedDocumentClosedEvent {

    /**
     * Gets the Shared Document represented by this event
     *
     * @return The Shared Document
     */
    AssistSharedDocument getSharedDocument();

    /**
     * Gets the source which triggered the close event
     *
     * @return The source which triggered the close event
     */
    AssistSharedDocumentClosedSource getSource();
}
