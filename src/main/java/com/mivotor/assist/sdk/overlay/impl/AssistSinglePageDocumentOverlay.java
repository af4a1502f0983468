/*
 * Document overlay that renders one page at a time in the superclass's WebView, using a PDF viewer
 * page bundled in the app's assets. getContentView builds its view once. On that first call it
 * injects a JavaScript bridge, loads the viewer page and wires the previous and next buttons to
 * the viewer's page functions. The bridge methods are invoked from page script, and they post to
 * the main thread to update the page-number label and the loading bar. The wrapped WebViewClient
 * publishes the bridge under the global name the viewer uses each time a page finishes loading.
 * Automatic resizing on show is turned off.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.resources.ResourceHelper;

/**
 * Document overlay that shows one page at a time using the legacy PDF viewer.
 */
public class AssistSinglePageDocumentOverlay extends AssistDocumentOverlay {
	
	@SuppressWarnings("unused")
	private static final String TAG = AssistSinglePageDocumentOverlay.class.getSimpleName();
	/**
	 * Viewer page loaded into the WebView the first time the content view is built.
	 */
	private final static String pdfViewerUrl = "file:///android_asset/pdfviewer-legacy/index.html";
	private Context context;
	private View contentView; // Only generate once
	
	/**
	 * Constructor.
	 * @param context Application context.
	 * @param constraints Document view constraints
	 * @param parent Parent view, must be a valid View for the window token.
	 */
	public AssistSinglePageDocumentOverlay(final Context context,
			final AssistSharedDocumentViewConstraints constraints, 
			final View parent) {
		super(context, constraints, parent, null);
		this.context = context;
	}
	
	@Override
	public View getContentView() {
		Log.i(TAG, "get content view");
		
		if(contentView == null) {
			// All the wiring below runs only on this first build, so the bridge is not registered
			// twice and the button listeners are not attached twice.
			contentView = super.getContentView();
			
			final TextView pageNumber = (TextView) contentView.findViewById(ResourceHelper.getId(context,
                    "assist_doc_page_number"));
			final ProgressBar loadingBar = (ProgressBar) contentView.findViewById(
                    ResourceHelper.getId(context, "assist_doc_loading_progress"));
			
			// Only methods annotated @JavascriptInterface can be called from page script. Such
			// calls arrive off the UI thread, which is why each one posts to a main-looper
			// handler.
			final class PdfAndroidCallbacks {
				private Handler handler = new Handler(Looper.getMainLooper());
				
				@JavascriptInterface
				public void onRenderingPage(final int num, final int totalPages) {
					
					handler.post(new Runnable() {
						@Override
						public void run() {
				            Log.i(TAG, "Page rendering");
				
				            // For example, num 3 and totalPages 10 show "3 / 10"; the loading bar
				            // appears until onPageRendered hides it again.
				            pageNumber.setText(Integer.toString(num) + " / " + totalPages);
							loadingBar.setVisibility(View.VISIBLE);
						}
					});
				}
				
				@JavascriptInterface
				public void onPageRendered(final int num, final int totalPages) {
					Log.i(TAG, "Page rendered");
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadingBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			}; 
			
			final WebView webView = getWebView();
			
			// The name "androidCallbacksImpl" must match the one assigned to androidCallbacks in
			// onPageFinished, or the page cannot find the bridge.
			webView.addJavascriptInterface(new PdfAndroidCallbacks(), "androidCallbacksImpl");
			// Load the viewer page
			Log.i(TAG, "loading pdfview " + pdfViewerUrl);
			
			webView.loadUrl(pdfViewerUrl);
			
			
			View prevButton = contentView.findViewById(ResourceHelper.getId(context,
                    "assist_doc_prev_button"));
			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					// Runs the viewer page's goPrevious function; goNext below works the same way.
					webView.loadUrl("javascript:goPrevious()");
				}
			});
			
			View nextButton = contentView.findViewById(ResourceHelper.getId(context,
                    "assist_doc_next_button"));
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					webView.loadUrl("javascript:goNext()");
				}
			});
		}
		
		return contentView;
	}

	@Override
	protected void loadUrl(final String url) {
		Log.i(TAG, "load url " + url);
		
		// A null URL is ignored rather than handed to the WebView.
		if(url != null) {
			getWebView().loadUrl(url);
		}
	}

	@Override
	public String getLayoutId() {
		// Names the single-page layout for this overlay in place of the superclass's layout.
		return "assist_closeable_single_page_document";
	}

	/**
	 * Replaces the base behaviour of posting a resize to the measured content size, so the popup
	 * keeps the size it was created with.
	 */
	@Override
	public void resizePopupOnShow() {
		// No resize when shown
	}
	
	@Override
	protected WebViewClient getWebviewClient() {
		// Only onPageFinished is forwarded to the parent client; every other callback falls back
		// to the WebViewClient defaults.
		final WebViewClient parentClient = super.getWebviewClient();
		WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
				Log.i(TAG, "onPageFinished url " + url);
				
				// Aliases the injected bridge as the global androidCallbacks before the parent
				// hook runs, so the viewer script can reach its callbacks once the page has
				// loaded.
				view.loadUrl("javascript:androidCallbacks = androidCallbacksImpl");
				
				parentClient.onPageFinished(view, url);
				// Refreshes the draw-callback view after each page load.
				getDrawCallbackView().update();
            }
		};
		
		return client;
	}
}
