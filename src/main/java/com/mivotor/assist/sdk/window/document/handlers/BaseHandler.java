/*
 * Common base for handlers of shared documents pushed on a topic. It builds closeable, movable
 * display windows for the topic, and asks the user to accept a document either with an
 * accept/reject dialog on the UI thread or through the configured auth handler on a background
 * thread. setupDocumentListener connects a document's success and error callbacks to the
 * SharedItem's status and to the application's listener. On either outcome it attaches an overlay
 * listener, so a later close reaches the application as a SharedDocumentClosedEvent. Every
 * application callback in this class runs on the handler's thread pool, not on the thread that
 * raised the event.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuthEvent;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener;
import com.mivotor.assist.sdk.core.AssistBaseSharedDocumentListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedSource;
import com.mivotor.assist.sdk.core.AssistSharedDocumentListener;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.document.Document;
import com.mivotor.assist.sdk.window.document.api.CloseableSharedDocument;
import com.mivotor.assist.sdk.window.document.api.ClosedSharedDocument;
import com.mivotor.assist.sdk.window.document.api.SharedDocumentClosedEvent;
import com.mivotor.assist.sdk.window.impl.DocumentType;
import com.mivotor.assist.sdk.window.impl.SharedWindowBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class BaseHandler {

    private static final String TAG = BaseHandler.class.getSimpleName();

    private final AssistCore core;
    private final AssistConfig assistConfig;
    /**
     * Supplies the topic used both to build windows and to record the item's success or error.
     */
    private final PushDocumentHandler.TopicData topicData;

    /**
     * A cached pool creates threads as needed and reuses idle ones; it belongs to this handler and
     * runs the auth override and all application listener calls.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    BaseHandler(AssistCore core,
                AssistConfig assistConfig,
                PushDocumentHandler.TopicData topicData) {

        this.core = core;
        this.assistConfig = assistConfig;
        this.topicData = topicData;
    }

    protected AssistCore getCore() {
        return core;
    }

    protected PushDocumentHandler.TopicData getTopicData() {
        return topicData;
    }

    protected AssistConfig getConfig() {
        return assistConfig;
    }

    /**
     * The window is always closeable, displayable and movable, and resizable only when the
     * document type allows it; the cast expects the builder to return a DisplayableSharedWindow
     * when displayable is set.
     */
    protected DisplayableSharedWindow getNewDocumentWindow(DocumentType docType) {

        SharedWindowBuilder builder = new SharedWindowBuilder();

        builder.setCloseable(true)
            .setDisplayable(true)
            .setMoveable(true)
            .setResizeable(docType.isResizeable());

        return (DisplayableSharedWindow)builder.create(topicData.getTopic(), core, assistConfig);
    }

    /**
     * The dialog is built and shown inside runOnUiThread because Android dialogs must be created
     * and shown on the UI thread; the two click listeners receive the user's choice.
     */
    protected void handleSharedDocumentAuthDefault(final DialogInterface.OnClickListener accept, final DialogInterface.OnClickListener reject) {

        Log.i(TAG, "handleSharedDocumentAuthDefault");

        getCore().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = createAcceptRejectDocumentDialog(accept, reject);

                dialog.show();
            }
        });
    }

    /**
     * The configured auth handler runs on the pool, so it can take its time without blocking the
     * caller.
     */
    protected void handleSharedDocumentAutheOverride(final AssistSharedDocumentAuthEvent event) {
        executorService.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        BaseHandler.this.getConfig().getSharedDocumentAuthHandler().handleSharedDocumentAuth(event);
                    }
                });
    }

    /**
     * The closed listener built here is shared by the success and error paths of one document.
     */
    private OverlayListener getOverlayListener(final AssistBaseSharedDocumentListener listener,
                                               final SharedItem sharedItem) {

        OverlayListener overlayListener = new SharedDocumentClosedListener() {

            @Override
            public void onOverlayClosed(final boolean localInitiator) {

                // With no application listener, closes are not reported at all.
                if (listener != null) {
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {

                            AssistSharedDocumentClosedSource source;

                            // Application shutdown takes precedence: a local close during shutdown
                            // is reported as END_SUPPORT, not CONSUMER.
                            if (getCore().isApplicationStopping()) {
                                source = AssistSharedDocumentClosedSource.END_SUPPORT;
                            } else if (localInitiator) {
                                source = AssistSharedDocumentClosedSource.CONSUMER;
                            } else {
                                source = AssistSharedDocumentClosedSource.AGENT;
                            }

                            // The listener receives a ClosedSharedDocument, so a later close call
                            // on it throws rather than trying to close the document again.
                            SharedDocumentClosedEvent event = new SharedDocumentClosedEvent(new ClosedSharedDocument(sharedItem), source);

                            listener.onDocumentClosed(event);
                        }
                    });
                }
            }
        };

        return overlayListener;
    }

    protected void setupDocumentListener(Document document,
                                         final SharedItem sharedItem,
                                         final AssistBaseSharedDocumentListener listener) {
        final OverlayListener overlayListener = getOverlayListener(listener, sharedItem);
        // One handle is built for each document and passed to both the error callback and the
        // success callback.
        final AssistSharedDocument apiDocumentEvent = new CloseableSharedDocument(document, sharedItem);

        document.setDocumentListener(new Document.DocumentListener() {

            @Override
            public void error(final AssistOverlay overlay) {
                // The item status is recorded first, even when there is no application listener.
                sharedItem.error(getTopicData().getTopic());

                if (listener != null) {
                    // The close listener is attached only when there is an application listener to
                    // tell.
                    overlay.addOverlayListener(overlayListener);

                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(apiDocumentEvent);
                        }
                    });
                }
            }

            @Override
            public void success(final AssistOverlay overlay) {
                sharedItem.success(getTopicData().getTopic());

                if (listener != null) {
                    overlay.addOverlayListener(overlayListener);

                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // AssistSharedDocumentReceivedListener is checked first, so a listener
                            // of both types gets only onDocumentReceived, and a listener of
                            // neither type gets no success call.
                            if(listener instanceof AssistSharedDocumentReceivedListener)
                            {
                                AssistSharedDocumentReceivedListener sharedDocReceivedListener = (AssistSharedDocumentReceivedListener)listener;
                                sharedDocReceivedListener.onDocumentReceived(apiDocumentEvent);
                            }
                            else if(listener instanceof AssistSharedDocumentListener)
                            {
                                AssistSharedDocumentListener sharedDocListener = (AssistSharedDocumentListener)listener;
                                sharedDocListener.onOpened(apiDocumentEvent);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The builder uses the current activity, because an Android dialog needs an activity context,
     * while the text is read from the application context's resources, looked up by name through
     * ResourceHelper.
     */
    protected AlertDialog createAcceptRejectDocumentDialog(DialogInterface.OnClickListener acceptListener, DialogInterface.OnClickListener rejectListener) {
        Context context = core.getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(core.getCurrentActivity());

        String requestScreenShareMessage = context.getResources().getString(ResourceHelper.getStringId(context, "authorize_shared_document_message"));
        String allowScreenShareButtonText = context.getResources().getString(ResourceHelper.getStringId(context, "allow_shared_document_button_text"));
        String rejectScreenShareButtonText = context.getResources().getString(ResourceHelper.getStringId(context, "reject_shared_document_button_text"));


        builder.setMessage(requestScreenShareMessage)
                .setPositiveButton(allowScreenShareButtonText,acceptListener)
                .setNegativeButton(rejectScreenShareButtonText, rejectListener);

        return builder.create();
    }

}
