/*
 * Wraps one WebView so the app can inject its input-handling scripts, push element descriptors
 * into the page and replay remote mouse clicks in it. Script loads are posted to the main thread,
 * and refresh injects two asset scripts and then asks the page for its input elements, but only
 * when injection was reset or the URL changed. Listener calls go to the shared listener manager,
 * keyed by this WebView. triggerMouseUp maps screen coordinates into the WebView before calling
 * simulateMouseEvent in the page.
 */
package com.mivotor.assist.sdk.web.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.impl.WebViewClickManager;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;
import com.mivotor.assist.sdk.web.WebViewInputElementsListener;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

public class InputtableWebViewWrapperImpl implements InputtableWebViewWrapper {
    private final static String TAG = InputtableWebViewWrapperImpl.class.getSimpleName();

    /**
     * Runs a javascript: URL that decodes a Base64 string with atob and appends the result as a
     * script element in the page head; Base64 holds no quotes or line breaks, so the script text
     * cannot end the quoted literal early.
     */
    private final static String JAVASCRIPT_INJECTOR =
            "javascript:(" +
                    "function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    "script.innerHTML = window.atob('%s');" +
                    "parent.appendChild(script)" +
                    "})()";

    /**
     * atob yields one character per UTF-8 byte; escape followed by decodeURIComponent turns those
     * bytes back into Unicode text before JSON.parse, so non-ASCII descriptors come through
     * intact.
     */
    private final static String UPDATE_ELEMENTS =
            "javascript:updateElements(JSON.parse(decodeURIComponent(escape(window.atob('%s')))))";


    /**
     * Bound to the main looper, so WebView calls posted here run on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private WebViewInputElementsListenerManager listenerManager;
    private WebViewClickManager clickManager;
    private WebView webView;
    private String lastUrl;
    /**
     * Guarded by lock; false makes the next refresh inject again even when the URL is unchanged.
     */
    private boolean javascriptInjected = false;
    private AtomicInteger screenId = new AtomicInteger();

    private final Object lock = new Object();
    private boolean jsCallBackReceived = false;

    public InputtableWebViewWrapperImpl(final WebView webView,
                                        final WebViewInputElementsListenerManager inputElementsListenerManager,
                                        final Activity activity) {
        this.webView = webView;
        this.listenerManager = inputElementsListenerManager;
        this.clickManager = new WebViewClickManager(this, activity);
    }

    @Override
    public void resetJavascriptInjected() {
        synchronized (lock) {
            this.javascriptInjected = false;
        }
    }

    public void jsCallBackReceived(boolean callBackStatus) {
        this.jsCallBackReceived = callBackStatus;
    }


    @Override
    public WebView getWebView() {
        return this.webView;
    }

