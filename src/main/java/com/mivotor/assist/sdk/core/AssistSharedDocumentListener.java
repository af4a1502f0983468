package com.mivotor.assist.sdk.core;

/**
 * Listens for Shared Documents being opened event
 * 
 */
public interface AssistSharedDocumentListener extends AssistBaseSharedDocumentListener {

    /**
     * Fired when a Shared Document is opened
     *
     * @param document The Shared Document that was opened
     */
    void onOpened(AssistSharedDocument document);

}
