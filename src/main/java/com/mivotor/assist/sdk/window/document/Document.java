/*
 * Contract for a shared document: error handling, closing, type reporting, and success or error
 * callbacks that carry the overlay shown.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

public interface Document {

    interface DocumentListener {
        void success(AssistOverlay overlay);

        void error(AssistOverlay overlay);
    }

    void handleError(DisplayableSharedWindow window, Context context);

    void loading();

    void closeDocument(boolean isLocalClose);

    void setDocumentListener(DocumentListener documentListener);

    DocumentType getDocumentType();
}
