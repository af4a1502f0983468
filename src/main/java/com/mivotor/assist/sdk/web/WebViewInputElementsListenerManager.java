/*
 * Keeps one listener store per WebView and registers each store with its WebView as the JavaScript
 * object inputElementsCallback, so page scripts can call back into the app. A WebView must go
 * through addSupportedWebView before listeners can be added or removed for it; otherwise those
 * calls only log. The stores share one static listener set, so a listener added for any WebView
 * hears callbacks from every registered WebView.
 */
package com.mivotor.assist.sdk.web;

import android.util.Log;
import android.webkit.WebView;

import com.mivotor.assist.sdk.web.impl.WebViewInputElementsListenerStore;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A manager for all the {@link WebViewInputElementsListener} that need information about input
 * elements on a web view.
 *
 */
public class WebViewInputElementsListenerManager {
    private final static String TAG = WebViewInputElementsListenerManager.class.getSimpleName();

    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static WebViewInputElementsListenerManager INSTANCE;

    private ConcurrentHashMap<WebView, WebViewInputElementsListenerStore> currentWebViewListeners = new ConcurrentHashMap<>();

    public static WebViewInputElementsListenerManager getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new WebViewInputElementsListenerManager();
        }

        return INSTANCE;
    }

    public void addSupportedWebView(final WebView webView) {
        Log.d(TAG, "addSupportedWebView()");
        WebViewInputElementsListenerStore webViewInputElementsListenerStore = currentWebViewListeners.get(webView);
        // A store is created and exposed to JavaScript only the first time a WebView is seen; a
        // repeat call puts the existing store back, so the interface is not added twice.
        if(webViewInputElementsListenerStore == null) {
            webViewInputElementsListenerStore = new WebViewInputElementsListenerStore();
            webView.addJavascriptInterface(webViewInputElementsListenerStore, "inputElementsCallback");
        }

        currentWebViewListeners.put(webView, webViewInputElementsListenerStore);
    }

    public void clearWebViewsAndListeners() {
        // Listeners are emptied before the map is cleared, because an empty map leaves
        // clearWebViewListeners no store to clear through.
        clearWebViewListeners();
        currentWebViewListeners.clear();
    }

    public void clearWebViewListeners() {
        for(WebViewInputElementsListenerStore webViewListenerStore : currentWebViewListeners.values()) {
            webViewListenerStore.removeAllListeners();
        }
    }

    public void addListenerForWebView(final WebView webView, final WebViewInputElementsListener listener) {
        Log.v(TAG, "addListenerForWebView: webview:" + webView);
        WebViewInputElementsListenerStore webViewInputElementsListenerStore = currentWebViewListeners.get(webView);
        // A listener for a WebView that never went through addSupportedWebView is dropped with an
        // error log, not queued.
        if(webViewInputElementsListenerStore != null) {
            currentWebViewListeners.get(webView).addListener(listener);
        } else {
            Log.e(TAG, "Could not add listener - WebView not known by handler");
        }
    }

    public void removeListenerForWebView(final WebView webView, final WebViewInputElementsListener listener) {
        WebViewInputElementsListenerStore webViewInputElementsListenerStore = currentWebViewListeners.get(webView);
        if(webViewInputElementsListenerStore != null) {
            webViewInputElementsListenerStore.removeListener(listener);
        } else {
            Log.d(TAG, "Could not remove WebViewInputElementsListener - Webview is not known by handler");
        }
    }
}
