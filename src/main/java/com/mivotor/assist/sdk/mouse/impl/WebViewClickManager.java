package com.mivotor.assist.sdk.mouse.impl;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.web.impl.InputtableWebViewWrapperImpl;

/**
 * Responsible for handling clicks on WebViews. This is responsible for providing Virtual Mouse up and down and does not dispatch the events itself.
 * This class will provide intelligence for virtual mouse events e.g deciding if mouse down/up was intended to be a click or drag gesture.
 */
public class WebViewClickManager implements OnMouseEventListener {
    private final static String TAG = WebViewClickManager.class.getSimpleName();

    /**
     * Serialises access to currentGesture across callers of onMouseEvent.
     */
    private final Object lock = new Object();
    private InputtableWebViewWrapperImpl webviewWrapper;
    private MouseGesture currentGesture;
    private String webViewVersionName;
    private int webViewMajorNumber;
    private Activity activity;

    /**
     * The WebViewClickManager is responsible for handling clicks on WebViews.
     *  @param webviewWrapper An InputtableWebViewWrapperImpl encapsulating a WebView.
     * @param activity the activity used to look up the installed WebView version
     */
    public WebViewClickManager(InputtableWebViewWrapperImpl webviewWrapper, Activity activity) {
        this.webviewWrapper = webviewWrapper;
        this.activity = activity;
        setupWebViewVersion(activity);
    }


    /**
     * Reads the major version from the installed WebView package: "48.0.2564.106" gives 48. It
     * stays 0 when the package is missing or the name has no dot.
     */
    private void setupWebViewVersion(Activity activity) {

        PackageManager pm = activity.getPackageManager();
        PackageInfo pi;

        try {
            pi = pm.getPackageInfo("com.google.android.webview", 0);
            Log.d(TAG, "version name: " + pi.versionName);
            webViewVersionName = pi.versionName;

            if (webViewVersionName != null) {
                int endOfMajorVersionIndex = webViewVersionName.indexOf(".");

                if (endOfMajorVersionIndex != -1) {
                    String majorVersionNumber = webViewVersionName.substring(0, endOfMajorVersionIndex);
                    webViewMajorNumber = Integer.parseInt(majorVersionNumber);

                    Log.d(TAG, "webViewMajorNumber: " + webViewMajorNumber);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Android System WebView is not found");
        }

    }


    @Override
    public boolean onMouseEvent(MouseEvent event) {
        Log.d(TAG, "onMouseEvent() - ENTRY " + event.getType());
        // Inline form editing is broken in WebView 48, so leave the event unhandled there
        if (webViewMajorNumber == 48) {
            Log.v(TAG, "Disabling inline form editing - as its broken in webView 48 only. WebView version is: "+webViewVersionName );
            return false;
        }

        // Each MOUSE_DOWN replaces the gesture, binding the following moves and the up to that
        // down's source id.
        synchronized (lock) {
            if (event.getType() == MouseEventType.MOUSE_DOWN) {
                currentGesture = new MouseGestureWebViewImpl(webviewWrapper, event.getSourceId(), activity);
                currentGesture.handleMouseGesture(event);
            } else {
                if (currentGesture != null) {
                    currentGesture.handleMouseGesture(event);
                } else {
                    // Moves and ups that arrive before any down are ignored but still reported as
                    // handled.
                    Log.d(TAG, "ignoring mouse " + event.getType());
                }
            }
        }

        return true;
    }

}
