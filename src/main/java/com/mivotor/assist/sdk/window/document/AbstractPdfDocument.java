package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistDocumentOverlay;
import com.mivotor.assist.sdk.overlay.impl.OverlayViewChangedMonitor;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Shows a PDF, passed as a Base64 string, in a document overlay and streams that overlay to agents
 * through a shared window. openWindow opens the window with a listener. When the window opens,
 * displayWindow builds or reuses the overlay, shows the data or an error, links it to the window
 * and installs a view-change monitor. When a participant joins, the overlay's rendered view is
 * sent as a chunked image. docOverlay is the overlay shared by these steps and by closeDocument,
 * and both callbacks do their work on the main thread.
 */
public abstract class AbstractPdfDocument implements Document {
    /**
     * Passed both to setChunkedImageScaleFactor and to the view-change monitor, so both send paths
     * use the same scale.
     */
    private static final int PDF_SCALE_FACTOR = 2;
    private static final String TAG = AbstractPdfDocument.class.getSimpleName();

    private final AssistOverlayManager manager;
    private AssistDocumentOverlay docOverlay;
    private AtomicReference<DocumentListener> documentListener = new AtomicReference<DocumentListener>(null);
    private final AssistSharedDocumentViewConstraints constraints;

    public AbstractPdfDocument(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
        this.manager = manager;
        this.constraints = constraints;
    }

    protected String getAsBase64(byte[] pdfSrc) {
        // NO_WRAP keeps the Base64 output on one line with no newline characters.
        return new String(Base64.encode(pdfSrc, Base64.NO_WRAP));
    }

    @Override
    public void handleError(final DisplayableSharedWindow window, final Context context) {
        Log.e(TAG, "Handling error for pdf document");

        // Need to make sure overlay only created once
        AssistDocumentOverlay o = getOverlay();
        // If the overlay exists nothing is done; otherwise it is created first and opened with
        // success false, so displayWindow later reuses it and shows the error instead of making
        // another.
        if (o == null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AssistOverlay assistOverlay = createOverlay();
                    openWindow(window, null, false);

                    if (documentListener.get() != null) {
                        documentListener.get().error(assistOverlay);
                    }
                }
            });
        }
    }


    @Override
    public void setDocumentListener(DocumentListener documentListener) {
        this.documentListener.set(documentListener);
    }

    /**
     * Replaces docOverlay each time; displayWindow calls it on every successful display.
     */
    private AssistDocumentOverlay createOverlay() {
        this.docOverlay = manager.addDocumentOverlay(this.constraints);
        return docOverlay;
    }

    @Override
    public void closeDocument(final boolean isLocalClose) {

        // Checked at call time, so an overlay created afterwards is not closed by this call.
        if (docOverlay != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    docOverlay.close(isLocalClose);
                }
            });
        }
    }

    @Override
    public void loading() {
        // NoOp
        return;
    }

    /**
     * Both callbacks post to the main looper, so overlay creation and view access happen on the UI
     * thread whatever thread delivers the events; a join that arrives before the overlay exists
     * sends nothing.
     */
    protected void openWindow(final SharedWindow window,
                              final String dataURI, final boolean success) {
        final Handler handler = new Handler(Looper.getMainLooper());
        OverlayViewSendingAssistAEDListener listener = new OverlayViewSendingAssistAEDListener() {
            @Override
            public void onParticipantJoined(AEDParticipant arg0, AEDTopic arg1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AssistDocumentOverlay overlay = getOverlay();

                        if (overlay != null) {
                            participantHasJoined(overlay, window);
                        }
                    }
                });
            }

            @Override
            public void onOpened(final SharedWindow window) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayWindow(window, dataURI, success);
                    }
                });
            }
        };

        window.open(listener);
    }

    protected void openWindow(final SharedWindow window, final String dataURI) {
        openWindow(window, dataURI, true);
    }

    private void displayWindow(SharedWindow window, String dataURI, boolean success) {
        window.setChunkedImageScaleFactor(PDF_SCALE_FACTOR);
        // Example: handleError already created the overlay and passes success false, so that
        // overlay is reused; with success true a new overlay is always created.
        final AssistDocumentOverlay overlay = (!success && getOverlay() != null) ? getOverlay() : createOverlay();
        Log.i(TAG, "Attempting to display pdf document");
        if (success) {
            overlay.displayData(dataURI);
            if (documentListener.get() != null) {
                documentListener.get().success(overlay);
            }
        } else {
            overlay.displayError();
        }

        // Requires the window to implement DisplayableSharedWindow; any other SharedWindow throws
        // ClassCastException here.
        DisplayableSharedWindow displayableSharedWindow = (DisplayableSharedWindow) window;
        displayableSharedWindow.linkWithOverlayAndSendImage(getOverlay(), true);

        getOverlay().setOnViewChangedListener(new OverlayViewChangedMonitor(window, manager, PDF_SCALE_FACTOR));
    }

    protected AssistDocumentOverlay getOverlay() {
        return docOverlay;
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.PDF;
    }
}
