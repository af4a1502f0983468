package com.mivotor.assist.sdk.web;

import android.webkit.WebView;

import com.mivotor.assist.sdk.mouse.impl.WebViewClickManager;

/**
 * Wraps a WebView whose page reports its input elements back to the listeners added here.
 */
public interface InputtableWebViewWrapper {

    void refresh();

    void update(String updatedDescriptors, String newDescriptors);

    /**
     * Adds a WebView input element listener
     *
     * @param listener the listener implementation to be informed of web view events
     */
    void addInputElementListener(final WebViewInputElementsListener listener);

    /**
     * Removes a WebView input elements listener
     *
     * @param listener the listener implementation that requires removing
     */
    void removeInputElementListener(final WebViewInputElementsListener listener);

    void setScreenId(final int screenId);
    int getScreenId();

    WebView getWebView();
    WebViewClickManager getWebViewClickManager();
    /**
     * After this, the next refresh() injects the scripts again even if the URL is unchanged.
     */
    void resetJavascriptInjected();
}
