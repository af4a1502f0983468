/*
 * Shows a web page inside an interactive overlay: getOverlayContent lazily inflates a layout, puts
 * a JavaScript-enabled shared WebView in its content container and starts loading the URL given at
 * construction. When a page finishes loading, the draw callback view is asked to update, and one
 * view-change listener is handed to both that view and the WebView. When failOnJSError is set, a
 * console error with a positive line number replaces the WebView with centred error text.
 * getOverlayContent must run before the other methods, since only it creates the views they use;
 * subclasses can override the layout name, error text and WebViewClient.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.AssistWebOverlay;
import com.mivotor.assist.sdk.overlay.view.AssistDrawCallbackView;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;
import com.mivotor.assist.sdk.overlay.view.impl.AssistSharedWebView;
import com.mivotor.assist.sdk.resources.ResourceHelper;

public class AssistWebOverlayImpl extends AssistInteractiveOverlayImpl implements AssistWebOverlay {

    private static final String TAG = AssistWebOverlayImpl.class.getSimpleName();

    private View contentView;
    private Context context;
    private ViewGroup contentContainer;

    private AssistSharedWebView webView;
    private String url;
    private AssistDrawCallbackView drawCallbackView;

    private final AssistSharedDocumentViewConstraints constraints;

    private boolean failOnJSError = false;

    public AssistWebOverlayImpl(Context context, AssistSharedDocumentViewConstraints constraints, View localApplicationView, String url) {
        super(context, localApplicationView, -1, -1, Gravity.CENTER);
        // Views are built with the application view's context; the context parameter goes only to
        // the base class.
        this.context = localApplicationView.getContext();
        this.url = url;
        this.constraints = constraints;
    }

    public AssistWebOverlayImpl(Context context, AssistSharedDocumentViewConstraints constraints, View localApplicationView, String url, boolean failOnJSError) {
        this(context, constraints, localApplicationView, url);
        // Chains to the main constructor, then turns on replacing the page with error text when
        // JavaScript reports a console error.
        this.failOnJSError = failOnJSError;
    }

    @Override
    @SuppressLint("NewApi")
    public View getOverlayContent() {
        // The view tree is built once; later calls return the same tree and do not reload the URL.
        if(contentView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            contentView = inflater.inflate(ResourceHelper.getLayoutId(context, getLayoutId()), null);
            if (constraints != null) {
                // Margins from the constraints become padding on the root, so the page is inset
                // inside the overlay.
                contentView.setPadding(
                        constraints.leftMargin(),
                        constraints.topMargin(),
                        constraints.rightMargin(),
                        constraints.bottomMargin());
            }
            // The layout's root must itself be an AssistDrawCallbackView, or this cast throws.
            drawCallbackView = (AssistDrawCallbackView) contentView;

            contentContainer = (ViewGroup) contentView.findViewById(ResourceHelper.getId(context,
                    "assist_popup_content"));

            webView = new AssistSharedWebView(context);
            webView.setViewScreenShotRoot(contentView);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);

            // Touch zoom without the on-screen zoom buttons
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            // File URLs may be loaded, but access from file URLs to other files and to other
            // origins stays off.
            webView.getSettings().setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);

            // Fit the page to the view width
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);

            // Log console messages and optionally show an error on JavaScript errors
            webView.setWebChromeClient(new WebChromeClient() {
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.d(TAG, consoleMessage.messageLevel().name()
                            + ": " + consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());

                    if (failOnJSError
                            && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                            && consoleMessage.lineNumber() > 0) {
                        displayError();
                    }

                    // Returning false leaves the WebView's default console handling in place.
                    return false;
                }
            });
            webView.setWebViewClient(getWebviewClient());

            // Loading starts before the WebView is attached to the container.
            loadUrl(url);

            contentContainer.addView(webView);

            View closeView = contentView.findViewById(ResourceHelper.getId(context,
                    "assist_doc_close"));

            // The close button is looked up by id in the inflated layout and wired through the
            // base class.
            setButtonCloseListener(closeView);
        }
        return contentView;
    }

    protected void loadUrl(String url) {
        Log.i(TAG, "load url " + url);
        // A null URL is logged, but the WebView is left blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void setOnViewChangedListener(AssistOnViewChangedListener l) {
        Log.v(TAG, "setOnViewChangedListener");
        // Both views get the same listener, so changes from the frame and from the page reach one
        // place; both views are null until getOverlayContent has run.
        getDrawCallbackView().setOnViewChangedListener(l);
        webView.setOnViewChangedListener(l);
    }

    @Override
    public void displayError() {
        // Each call adds a new TextView, so repeated console errors leave several stacked in the
        // container.
        contentContainer.removeView(webView);

        TextView textView = new TextView(context);
        textView.setText(getErrorMessage());
        textView.setTextColor(Color.BLACK);
        // ActionBar.LayoutParams is a ViewGroup.LayoutParams, so the text fills the container in
        // both directions.
        ViewGroup.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER);
        contentContainer.addView(textView);
    }

    protected String getErrorMessage() {
        return "There was an error when loading the web page";
    }

    protected WebViewClient getWebviewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                // Fires on each completed page load, including loads started by displayData.
                getDrawCallbackView().update();
            }
        };
    }

    protected String getLayoutId() {
        return "assist_closeable_document";
    }

    @Override
    public AssistDrawCallbackView getDrawCallbackView() {
        return drawCallbackView;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void displayData(String data) {
        if(data != null) {
            // Unlike loadUrl, this path logs nothing; the string goes straight to WebView.loadUrl
            // and is treated as a URL.
            webView.loadUrl(data);
        }
    }
}
