/*
 * Handle given to listeners after a document has closed: it reports the SharedItem's id, and close
 * always throws IllegalStateException. Without an equals override it compares by object identity,
 * unlike CloseableSharedDocument.
 */
package com.mivotor.assist.sdk.window.document.api;

import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.window.document.handlers.SharedItem;

public class ClosedSharedDocument implements AssistSharedDocument {

    private final SharedItem item;

    public ClosedSharedDocument(SharedItem item) {
        this.item = item;
    }

    @Override
    public void close() {
        throw new IllegalStateException("Can't call close an a document that has already been closed");
    }

    @Override
    public int getId() {
        return item.getId();
    }
}
