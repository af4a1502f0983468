/*
 * Contract for documents loaded from an in-memory byte array into a shared window.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

public interface DataUriDocument extends Document {

    void loadDocument(byte[] contentBytes, DisplayableSharedWindow window, Context context);
}
