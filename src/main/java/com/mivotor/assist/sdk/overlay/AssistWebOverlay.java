package com.mivotor.assist.sdk.overlay;

import android.webkit.WebView;

/**
 * Interface for displaying a web overlay.
 */
public interface AssistWebOverlay extends AssistOverlay {
    /**
     * Exposes the WebView so subclasses can add JavaScript interfaces and load pages.
     */
    public WebView getWebView();
    public void displayError();
}
