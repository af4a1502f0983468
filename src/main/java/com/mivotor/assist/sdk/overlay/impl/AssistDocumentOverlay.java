package com.mivotor.assist.sdk.overlay.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Shows a shared PDF in a web overlay. The bundled JavaScript viewer page is loaded, and when it
 * finishes loading the stored data is handed to displayPdf.
 */
public class AssistDocumentOverlay extends AssistWebOverlayImpl {
    private static final String TAG = AssistDocumentOverlay.class
            .getSimpleName();
    private static final String DEFAULT_PDF_VIEWER_URL = "file:///android_asset/pdfviewer/index.html";

    /**
     * Holds the document data. It is set at most once, by the first displayData call with non-null
     * data.
     */
    AtomicReference<String> reference = new AtomicReference<>(null);

    private boolean pdfViewerRendered = false;

    /**
     * Construct a draggable overlay
     *
     * @param context Context of the parent where the overlay will be displayed
     * @param parent        the parent view (in relation to which the dialog will be placed)
     */
    protected AssistDocumentOverlay(Context context,
                                    AssistSharedDocumentViewConstraints constraints, View parent, String pdfViewerUrl) {
        super(context, constraints, parent, pdfViewerUrl, true);
    }

    /**
     * Construct a draggable overlay
     *
     * @param context Context of the parent where the overlay will be displayed
     * @param parent        the parent view (in relation to which the dialog will be placed)
     */
    public AssistDocumentOverlay(Context context,
                                 AssistSharedDocumentViewConstraints constraints, View parent) {
        this(context, constraints, parent, DEFAULT_PDF_VIEWER_URL);
    }

    @Override
    public void orientationChanged() {
        super.orientationChanged();

        getDrawCallbackView().update();
    }

    @Override
    protected WebViewClient getWebviewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                // Data must arrive before the page finishes, otherwise an error is shown.
                // displayData only stores data and never triggers a render by itself.
                String dataToDisplay = getData();
                Log.i(TAG, "onPageFinished " + url + " have data? "
                        + (dataToDisplay != null));

                if (dataToDisplay != null) {
                    render(webview, dataToDisplay);
                } else {
                    displayError();
                }
            }
        };
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void loadUrl(String url) {
        class PdfRenderedCallBack {
            @JavascriptInterface
            public void onPdfRendered() {
                // JavascriptInterface methods are called on a WebView background thread, not the
                // UI thread.
                pdfViewerRendered = true;
                Log.v(TAG, "PDF now rendered");

                getDrawCallbackView().update();
            }
        }

        /*
         * The javascript pdf library calls onPdfRendered in the
         * PdfCallBack class to allow us to get a callback when the
         * file has actually been rendered.
         */
        getWebView().addJavascriptInterface(new PdfRenderedCallBack(), "PdfCallBack");

        Log.i(TAG, "load url " + url);

        /* This page hosts the javascript pdf viewer; the requested url is ignored.
         *
         *  We are then able to use displayPdf(data) to display the pdf data via JS
         */
        url = DEFAULT_PDF_VIEWER_URL;
        getWebView().loadUrl(url);
    }

    @Override
    protected String getLayoutId() {
        return "assist_closeable_document";
    }

    @Override
    protected String getErrorMessage() {
        return "There was an error when loading the shared document";
    }

    @Override
    public void displayData(String data) {
        // Only the first non-null value is kept. Later calls leave the stored data unchanged and
        // only log a warning.
        if (reference.compareAndSet(null, data)) {
            Log.v(TAG, "displayData pdfViewerRendered=" + pdfViewerRendered);
        } else {
            Log.w(TAG, "could not set data to be displayed.");
        }
    }

    /**
     * Renders the pdf data in the webview component.
     *
     * @param data the pdf data to display
     */
    private void render(WebView webview, String data) {
        Log.v(TAG, "render PDF");

        // Escape the data so it stays inside the javascript string literal
        String escaped = data.replace("\\", "\\\\").replace("'", "\\'");
        String display = "javascript:displayPdf('" + escaped + "');";
        webview.loadUrl(display);
    }

    protected String getData() {
        return reference.get();
    }
}
