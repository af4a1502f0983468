/*
 * Decodes shared image bytes off the main thread, shows them as an image or error overlay, and
 * sends that overlay to agents through a shared window. A subclass supplies the bytes via
 * ImageOverlay.getImageBytes, executes the task and calls openTopicAndDisplay, and onPostExecute
 * then stores the overlay and reports to the DocumentListener. Each participant join registers a
 * completion listener that sends the overlay once decoding has finished, whichever of the two
 * happens first. One lock guards the overlay and the task's completion state.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

public abstract class AbstractImageDocument implements Document {
    private static final String TAG = AbstractImageDocument.class.getSimpleName();

    /**
     * Because ImageOverlay is an inner class, its listener and complete flag share this lock with
     * the overlay field, so a decode finishing and a join arriving cannot miss each other.
     */
    private final Object lock = new Object();
    private final AssistSharedDocumentViewConstraints constraints;

    private DocumentListener documentListener;
    private AssistOverlay overlay;

    public AbstractImageDocument(AssistSharedDocumentViewConstraints constraints) {
        this.constraints = constraints;
    }

    @Override
    public void loading() {
        return;
    }

    public void handleError() {
        Log.e(TAG, "Handling error for image document");
        if (this.documentListener != null) {
            documentListener.error(overlay);
        }
    }

    @Override
    public void closeDocument(final boolean isLocalClose) {

        // Runs the close on the UI thread; the overlay is read when the runnable runs, so a close
        // requested before decoding ends closes nothing.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AssistOverlay current = getOverlay();
                if (current != null) {
                    current.close(isLocalClose);
                }
            }
        });
    }

    private AssistOverlay getOverlay() {
        synchronized (lock) {
            return overlay;
        }
    }

    /**
     * An agent joining after decode gets the image immediately; one joining earlier gets it when
     * onPostExecute fires the registered listener.
     */
    public void openTopicAndDisplay(final AsyncTask<?, Void, SharedImageData> decodeTask,
            final ImageOverlay<?> imageOverlay, final DisplayableSharedWindow window) {
        window.open(new AssistAEDListenerWrapper() {
            @Override
            public void onParticipantJoined(AEDParticipant participant,
                    AEDTopic topic) {
                Log.i(TAG, "IMG participant joined" + participant.getId());

                imageOverlay.setCompletionListener(new CompletionListener() {

                    @Override
                    public void complete() {
                        imageOverlay.update();
                    }
                });

            }
        });

    }

    @Override
    public void setDocumentListener(DocumentListener documentListener) {
        synchronized (lock) {
            this.documentListener = documentListener;
        }
    }

    interface CompletionListener {
        void complete();
    }

    protected abstract class ImageOverlay<E> extends
            AsyncTask<E, Void, SharedImageData> {

        private final AssistOverlayManager manager;
        private final Context context;
        private final DisplayableSharedWindow window;
        private CompletionListener listener;
        private boolean complete = false;

        ImageOverlay(final DisplayableSharedWindow window,
                final AssistOverlayManager manager, final Context context) {
            this.window = window;
            this.manager = manager;
            this.context = context;
        }

        @Override
        protected SharedImageData doInBackground(E... params) {
            byte[] imageBytes = getImageBytes(params);

            SharedImageData toRet = null;

            // Null bytes skip decoding and give a null result, which onPostExecute turns into the
            // error overlay.
            if (imageBytes != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0,
                        imageBytes.length, options);

                toRet = new SharedImageData(image, imageBytes, options.outMimeType);
            }

            return toRet;
        }


        protected abstract byte[] getImageBytes(E... params);

        @Override
        public void onPostExecute(SharedImageData imageData) {
            // Image frames are sent unscaled, while the PDF path uses a factor of 2.
            window.setChunkedImageScaleFactor(1);

            // A null result and bytes the decoder could not turn into a bitmap both lead to the
            // localized image_error_message overlay.
            if (imageData == null || imageData.getImageBitmap() == null) {
                synchronized (lock) {
                    overlay = manager.addErrorOverlay(
                            context.getResources().getString(
                                    ResourceHelper.getStringId(context,
                                            "image_error_message")), constraints);
                }

                if (documentListener != null) {
                    documentListener.error(overlay);
                }
            } else {
                synchronized (lock) {
                    overlay = manager.addImageOverlay(imageData, constraints);
                }

                if (documentListener != null) {
                    documentListener.success(overlay);
                }
            }

            // Firing the listener and setting complete under the lock keeps setCompletionListener
            // from slipping in between, so a registered listener runs either here or there.
            synchronized (lock) {
                if (listener != null) {
                    listener.complete();
                }
                complete = true;

                Log.i(TAG, "complete is " + complete);
            }
        }

        /**
         * Replaces any earlier listener and runs it at once if decoding already finished, so each
         * later join resends the overlay.
         */
        public void setCompletionListener(CompletionListener listener) {
            synchronized (lock) {
                this.listener = listener;

                Log.i(TAG, "setCompletionListener complete is " + complete);
                if (complete) {
                    this.listener.complete();
                }
            }

        }

        /**
         * Image overlays go through the byte variant and the error overlay through the generic
         * one; getOverlay's lock is reentrant, so this works when called from inside
         * onPostExecute.
         */
        public void update() {
            if (getOverlay() instanceof AssistImageOverlay) {
                window.linkWithOverlayAndSendImageBytes((AssistImageOverlay) getOverlay(), true);
            } else {
                window.linkWithOverlayAndSendImage(getOverlay(), true);
            }
        }
    }

}
