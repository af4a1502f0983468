/*
 * Downloads an image through a given HttpURLConnection in a background task and passes that task
 * to the base class's shared-image display path. loadDocument and handleError both create a new
 * ImageOverlayURL and go through initiateOverlay. initiateOverlay starts the task with the
 * connection and hands the running task and its overlay to openTopicAndDisplay. handleError sends
 * a null connection, so the download is skipped and the task's bytes come back null. The
 * connection is opened, read to the end and disconnected entirely inside getImageBytes.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class UrlImage extends AbstractImageDocument implements UrlDocument {

    private static final String TAG = UrlImage.class.getSimpleName();

    /**
     * Lowercase filename endings, each with its leading dot, listed as the image types this
     * document handles.
     */
    public static final String[] EXTENSIONS = new String[]{".png",".jpg",".jpeg",".gif"};

    /**
     * Handed to every ImageOverlayURL this document creates.
     */
    private final AssistOverlayManager manager;

    public UrlImage(AssistOverlayManager manager,
                    AssistSharedDocumentViewConstraints constraints)
    {
        super(constraints);
        this.manager = manager;
    }

    @Override
    public void loadDocument(HttpURLConnection linkData,
                             DisplayableSharedWindow sharedWindow,
                             Context context) {
        Log.i(TAG, "IMG loadDocument started");
        // A new task object is built on every load because an Android AsyncTask can be executed
        // only once.
        ImageOverlayURL imageOverlay = new ImageOverlayURL(sharedWindow, manager, context);
        initiateOverlay(imageOverlay, linkData, sharedWindow);
    }

    private void initiateOverlay(ImageOverlayURL imageOverlay,
                                 HttpURLConnection linkData, DisplayableSharedWindow sharedWindow) {
        // execute returns at once with the download still running; the base class receives the
        // task so it can get the SharedImageData result later.
        AsyncTask<?, Void, SharedImageData> imageTask = imageOverlay.execute(linkData);
        super.openTopicAndDisplay(imageTask, imageOverlay, sharedWindow);
    }

    @Override
    public void handleError(final DisplayableSharedWindow sharedWindow, Context context) {
        // The base class's own error handling runs first; then the normal display path is reused
        // with a null connection.
        super.handleError();
        ImageOverlayURL imageOverlay = new ImageOverlayURL(sharedWindow, manager, context);
        initiateOverlay(imageOverlay, null, sharedWindow);
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.IMAGE;
    }

    private class ImageOverlayURL extends ImageOverlay<HttpURLConnection> {

        private ImageOverlayURL(DisplayableSharedWindow sharedWindow,
                                AssistOverlayManager overlayManager,
                                Context context) {
            super(sharedWindow, overlayManager, context);
        }

        @Override
        protected byte[] getImageBytes(HttpURLConnection... linkData) {
            // Stays null when the connection is null or any exception is thrown, and null is then
            // returned as the task's bytes.
            byte[]imageBytes=null;
            InputStream is=null;
            try {
                if(linkData[0]!=null)
                {
                    HttpURLConnection connection=linkData[0];
                    Log.e(TAG,"URL is "+linkData[0].getURL().toString());
                    connection.connect();
                    is = connection.getInputStream();
                    imageBytes = readBytes(is);

                }

            } catch (Exception e) {
                // Catches every exception from connecting, from getInputStream (which throws for
                // HTTP error responses) or from reading; it is logged and null is returned.
                Log.e(TAG, "Could not load bitmap from URL "+linkData[0].getURL().toString(), e);
            } finally {
                // The stream is closed before the connection is disconnected, and an error on
                // close is ignored, so cleanup never replaces the result.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                if (linkData[0] != null) {
                    linkData[0].disconnect();
                }
            }
            return imageBytes;
        }

        public byte[] readBytes(InputStream inputStream) throws IOException {
            // this dynamically extends to take the bytes you read
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            // this is storage overwritten on each iteration with bytes
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            // we need to know how may bytes were read to write them to the byteBuffer
            int len = 0;
            // read fills at most 1024 bytes per call and returns -1 at the end; for a 2500-byte
            // body it could return 1024, 1024, 452 and then -1, and only the len bytes actually
            // read are copied each time.
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            // and then we can return your byte array.
            return byteBuffer.toByteArray();
        }
    }

}
