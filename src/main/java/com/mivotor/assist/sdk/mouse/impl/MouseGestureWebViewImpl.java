/*
 * Turns one agent drag on a WebView into scrolling. Each event from the originating source is
 * handled according to its type and then stored as the previous event. A move scrolls the WebView
 * by the pointer's change since that previous event, and an up is forwarded to the wrapper's
 * triggerMouseUp. WebViewClickManager creates a gesture on each MOUSE_DOWN and passes it that down
 * first, so a previous event exists before any move arrives.
 */
package com.mivotor.assist.sdk.mouse.impl;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.webkit.WebView;

import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.web.impl.InputtableWebViewWrapperImpl;

/**
 * Handles an agent mouse gesture on a WebView: scrolls it on mouse move and
 * triggers a mouse up on the wrapped WebView on mouse up.
 */
public class MouseGestureWebViewImpl implements MouseGesture {

    private static final String TAG = MouseGestureWebViewImpl.class.getSimpleName();
    private MouseEvent previousEvent;
    private InputtableWebViewWrapperImpl webViewWrapper;
    private int gestureSourceId;
    private Activity activity;


    public MouseGestureWebViewImpl(InputtableWebViewWrapperImpl webViewWrapper, int gestureSourceId, Activity activity) {
        this.webViewWrapper = webViewWrapper;
        this.gestureSourceId = gestureSourceId;
        this.activity = activity;
    }

    @Override
    public void handleMouseGesture(MouseEvent event) {

        Log.d(TAG, "handleMouseGesture " + event.getType());

        // Events from other sources are dropped without updating previousEvent.
        if (event.getSourceId() != gestureSourceId) {
            Log.d(TAG, "Ignoring " + event.getType() + " as source ID does not match gesture originator ID");
            return;
        }

        if (event.getType() == MouseEventType.MOUSE_MOVE) {
            handleMouseMove(event);
        } else if (event.getType() == MouseEventType.MOUSE_UP) {
            webViewWrapper.triggerMouseUp(event, activity);
        }

        previousEvent = event;
    }

    private void handleMouseMove(MouseEvent event) {
        final WebView webView = webViewWrapper.getWebView();

        final Point scrollBy = new Point();
        // The delta is previous minus current, so the content follows the pointer: a move from y
        // 300 to y 250 gives 50 and scrolls the view down 50 pixels.
        scrollBy.x = this.previousEvent.getX() - event.getX();
        scrollBy.y = this.previousEvent.getY() - event.getY();

        webView.post(new Runnable() {
            @Override
            public void run() {
                int webviewScrollY = webView.getScrollY();
                // The content height is scaled to pixels, and the cutoff is the scroll Y at which
                // the bottom of the content meets the bottom of the view.
                int webViewContentHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
                int webViewHeight = webView.getMeasuredHeight();
                int cutoff = webViewContentHeight - webViewHeight;

                scrollWebView(webView, scrollBy, webviewScrollY, cutoff);
            }

            private void scrollWebView(WebView webView, Point scrollBy, int webviewScrollY, int cutoff) {
                // For example, with scrollY 900, a delta of 200 and a cutoff of 1000, the sum 1100
                // exceeds the cutoff, so the delta becomes 100 and the view stops at 1000.
                if (webviewScrollY + scrollBy.y > cutoff) {
                    scrollBy.y = cutoff - webviewScrollY;
                    webView.scrollBy(scrollBy.x, scrollBy.y);
                    Log.d(TAG, "hugh scrolled off Y axis clamping Y");
                } else {
                    webView.scrollBy(scrollBy.x, scrollBy.y);
                }
            }
        });


    }

}
