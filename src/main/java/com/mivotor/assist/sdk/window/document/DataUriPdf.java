/*
 * Loads PDF bytes as a shared document by Base64-encoding them off the main thread, then opening
 * the window with the result.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.AsyncTask;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

public class DataUriPdf extends AbstractPdfDocument implements DataUriDocument {
    public static final String[] CONTENT_TYPES = {"application/pdf"};

    public DataUriPdf(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
        super(manager, constraints);
    }

    @Override
    public void loadDocument(byte[] contentBytes, final DisplayableSharedWindow window, final Context context) {
        new AsyncTask<byte[], Void, String>() {
            @Override
            protected String doInBackground(byte[]... params) {
                return getAsBase64(params[0]);
            }

            @Override
            public void onPostExecute(String dataURI) {

                openWindow(window, dataURI);
            }
        }.execute(contentBytes);
    }

}
