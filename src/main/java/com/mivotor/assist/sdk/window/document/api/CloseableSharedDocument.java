/*
 * Handle given to application listeners for an open shared document. close asks the wrapped
 * document to close with localInitiator set to true. Identity comes only from the SharedItem's id,
 * which equals and hashCode both use, so two wrappers around items with the same id compare equal.
 */
package com.mivotor.assist.sdk.window.document.api;

import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.window.document.Document;
import com.mivotor.assist.sdk.window.document.handlers.SharedItem;

public class CloseableSharedDocument implements AssistSharedDocument {

    private final Document document;
    private final SharedItem item;

    public CloseableSharedDocument(Document document,
                                   SharedItem item) {

        this.document = document;
        this.item = item;
    }

    @Override
    public void close() {
        // true is passed as localInitiator; WebLink, for one, hands it on to its overlay's close.
        document.closeDocument(true);
    }

    @Override
    public int getId() {
        return item.getId();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o != null) {

            if (o instanceof CloseableSharedDocument) {
                CloseableSharedDocument doc = (CloseableSharedDocument) o;

                // Only the ids are compared; a ClosedSharedDocument with the same id is not equal
                // because it fails the instanceof check.
                result = doc.getId() == this.getId();
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return item.getId();
    }
}
