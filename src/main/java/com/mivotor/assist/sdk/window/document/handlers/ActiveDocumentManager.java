/*
 * Holds at most one current Document, with every access under one lock. closeActiveDocument calls
 * closeDocument while still holding the lock, so a concurrent set or get waits until the close
 * returns. The reference is not cleared by closing, so getActiveDocument returns the closed
 * document until setActiveDocument replaces it.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.sdk.window.document.Document;

public class ActiveDocumentManager {

    private Document document;

    private final Object lock = new Object();

    public Document getActiveDocument() {
        synchronized (lock) {
            return document;
        }
    }

    public void setActiveDocument(Document document) {
        synchronized (lock) {
            this.document = document;
        }
    }

    public void closeActiveDocument(boolean localInitiator) {

        synchronized (lock) {

            if (document != null) {
                document.closeDocument(localInitiator);
            }
        }
    }
}
