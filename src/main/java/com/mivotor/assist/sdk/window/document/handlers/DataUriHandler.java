/*
 * Handles documents whose bytes come over the session, choosing PDF or image by content type. An
 * agent push reaches documentPushRequested through PushDocumentOverWebsocketExpression, and the
 * user or a configured auth handler then accepts or rejects it. Acceptance closes whatever is
 * active in the shared ActiveDocumentManager, creates an empty document and marks it loading. The
 * bytes arrive later in documentReady and are rendered only if that document is still the active
 * one. Local documents skip the prompt and go straight to acceptance.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import android.content.DialogInterface;

import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.agent.messages.PushDocumentOverWebsocketExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuthEvent;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener;
import com.mivotor.assist.sdk.core.AssistBaseSharedDocumentListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.exceptions.AssistInvalidContentTypeException;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.document.DataUriDocument;
import com.mivotor.assist.sdk.window.document.Document;

public class DataUriHandler extends BaseHandler
        implements PushDocumentOverWebsocketExpression.PushedDocumentReadyListener, Handler {

    /**
     * Guards the document field, which is written when a push is accepted and read when bytes
     * arrive or an error is shown.
     */
    private final Object lock = new Object();
    /**
     * Shared with the URL handlers built alongside it, so accepting either kind of document closes
     * the other kind's active document.
     */
    private final ActiveDocumentManager activeDocumentManager;
    private DataUriDocument document;

    public DataUriHandler(AssistCore core, AssistConfig assistConfig, PushDocumentHandler.TopicData topicData, ActiveDocumentManager documentCache) {
        super(core, assistConfig, topicData);
        this.activeDocumentManager = documentCache;
    }

    @Override
    public void listenForMessages(MessageInterpreter messageInterpreter) {
        messageInterpreter.addMessageExpression(new PushDocumentOverWebsocketExpression(this));
    }

    @Override
    public void documentPushRequested(
            final SharedItem sharedItem) {
        if(sharedItem.isValidType()) {
            // A configured auth handler replaces the default accept/reject dialog, and its
            // callbacks route to the same accept and reject paths the dialog buttons use.
            if(getConfig().getSharedDocumentAuthHandler() != null) {
                AssistSharedDocumentAuthEvent authEvent = new AssistSharedDocumentAuthEvent() {
                    @Override
                    public void rejectDocument() {
                        rejectDataUriDocument(sharedItem);
                    }

                    @Override
                    public void acceptDocument() {
                        acceptDataUriDocumentFromAgent(sharedItem, false);
                    }
                };
                handleSharedDocumentAutheOverride(authEvent);
            } else {
                handleSharedDocumentAuthDefault(getAcceptClickHandler(sharedItem), getRejectClickHandler(sharedItem));
            }
        } else {
            rejectDataUriDocument(sharedItem);
        }
    }

    /**
     * Entry for an app-supplied document: no prompt, no accept message, and the given listener
     * replaces the config's; an invalid type is thrown rather than rejected.
     */
    public void handleLocalDataUriDocument(SharedItem sharedItem,
                                           AssistBaseSharedDocumentListener listener) throws AssistInvalidContentTypeException {
        if (sharedItem.isValidType()) {
            acceptDataUriDocument(sharedItem, listener, true);
        } else {
            throw new AssistInvalidContentTypeException("Invalid content type " + sharedItem.getContentType(),
                    sharedItem.getContentType());
        }
    }

    @Override
    public void documentReady(int docSpaceBaseMessageId, byte[] data) {
        DataUriDocument document = getDocument();

        // Bytes are dropped if no document was accepted or if a newer document of either kind has
        // since become active, so stale data never renders into a replacement.
        if(document != null && document == activeDocumentManager.getActiveDocument()) {
            DisplayableSharedWindow window = getNewDocumentWindow(document.getDocumentType());

            document.loadDocument(data, window, getCore().getApplicationContext());
        }
    }

    /**
     * Sends the accept code before building the document, then takes the listener from the config;
     * isLocal is only passed on to closing the previous document.
     */
    private void acceptDataUriDocumentFromAgent(SharedItem sharedItem, boolean isLocal) {
        sharedItem.accept(getTopicData().getTopic());

        AssistSharedDocumentReceivedListener listener = getConfig().getSharedDocumentReceivedListener();

        acceptDataUriDocument(sharedItem, listener, isLocal);
    }

    private void acceptDataUriDocument(SharedItem sharedItem,
            AssistBaseSharedDocumentListener listener, boolean isLocal) {
        closePreviousDocument(isLocal);

        DataUriDocument document = createNewDocument(sharedItem);

        if (document != null) {
            setupDocumentListener(document, sharedItem, listener);
        }
    }

    private void closePreviousDocument(boolean isLocal) {
        activeDocumentManager.closeActiveDocument(isLocal);
    }

    /**
     * Matches the content type exactly but case-insensitively; the result is stored as active and
     * current even when null, and a non-null document sits in its loading state until
     * documentReady supplies the bytes.
     */
    public DataUriDocument createNewDocument(SharedItem sharedItem) {
        DataUriDocument newDoc = DocumentFactory.getDocumentFromContentType(getConfig().getSharedDocumentViewConstraints(), getCore().getOverlayManager(), sharedItem.getContentType());
        activeDocumentManager.setActiveDocument(newDoc);
        setDocument(newDoc);

        if(newDoc != null) {
            newDoc.loading();
        } else {
            handleError();
        }
        return newDoc;
    }

    public void handleError() {
        Document document = getDocument();

        if(document != null) {
            DisplayableSharedWindow window = getNewDocumentWindow(document.getDocumentType());
            document.handleError(window, getCore().getApplicationContext());
        }
    }

    private void setDocument(DataUriDocument document) {
        synchronized (lock) {
            this.document = document;
        }
    }

    private DataUriDocument getDocument() {
        synchronized (lock) {
            return document;
        }
    }

    protected DialogInterface.OnClickListener getAcceptClickHandler(final SharedItem sharedItem) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                acceptDataUriDocumentFromAgent(sharedItem, false);
            }
        };
    }

    private void rejectDataUriDocument(SharedItem sharedItem) {
        sharedItem.reject(getTopicData().getTopic());
    }

    protected DialogInterface.OnClickListener getRejectClickHandler(final SharedItem sharedItem) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rejectDataUriDocument(sharedItem);
            }
        };
    }
}
