/*
 * Downloads a PDF through a given HttpURLConnection on an Android AsyncTask and opens the shared
 * window with the result. doInBackground calls downloadData, which connects, reads the whole body
 * into memory, then closes the stream and disconnects. onPostExecute converts the bytes with
 * getAsBase64 and passes the resulting string to openWindow, both from the base class.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.AsyncTask;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class UrlPdf extends AbstractPdfDocument implements UrlDocument
{
    /**
     * Filename ending, with its dot, that this PDF document is listed as handling.
     */
    public static final String[] EXTENSIONS = new String[]{".pdf"};
    public UrlPdf(AssistOverlayManager manager,
                  AssistSharedDocumentViewConstraints constraints)
    {
        super(manager, constraints);
    }

    @Override
    public void loadDocument(HttpURLConnection linkData,
                             final DisplayableSharedWindow sharedWindow,
                             Context context)
    {
        new AsyncTask<HttpURLConnection,Void,byte[]>()
        {

            @Override
            protected byte[] doInBackground(HttpURLConnection... params)
            {
                byte[] data = null;
                try
                {
                    // On an IOException the stack trace is printed and data stays null;
                    // onPostExecute then receives that null.
                    data = downloadData(params[0]);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                return data;
            }

            @Override
            public void onPostExecute(byte[] data)
            {
                final String dataURI = getAsBase64(data);
                openWindow(sharedWindow, dataURI);
            }
        }.execute(linkData);

    }

    protected byte[] downloadData(HttpURLConnection connection) throws IOException
    {
        connection.connect();
        InputStream is = null;
        try
        {
            is = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = -1;
            // Copies the body in chunks of up to 1024 bytes until read returns -1; only the len
            // bytes actually read are written.
            while ((len = is.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }

            return out.toByteArray();
        } finally
        {
            // Runs when the body has been read and when reading throws, so the stream is closed
            // and the connection released in both cases.
            if (is != null)
            {
                is.close();
            }
            connection.disconnect();
        }
    }
}
