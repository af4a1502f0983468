package com.mivotor.assist.sdk.overlay.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;
import com.mivotor.assist.sdk.window.SharedWindow;

/**
 * This class will be notified whenever a view which is an overlay has changed.
 *
 * After each change, it takes a screenshot of the view, and after a delay (if required) sends
 * it in chunks through the shared window.
 */
public class OverlayViewChangedMonitor implements AssistOnViewChangedListener {

    private static final String TAG = AssistOnViewChangedListener.class.getSimpleName();

    /**
     * Minimum gap in ms between two image sends.
     */
    private static final long INTERVAL = 1000;

    // Last time an image was sent
    private long lastSentTime = -1;

    // Whether an image task has been arranged
    private boolean scheduled;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private Handler handler;
    private Bitmap lastDrawnImage;

    private SharedWindow sharedWindow;
    private AssistOverlayManager overlayManager;

    private int scaleFactor;

    public OverlayViewChangedMonitor(SharedWindow sharedWindow, AssistOverlayManager overlayManager, int scaleFactor) {
        this.sharedWindow = sharedWindow;
        this.overlayManager = overlayManager;
        this.scaleFactor = scaleFactor;
        // Sends run on this dedicated thread, off the UI thread.
        HandlerThread handlerThread = new HandlerThread("OverlayViewDrawMonitor");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onViewChanged(View v) {
        Log.v(TAG, "onViewChanged: " + v);

        // Take screenshot of the view
        if (v.isDrawingCacheEnabled() == false) {


            v.setDrawingCacheEnabled(true);

            Bitmap bitmapFromCache = v.getDrawingCache();

            if (bitmapFromCache != null) {

                // scaleFactor must be at least 1: a 1080x1920 view with factor 2 becomes 540x960.
                int targetWidth = bitmapFromCache.getWidth() / scaleFactor;
                int targetheight = bitmapFromCache.getHeight() / scaleFactor;

                lastDrawnImage = Bitmap.createScaledBitmap(bitmapFromCache,
                        targetWidth, targetheight, true);

                bitmapFromCache.recycle();
            }

            v.setDrawingCacheEnabled(false);

            /*
             * Determine when to send the image (immediate or delayed). This runs on the send
             * thread, so the UI thread never waits for a send in progress.
             */
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scheduleSendImageTask(0);
                }
            });

        }
    }

    /**
     * Schedules sending of the last drawn image after the given delay
     *
     * @param delay Delay in ms
     */
    private synchronized void scheduleSendImageTask(long delay) {
        Log.v(TAG, "scheduleSendImageTask: " + delay);
        if (scheduled) {
            return;
        }
        if (lastSentTime > 0) {
            delay = Math.max(0, INTERVAL - (SystemClock.uptimeMillis() - lastSentTime));
        }
        scheduled = true;

        // Only one task is pending at a time. It sends whatever lastDrawnImage holds when it
        // runs, so a null cache bitmap resends the previous image.
        handler.postDelayed(new SendImageTask(), delay);
    }

    /**
     * A task which sends the last-drawn image through the shared window
     */
    private class SendImageTask implements Runnable {

        @Override
        public void run() {

            synchronized(OverlayViewChangedMonitor.this) {

                sharedWindow.sendImageChunked(
                        lastDrawnImage);

                // Taken after the send returns, so the interval counts from its end.
                lastSentTime = SystemClock.uptimeMillis();

                scheduled = false;
            }
        }
    }


}
