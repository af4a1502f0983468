/*
 * Shows JPEG or PNG bytes as a shared image document by feeding them to a one-shot decode task and
 * opening the window that will receive the result.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.AsyncTask;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

public class DataUriImage extends AbstractImageDocument implements DataUriDocument {
    /**
     * Image MIME types this class handles.
     */
    public static final String[] CONTENT_TYPES = {"image/jpeg", "image/png"};

    private final AssistOverlayManager manager;

    public DataUriImage(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
        super(constraints);
        this.manager = manager;
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.IMAGE;
    }

    @Override
    public void loadDocument(byte[] contentBytes, final DisplayableSharedWindow window, final Context context) {
        final ImageOverlayBytes imageBytesOverlay = new ImageOverlayBytes(
                window, manager, context);

        initiateOverlay(imageBytesOverlay, contentBytes, window);
    }

    /**
     * Starts decoding before opening the window; the participant-join path waits on the task's
     * completion state, so the order of decode and join does not matter.
     */
    private void initiateOverlay(ImageOverlayBytes imageBytesOverlay, byte[] contentBytes, DisplayableSharedWindow window) {
        AsyncTask<?, Void, SharedImageData> decodeTask = imageBytesOverlay.
                execute(contentBytes);
        openTopicAndDisplay(decodeTask, imageBytesOverlay, window);
    }

    @Override
    public void handleError(final DisplayableSharedWindow window, final Context context) {
        final ImageOverlayBytes imageBytesOverlay = new ImageOverlayBytes(
                window, manager, context);
        // Passing null bytes makes the task skip decoding and return null, so the error overlay is
        // shown and sent instead.
        initiateOverlay(imageBytesOverlay, null, window);
    }

    /**
     * A fresh task is built for each load or error because an AsyncTask can execute only once.
     */
    private class ImageOverlayBytes extends ImageOverlay<byte[]> {

        private ImageOverlayBytes(final DisplayableSharedWindow window,
                                 final AssistOverlayManager overlayManager, final Context context) {
            super(window, overlayManager, context);
        }

        @Override
        protected byte[] getImageBytes(byte[]... params) {
            return params[0];
        }
    }
}
