package com.mivotor.assist.sdk.config.impl;

/**
 * Handles a received shared document by calling acceptDocument or rejectDocument on the given
 * event.
 */
public interface AssistSharedDocumentAuth {
    /**
     * To be invoked when we receive a
     * {@code AssistSharedDocumentReceivedListener#onDocumentReceived(AssistSharedDocument document)}
     * event. Allows the accepting or rejecting of a shared document containing mobile content.
     *
     * @param event to be used primarily for either accepting or rejecting the shared document request.
     */
    void handleSharedDocumentAuth(AssistSharedDocumentAuthEvent event);
}
