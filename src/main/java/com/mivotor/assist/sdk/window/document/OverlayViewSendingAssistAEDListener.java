/*
 * Listener base whose helper snapshots an overlay's rendered view and sends it to the window as a
 * chunked image.
 */
package com.mivotor.assist.sdk.window.document;

import android.graphics.Bitmap;
import android.view.View;

import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.window.SharedWindow;

public abstract class OverlayViewSendingAssistAEDListener extends AssistAEDListenerWrapper {

    protected void participantHasJoined(final AssistOverlay overlay, final SharedWindow window) {
        View webOverlayView = overlay.getContentView();
        webOverlayView.setDrawingCacheEnabled(true);
        Bitmap bitmapFromCache = webOverlayView.getDrawingCache();
        // A null snapshot sends nothing; otherwise the window is resized to the snapshot's size
        // before the snapshot is sent with forceClear set.
        if (bitmapFromCache != null) {
            window.setSize(
                    bitmapFromCache.getWidth(),
                    bitmapFromCache.getHeight());
            window.sendImageChunked(
                    bitmapFromCache, true);
        }
        webOverlayView.setDrawingCacheEnabled(false);
    }
}
