/*
 * Immutable pair of a closed document handle and the reason it closed. BaseHandler builds one with
 * a ClosedSharedDocument and a source, CONSUMER, AGENT or END_SUPPORT, that it picks when the
 * overlay closes.
 */
package com.mivotor.assist.sdk.window.document.api;

import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedEvent;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedSource;

public class SharedDocumentClosedEvent implements AssistSharedDocumentClosedEvent {

    private final AssistSharedDocument sharedDocument;
    private final AssistSharedDocumentClosedSource source;

    public SharedDocumentClosedEvent(AssistSharedDocument sharedDocument,
                                     AssistSharedDocumentClosedSource source) {

        this.sharedDocument = sharedDocument;
        this.source = source;
    }

    @Override
    public AssistSharedDocument getSharedDocument() {
        return sharedDocument;
    }

    @Override
    public AssistSharedDocumentClosedSource getSource() {
        return source;
    }
}
