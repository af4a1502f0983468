package com.mivotor.assist.sdk.config.impl;

import com.mivotor.assist.sdk.core.AssistBaseSharedDocumentListener;
import com.mivotor.assist.sdk.core.AssistSharedDocument;

/**
 * The AssistSharedDocumentReceivedListener interface allows the developer to handle the receiving
 * of shared document containing mobile content.
 */
public interface AssistSharedDocumentReceivedListener extends AssistBaseSharedDocumentListener {

    /**
     * When a mobile shared document has been received, we call this method,
     * passing along the shared document object which contains a link to the mobile rendered content.
     *
     * @param document mobile content we have received
     */
    void onDocumentReceived(final AssistSharedDocument document);

}
