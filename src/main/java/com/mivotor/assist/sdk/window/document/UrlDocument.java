/*
 * Contract for documents read from an HTTP connection into a shared window.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

import java.net.HttpURLConnection;

public interface UrlDocument extends Document {
    void loadDocument(HttpURLConnection conn, DisplayableSharedWindow window, Context context);
}
