/*
 * Shows a web page in an interactive overlay attached to a shared window. The connection is used
 * only for its URL string, which is passed when the window is opened. When the window reports it
 * is open, work moves to the main thread: the overlay is created, stored under the lock, linked to
 * the window and given a view-change monitor. The URL is then displayed and success reported, or
 * error reported if the URL is null. Participant joins call participantHasJoined while the overlay
 * is showing. The lock guards the overlay and the listener, which closeDocument and the setters
 * reach from other threads.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.AssistInteractiveOverlay;
import com.mivotor.assist.sdk.overlay.impl.OverlayViewChangedMonitor;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

import java.net.HttpURLConnection;

public class WebLink implements UrlDocument {

    /**
     * Must be set before the window opens, because the main-thread task calls success or error on
     * it directly.
     */
    private Document.DocumentListener documentListener;

    private final AssistOverlayManager manager;
    private final AssistSharedDocumentViewConstraints constraints;

    /**
     * Null until the onOpened task creates it; read and written only under lock.
     */
    private AssistInteractiveOverlay overlay;

    private final Object lock = new Object();

    public WebLink(AssistOverlayManager manager,
                   AssistSharedDocumentViewConstraints constraints) {

        this.manager = manager;
        this.constraints = constraints;
    }

    /**
     * Passed both to the window's chunked image scaling and to the OverlayViewChangedMonitor, so
     * the two use the same factor.
     */
    public static final int WEB_LINK_SCALE_FACTOR = 2;

    @Override
    public void loading() {
        // not used
    }

    @Override
    public void loadDocument(HttpURLConnection linkData,
                             DisplayableSharedWindow sharedWindow,
                             Context context)
    {
        // A null connection leaves url null, which makes the opened window take the error branch.
        String url = null;

        if (linkData != null) {
            url = linkData.getURL().toString();
        }

        loadDocument(sharedWindow, context, url);
    }

    private void loadDocument(final DisplayableSharedWindow sharedWindow, Context context, String url)
    {
        final String fullUrl = url;

        sharedWindow.open(new OverlayViewSendingAssistAEDListener()
        {

            @Override
            public void onOpened(final SharedWindow window)
            {
                // Overlay work is done on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AssistInteractiveOverlay overlay;

                        // Creation and assignment happen together under the lock, so closeDocument
                        // finds either no overlay or the finished one.
                        synchronized (lock) {
                            overlay = WebLink.this.manager.addWebOverlay(constraints);

                            WebLink.this.overlay = overlay;
                        }

                        // The scale factor is set on the window before the window is linked to the
                        // overlay.
                        window.setChunkedImageScaleFactor(WEB_LINK_SCALE_FACTOR);

                        ((DisplayableSharedWindow) window).linkWithOverlayAndSendImage(overlay, false);

                        overlay.setOnViewChangedListener(new OverlayViewChangedMonitor(window, manager, WEB_LINK_SCALE_FACTOR));

                        // Both branches run after the overlay is created and linked, so the
                        // listener is always given a real overlay; BaseHandler's listener adds its
                        // close listener to it.
                        if (fullUrl != null) {
                            overlay.displayData(fullUrl);

                            getDocumentListener().success(WebLink.this.overlay);
                        } else {
                            getDocumentListener().error(WebLink.this.overlay);
                        }
                    }
                });
            }

            @Override
            public void onParticipantJoined(AEDParticipant participantData, AEDTopic topicData)
            {
                // Only applied if the overlay is showing
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AssistInteractiveOverlay overlay;

                        synchronized (lock)
                        {
                            // Only the read is locked; isShowing and participantHasJoined run
                            // after the lock is released.
                            overlay = WebLink.this.overlay;
                        }

                        // Joins that arrive before onOpened has created the overlay, or while it
                        // is hidden, are ignored.
                        if ( (overlay != null) && overlay.isShowing())
                        {
                            DisplayableSharedWindow displayableWindow = sharedWindow;

                            participantHasJoined(overlay, displayableWindow);
                        }
                    }
                });

            }
        });
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.WEB_LINK;
    }

    @Override
    public void closeDocument(boolean localInitiator) {
        synchronized (lock) {
            // The overlay is created in onOpened. Before that, overlay is null and there is nothing to close.
            if (overlay != null) {
                overlay.close(localInitiator);
            }
        }
    }

    @Override
    public void handleError(final DisplayableSharedWindow sharedWindow,
                            Context context) {

        // Goes through the same window-opening path with a null URL, so the listener's error
        // callback fires once the window opens.
        loadDocument(sharedWindow, context, null);
    }

    @Override
    public void setDocumentListener(Document.DocumentListener documentListener) {

        synchronized (lock) {
            this.documentListener = documentListener;
        }
    }

    private Document.DocumentListener getDocumentListener() {

        synchronized (lock) {
            return documentListener;
        }
    }

}
