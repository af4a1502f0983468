/*
 * Captures the current activity's screen when a message arrives and streams it to the share window
 * as 40-pixel tiles of a half-size copy, sending only the tiles that differ from the previous
 * frame. handleMessage runs on the handler's thread. It takes a one-permit semaphore without
 * waiting, captures the screenshot and passes it to a single-thread executor. The worker releases
 * the permit when it is done, so captures that arrive in the meantime are dropped rather than
 * queued. The worker resends the window size when the width changes or a forced event arrives,
 * clearing the stored tiles so the whole frame is sent. Listeners are told about size changes and
 * about tile changes under annotations.
 */
package com.mivotor.assist.sdk.screen.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;

import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.Constants;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.screen.OnScreenSizeChangedListener;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.window.ScreenShareWindow;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public final class ScreenReplicationEventHandler extends Handler {
    private static final String TAG = ScreenReplicationEventHandler.class.getSimpleName();

    private final AssistAEDScreenManager screenManager;

    private AssistCore core;
    private final ScreenShareWindow window;
    private OnScreenSizeChangedListener onScreenSizeChangedListener;
    private OnScreenUpdateListener onScreenUpdateListener;

    private static final int SCREEN_CHUNK_WIDTH = 40; // px
    private static final int SCREEN_CHUNK_HEIGHT = 40; // px

    /**
     * Last tile stored at each grid position, indexed by x/40 then y/40 in half-size pixels; null
     * means the next frame is sent in full.
     */
    private Bitmap[][] previousChunks;

    /**
     * Width last passed to window.setSize; -1 until the first frame.
     */
    private int screenWidthSizeSentToAgent = -1;

    /**
     * One worker thread, so frames are sent in order and previousChunks is only touched from that
     * thread.
     */
    private final ExecutorService executor =
            Executors.newFixedThreadPool(1);
    /**
     * One fair permit, held from capture until the worker finishes, or by an outside caller
     * between acquireScreenReplicationLock and releaseScreenReplicationLock.
     */
    private final Semaphore screenReplicationLock = new Semaphore(1, true);

    private AssistAnnotationOverlay annotationOverlay;

    public ScreenReplicationEventHandler(final AssistCore core,
                                         final AssistAEDScreenManager screenManager,
                                         final AssistAnnotationOverlay annotationOverlay) {
        this.core = core;
        this.screenManager = screenManager;
        this.window = screenManager.getScreenShareWindow();
        this.annotationOverlay = annotationOverlay;
    }

    public void setOnScreenSizeChangedListener(
        final OnScreenSizeChangedListener onScreenSizeChangedListener) {
        this.onScreenSizeChangedListener = onScreenSizeChangedListener;
    }

    public void setOnScreenUpdateListener(
        final OnScreenUpdateListener onScreenUpdateListener) {
        this.onScreenUpdateListener = onScreenUpdateListener;
    }

    /**
     * Blocks until no screenshot is being captured or sent; the caller must then call
     * releaseScreenReplicationLock, or every later message is skipped.
     */
    public void acquireScreenReplicationLock()
        throws InterruptedException {

        screenReplicationLock.acquire();
    }

    public void releaseScreenReplicationLock() {
        screenReplicationLock.release();
    }

    @Override
    public void handleMessage(Message msg) {
        final int messageType = msg.what;

        final Activity currentActivity = core.getCurrentActivity();

        // A paused share skips capture entirely and never touches the lock.
        if (screenManager.isScreenSharingPaused()) {
            Log.d(TAG, "Not taking screen shot - Cobrowse paused");
        } else {
            try {

                // This method may be called rapidly - so we should use a
                // Semaphore to stop a backlog of tasks building up off the UI
                // thread
                if (!screenReplicationLock.tryAcquire()) {

                    Log.d(TAG, "Skipping screenshot - cannot acquire lock");

                    // Returning here drops this message; the next one will try again.
                    return;
                }

                // A fresh capturer is built for each message because it keeps per-capture state;
                // it returns null when no view in the window is shown.
                final Bitmap screenshot =
                    new ScreenShotCapturer(
                        currentActivity,
                        window)
                            .takeScreenshot(currentActivity);

                if (screenshot == null) {
                    // Nothing is handed to the worker, so the permit must be released here.
                    releaseScreenReplicationLock();
                    return;
                }

                // Need to thread off into another task as blocking the UI
                // thread is bad
                sendScreenShotOffUIThread(messageType, screenshot);
            } catch (final Throwable t) {
                Log.e(TAG, "Unable to capture and send screenshot", t);

                // Releases the permit taken above when capture fails before the worker takes
                // ownership of it.
                releaseScreenReplicationLock();
            }
        }
    }

    private void sendScreenShotOffUIThread(final int messageType,
                                           final Bitmap screenshot) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // A forced screenshot sends the screen size again
                    if (messageType == Constants.FORCE_SEND_SCREENSHOT_EVENT) {
                        // A forced event clears the stored tiles so that every tile of this frame
                        // is sent.
                        previousChunks = null;

                        window.setSize(screenshot.getWidth(),
                                       screenshot.getHeight());
                    }

                    // Only the width is compared, so a height change at the same width neither
                    // resends the size nor notifies the listener.
                    if ((screenWidthSizeSentToAgent == -1 ||
                        screenWidthSizeSentToAgent != screenshot.getWidth())) {

                        window.setSize(screenshot.getWidth(),
                                       screenshot.getHeight());
                        screenWidthSizeSentToAgent = screenshot.getWidth();

                        if (onScreenSizeChangedListener != null) {
                            onScreenSizeChangedListener.onScreenSizeChanged(
                                screenshot.getWidth(),
                                screenshot.getHeight());
                        }

                        // A new size makes the old grid meaningless, so all tiles are resent.
                        previousChunks = null;
                    }

                    Display display =
                        core.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    final float source = screenshot.getWidth();
                    final float destination = screenshot.getHeight();

                    // Halving truncates on the int cast, so a 1081x1920 screenshot becomes
                    // 540x960; sendChunksDownWire multiplies positions by 2 to map them back.
                    float width = source / 2;
                    float height = destination / 2;

                    // Downscale bitmap for quicker transmission
                    Bitmap scaledBitmap =
                        Bitmap.createScaledBitmap(
                            screenshot,
                            (int)width,
                            (int)height,
                            true);

                    screenshot.recycle();

                    // Checked again because sharing may have been paused while this task waited or
                    // scaled the image.
                    if (!screenManager.isScreenSharingPaused()) {
                        sendChunksDownWire(scaledBitmap, 2);
                    }

                    scaledBitmap.recycle();
                } catch (final Throwable t) {
                    Log.e(TAG, "An error occured when sending screen image", t);
                } finally {
                    // Runs on every path, so the permit taken in handleMessage is released once
                    // the task ends.
                    releaseScreenReplicationLock();
                }
            }
        });
    }

    /**
     * Splits the half-size image into 40x40 tiles column by column, sends each tile that differs
     * from the stored one at full-size coordinates, and stores the new tile. scaleFactor converts
     * tile positions and sizes back to screenshot pixels.
     */
    private void sendChunksDownWire(final Bitmap scaledBitmap,
                                    final int scaleFactor) {
        int scaledImageWidth = scaledBitmap.getWidth();
        int scaledImageHeight = scaledBitmap.getHeight();

        // Set at most once per frame, so the listener fires once, after all tiles are sent.
        boolean shouldClearAnns = false;

        for (int i = 0; i < scaledImageWidth; i +=
                SCREEN_CHUNK_WIDTH) {

            for (int j = 0; j < scaledImageHeight; j +=
                    SCREEN_CHUNK_HEIGHT) {

                // Edge tiles are clipped: for a width of 540, the tile at i=520 is 20 pixels wide.
                int acceptableChunkWidth = (i + SCREEN_CHUNK_WIDTH) >
                        scaledImageWidth ?
                        scaledImageWidth -
                            i :
                        SCREEN_CHUNK_WIDTH;

                int acceptableChunkHeight = (j + SCREEN_CHUNK_HEIGHT) >
                        scaledImageHeight ?
                        scaledImageHeight -
                            j :
                        SCREEN_CHUNK_HEIGHT;

                // Extract chunk image data from larger image
                Bitmap aChunk = null;
                try {
                    // If cropping fails, this tile is skipped: nothing is sent and its stored tile
                    // stays as it was.
                    aChunk = Bitmap
                        .createBitmap(scaledBitmap,
                                      i,
                                      j,
                                      acceptableChunkWidth,
                                      acceptableChunkHeight);
                } catch (final IllegalArgumentException iae) {
                    Log.w(
                        TAG,
                        "jdoe - Tmp patch for aspect ratio calc - will fix this ASAP! " +
                            iae.getMessage(),
                        iae);

                    // Don't crash the app..
                    continue;
                }

                Bitmap previousChunk = null;

                // Screen size may change due to orientation change etc in
                // which case the chunks require regeneration
                boolean sameAsPreviousChunks = false;
                // The grid is width/40+1 by height/40+1 so that a partial edge tile has a slot;
                // 540x960 gives 14x25. A mismatch means the scaled size changed.
                if (previousChunks == null
                    || previousChunks.length != (scaledImageWidth / SCREEN_CHUNK_WIDTH) + 1
                    || previousChunks[0].length != (scaledImageHeight / SCREEN_CHUNK_HEIGHT) + 1) {
                    int iLen = (scaledImageWidth / SCREEN_CHUNK_WIDTH) + 1;
                    int jLen = (scaledImageHeight / SCREEN_CHUNK_HEIGHT) + 1;

                    // A fresh grid holds only nulls, so this tile and every later tile of the
                    // frame compare as changed and are sent.
                    previousChunks =
                        new Bitmap[iLen][jLen];
                } else {
                    previousChunk =
                        previousChunks[i / SCREEN_CHUNK_WIDTH][j /
                            SCREEN_CHUNK_HEIGHT];

                    if (previousChunk != null) {
                        // sameAs compares pixels exactly, so any difference, however small,
                        // resends the tile.
                        sameAsPreviousChunks =
                            previousChunk.sameAs(aChunk);
                    }
                }

                // Stored whether or not it was sent, so the next frame compares against this one.
                previousChunks[i / SCREEN_CHUNK_WIDTH][j /
                    SCREEN_CHUNK_HEIGHT] = aChunk;

                if (!sameAsPreviousChunks) {

                    int imageDataWidth = acceptableChunkWidth * scaleFactor;
                    int imageDataHeight =
                        acceptableChunkHeight * scaleFactor;

                    // The tile at i=520 with width 20 is sent at x 1040 with width 40, in
                    // screenshot pixels.
                    int xOffset = i * scaleFactor;
                    int yOffset = j * scaleFactor;

                    window
                        .sendImageData(aChunk,
                                       xOffset,
                                       yOffset,
                                       imageDataWidth,
                                       imageDataHeight,
                                       WindowImageType.JPEG);

                    RectF chunkRect =
                        new RectF(xOffset, yOffset, xOffset + imageDataWidth,
                                  yOffset + imageDataHeight);
                    // Clearing needs the tile to overlap an annotation and the analyser to judge
                    // the change large; a null previous tile, as after a reset, counts as large.
                    // Once the flag is set, the first condition skips the remaining checks.
                    if (!shouldClearAnns
                        &&
                        isIntersectedByAnnotation(chunkRect)
                        &&
                        ChunkChangeAnalyser
                            .chunkHasChangedSignificantly(previousChunk,
                                                          aChunk)) {
                        shouldClearAnns = true;
                    }
                }
            }
        }

        // Notified once per frame, after every tile has been handed to the window.
        if (onScreenUpdateListener != null &&
            shouldClearAnns) {
            onScreenUpdateListener.onScreenUpdate();
        }
    }

    /**
     * True when the overlay's annotation view reports an annotation within the area; used only to
     * decide whether to notify onScreenUpdateListener.
     */
    private boolean isIntersectedByAnnotation(final RectF area) {
        AnnotationDrawableView annotationView = annotationOverlay
                .getAnnotationView();
        return annotationView.containsAnnotation(area);
    }

}