    @Override
    public void refresh() {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Injection repeats after a reset, on the first run while lastUrl is null, or
                    // after the page moved to another URL; otherwise the page keeps the scripts it
                    // has.
                    if (!javascriptInjected ||
                            lastUrl == null
                            || !webView.getUrl().equals(lastUrl)) {
                        javascriptInjected = true;
                        injectJavascript();
                        // The element request is queued after both script loads, and the URL is
                        // stored last so the next refresh compares against the page just injected.
                        triggerGetInputElements();
                        lastUrl = webView.getUrl();
                    }
                }
            }
        });
    }

    @Override
    public void update(String updatedDescriptors, final String newDescriptors) {
        uiHandler.post(new Runnable() {
            @Override
                public void run() {
                    // String.valueOf turns a null newDescriptors into the text null, which
                    // JSON.parse reads back as null.
                    final String encoded = Base64.encodeToString(
                            String.valueOf(newDescriptors).getBytes(Charset.forName("UTF-8")),
                            Base64.NO_WRAP);
                    webView.loadUrl(String.format(UPDATE_ELEMENTS, encoded));
                }
        });
    }

    @Override
    public void addInputElementListener(final WebViewInputElementsListener listener) {
        listenerManager.addListenerForWebView(webView, listener);
    }

    @Override
    public void removeInputElementListener(final WebViewInputElementsListener listener) {
        listenerManager.removeListenerForWebView(webView, listener);
    }

    private void injectJavascript() {
        Log.d(TAG, "injectJavascript() - ENTRY");
        // Base JS for input elements
        injectScriptFile(this.webView, "js/assist-input-manager.js");
        // Mouse click JS
        injectScriptFile(this.webView, "js/inputWrapper.js");
    }

    private void injectScriptFile(final WebView view, final String scriptFile) {
        InputStream input = null;
        try {
            byte[] buffer;
            AssetManager assets = view.getContext().getAssets();
            input = assets.open(scriptFile);

            // The whole asset is read into memory, then encoded with NO_WRAP so the single-line
            // javascript: URL gets no line breaks.
            ByteArrayOutputStream output = getBytes(input);
            // Name the injected script via sourceURL so devtools can show it as a file
            output.write(("\n//# sourceURL=" + scriptFile).getBytes());
            buffer = output.toByteArray();

            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            view.loadUrl(String.format(JAVASCRIPT_INJECTOR, encoded));

        } catch (IOException e) {
            // A missing or unreadable asset is only logged; that script is skipped while the other
            // load and the element request still go ahead.
            Log.e(TAG, "Failed to load javascript from web view.", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to close script asset.", e);
                }
            }
        }
    }

    private ByteArrayOutputStream getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        // Reads 1024-byte chunks until read returns -1: a 2500-byte asset arrives as 1024, 1024
        // and 452 bytes, and an empty asset gives an empty stream.
        while ((len = is.read(buf, 0, buf.length)) != -1) {
            output.write(buf, 0, len);
        }
        output.flush();

        return output;
    }

    private void triggerGetInputElements() {
        Log.v(TAG, "triggerGetInputElements()");
        webView.loadUrl("javascript:getInputElementsWhenLoaded()");
    }

    public void triggerMouseUp(final MouseEvent mouseEvent, final Context context) {

        final Point convertedCoordinates =
                createCoordinatesForWebView(mouseEvent.getX(), mouseEvent.getY(), context);

        Log.d(TAG, "triggerMouseUp(" + convertedCoordinates.x + ", " + convertedCoordinates.y + ")");

        webView.post(new Runnable() {
            @Override
            public void run() {
                // Width and height are read inside the runnable, on the UI thread, so the page
                // gets the size at the time the script runs.
                final int webViewidth = webView.getWidth();
                final int webViewHeight = webView.getHeight();

                webView.loadUrl("javascript:simulateMouseEvent("+convertedCoordinates.x +", "+convertedCoordinates.y +", "
                        + webViewidth + ", " + webViewHeight + ", " + mouseEvent.getSourceId() + ")" );
            }
        });
    }

    /**
     * Creates a Point object whose x,y coordinates are relative to the WebView.
     *
     * @param x screen x coordinate
     * @param y screen y coordinate
     * @param context context used to look up the status bar height
     * @return point object with WebView coordinates
     */
    private Point createCoordinatesForWebView(int x, int y, Context context) {

        int[] locations = new int[2];
        webView.getLocationOnScreen(locations);

        int webviewX = x - locations[0];
        // The status bar height is taken off the WebView's top before the offset. For example, a
        // click at (300, 500), with the WebView at (0, 200) on screen and a 60-pixel status bar,
        // gives (300, 500 - (200 - 60)) = (300, 360).
        int webviewY = y - (locations[1] - ScreenHelper.getStatusBarHeight(context));

        return new Point(webviewX, webviewY);
    }

    @Override
    public WebViewClickManager getWebViewClickManager() {
        return this.clickManager;
    }

    @Override
    public void setScreenId(final int screenId) {
        this.screenId.set(screenId);
    }

    @Override
    public int getScreenId() {
        return this.screenId.get();
    }
}
