/*
 * Passes calls from page JavaScript on to the app's input-element listeners. Each
 * @JavascriptInterface method logs the call and forwards it to every listener in the set, which is
 * static and so shared by all store instances. addListener, removeListener and removeAllListeners
 * change that set, and the listener manager creates instances and exposes them to pages.
 */
package com.mivotor.assist.sdk.web.impl;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.mivotor.assist.sdk.web.WebViewInputElementsListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A store for registered listeners of WebViewInputElementsListeners.
 *
 */
public class WebViewInputElementsListenerStore implements WebViewInputElementsListener {
    private final static String TAG = WebViewInputElementsListenerStore.class.getSimpleName();

    /**
     * Adding the same listener twice keeps one entry. Each dispatch loop walks a snapshot, so a
     * listener added or removed during a callback does not disturb the loop in progress.
     */
    final private static Set<WebViewInputElementsListener> listeners = new CopyOnWriteArraySet<WebViewInputElementsListener>();

    public WebViewInputElementsListenerStore() {
        Log.d(TAG,"creating: " + this);
    }

    public void addListener(final WebViewInputElementsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final WebViewInputElementsListener listener) {
        listeners.remove(listener);
    }

    @JavascriptInterface
    @Override
    public void onNewInputElements(String inputElementsJSON) {
        Log.d(TAG, "onNewInputElements: " + inputElementsJSON);
        for(WebViewInputElementsListener listener : listeners) {
            listener.onNewInputElements(inputElementsJSON);
        }
    }

    @JavascriptInterface
    @Override
    public void onInputElementClicked(String clickedElementDescriptor, int x, int y) {
        Log.d(TAG, "onInputElementClicked: " + clickedElementDescriptor);
        for(WebViewInputElementsListener listener : listeners) {
            listener.onInputElementClicked(clickedElementDescriptor, x, y);
        }
    }

    @JavascriptInterface
    @Override
    public void onInputElementChanged(String changedElementDescriptor) {
        Log.d(TAG, "onInputElementChanged: " + changedElementDescriptor);
        for(WebViewInputElementsListener listener : listeners) {
            listener.onInputElementChanged(changedElementDescriptor);
        }
    }

    @JavascriptInterface
    @Override
    public void onNoInputElements() {
        Log.d(TAG, "onNoInputElements()");
        for(WebViewInputElementsListener listener : listeners) {
            listener.onNoInputElements();
        }
    }

    /**
     * Empties the shared set, so listeners added through any store are removed, not only those of
     * this one.
     */
    public void removeAllListeners() {
        Log.d(TAG,"removeAllListeners():");
        listeners.clear();
    }

    @JavascriptInterface
    @Override
    public void onPageUnloaded() {
        Log.d(TAG, "onPageUnloaded()");

        // The listener set is static, so it is shared by every store
        for(WebViewInputElementsListener listener : listeners) {
            Log.v(TAG, "listener: " + listener);
            listener.onPageUnloaded();
        }
    }
}
