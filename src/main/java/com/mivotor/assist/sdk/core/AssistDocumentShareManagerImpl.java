/*
 * Shares a document into an active cobrowse session, either from a URL or from an input stream.
 * Both public share methods first check, under the lock, that an AED manager is set, that it has a
 * screen-share window, and that the window's topic is joined with at least one agent present; then
 * they take that window's push-document handler. URL documents go straight to the URL handler.
 * Stream documents are registered with the data-URI handler first, then read fully on a new thread
 * and handed over through documentReady or handleError. setAedManager must be called before
 * sharing; after destroy clears the manager, every share call throws AssistNotInCobrowseException.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.aed.impl.AgentUtil;
import com.mivotor.assist.sdk.aed.impl.AssistAEDManager;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.core.exceptions.AssistInvalidContentTypeException;
import com.mivotor.assist.sdk.core.exceptions.AssistNotInCobrowseException;
import com.mivotor.assist.sdk.window.ScreenShareWindow;
import com.mivotor.assist.sdk.window.document.handlers.DataUriHandler;
import com.mivotor.assist.sdk.window.document.handlers.LocalSharedItem;
import com.mivotor.assist.sdk.window.document.handlers.PushDocumentHandler;
import com.mivotor.assist.sdk.window.document.handlers.UrlHandler;
import com.mivotor.assist.sdk.window.impl.AbstractSharedWindow;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * This class implements {@link AssistDocumentShareManager}.
 *
 * @see AssistDocumentShareManager
 */
class AssistDocumentShareManagerImpl implements AssistDocumentShareManager {
    private AssistAEDManager aedManager;
    /**
     * Guards aedManager, and makes the shareability check and the window lookup one step as seen
     * by setAedManager and destroy.
     */
    private final Object lock = new Object();

    public AssistDocumentShareManagerImpl() {}

    public AssistAEDManager getAedManager() {
        synchronized (lock) {
            return aedManager;
        }
    }

    public void setAedManager(AssistAEDManager aedManager) {
        synchronized (lock) {
            this.aedManager = aedManager;
        }
    }

    public void destroy() {
        synchronized (lock) {
            this.aedManager = null;
        }
    }

    @Override
    public void shareDocument(InputStream stream, String contentType, AssistSharedDocumentListener listener) throws AssistNotInCobrowseException, AssistInvalidContentTypeException {
        loadAndShareDocument(stream, contentType, listener);
    }

    @Override
    public void shareDocumentUrl(URL url, String contentType, AssistSharedDocumentListener listener) throws AssistNotInCobrowseException, AssistInvalidContentTypeException {
        loadAndShareDocument(url, contentType, listener);
    }

    /**
     * Walks manager, screen manager, window and topic, and returns false at the first null link.
     * It needs the topic to be joined and AgentUtil to report an agent in it. It is called while
     * lock is held; getAedManager takes the same monitor again, which Java's reentrant locks
     * allow.
     */
    private boolean isDocumentShareable() {
        AssistAEDManager aedManager = getAedManager();

        if (aedManager != null) {
            AssistAEDScreenManager aedScreenManager = aedManager
                    .getAedScreenManager();

            if (aedScreenManager != null) {
                ScreenShareWindow window = aedScreenManager.getScreenShareWindow();

                if (window != null) {
                    if (window.getTopic() != null) {
                        if (window.getTopic().isJoined() && AgentUtil.isAnyAgentInTopic(window.getTopic())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void loadAndShareDocument(URL url, String contentType, AssistBaseSharedDocumentListener listener) throws AssistNotInCobrowseException, AssistInvalidContentTypeException {
        AbstractSharedWindow sharedWindow;
        // The check and the lookup share one lock hold, so the window read below comes from the
        // same manager that passed the check. The handler calls after the block run outside the
        // lock.
        synchronized (lock) {
            if (!isDocumentShareable()) {
                throw new AssistNotInCobrowseException("Not in cobrowse");
            }

            // The cast requires the screen-share window to be an AbstractSharedWindow; any other
            // type throws ClassCastException here.
            sharedWindow =  (AbstractSharedWindow) getAedManager().getAedScreenManager().getScreenShareWindow();
        }
        PushDocumentHandler pushDocumentHandler = sharedWindow.getPushDocumentHandler();

        UrlHandler urlHandler = pushDocumentHandler.getUrlHandler();

        // A fresh item carrying the caller's content type is built for every share request.
        LocalSharedItem item = new LocalSharedItem(contentType);
        urlHandler.handleLocalUrlDocument(url.toString(), item, listener);
    }

    private void loadAndShareDocument(InputStream inputStream, String contentType, AssistBaseSharedDocumentListener listener) throws AssistNotInCobrowseException, AssistInvalidContentTypeException {
        AbstractSharedWindow sharedWindow;
        synchronized (lock) {
            if (!isDocumentShareable()) {
                throw new AssistNotInCobrowseException("Not in cobrowse");
            }

            sharedWindow =  (AbstractSharedWindow) getAedManager().getAedScreenManager().getScreenShareWindow();
        }
        PushDocumentHandler pushDocumentHandler = sharedWindow.getPushDocumentHandler();

        final DataUriHandler dataUriHandler = pushDocumentHandler.getDataUriHandler();

        // As in the URL path, a new item holding the content type is made per call.
        LocalSharedItem item = new LocalSharedItem(contentType);
        // The item is registered on the caller's thread before reading starts, so the handler
        // already knows it when documentReady or handleError arrives from the background thread.
        dataUriHandler.handleLocalDataUriDocument(item, listener);

            // Do the data reading on a background thread - we don't want to block the caller
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {

                // The stream is read in 64 KiB chunks until read returns -1, and the whole
                // document is buffered in memory. For example, a 150,000-byte stream takes three
                // reads of 65536, 65536 and 18928 bytes.
                byte[] temp = new byte[65536];
                int readSize;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                BufferedInputStream reader = new BufferedInputStream(inputStream);
                try {
                    while ((readSize = reader.read(temp)) >= 0) {
                        outputStream.write(temp, 0, readSize);
                    }
                    byte[] fullData = outputStream.toByteArray();
                    reader.close();
                    outputStream.close();


                    // This runs only once the stream has been read to its end. Any IOException
                    // during reading skips it and reports handleError instead, so the handler gets
                    // exactly one of the two calls.
                    dataUriHandler.documentReady(-1, fullData);
                } catch (IOException e) {
                    dataUriHandler.handleError();
                } finally {
                    try {
                        // The reader, and with it the caller's stream, is closed on both the
                        // success and the error path; failures on close are ignored.
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        // The method returns as soon as the thread starts, and the result reaches the handler only
        // through the callbacks above.
        runner.start();
    }
}
