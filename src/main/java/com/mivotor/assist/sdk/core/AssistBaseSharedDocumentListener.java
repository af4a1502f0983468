package com.mivotor.assist.sdk.core;

/**
 * Serves as a base class to be extended by listeners having more specific doc shares requirements
 */
public interface AssistBaseSharedDocumentListener {

    /**
     * We call this method when there is an error with the document we are sharing.
     *
     * @param document the document we are sharing.
     */
    void onError(final AssistSharedDocument document);

    /**
     * When we are required to stop sharing a document.
     *
     * @param event the event describing the closed document.
     */
    void onDocumentClosed(final AssistSharedDocumentClosedEvent event);
}
