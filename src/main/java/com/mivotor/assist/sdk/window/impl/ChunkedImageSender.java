/*
 * Splits a screen bitmap into a grid of tiles and sends a shared window only the tiles whose
 * pixels differ from the tile last sent for the same cell. sendImage first keeps the remote window
 * size equal to the bitmap size times scaleFactor. It clears the tile cache when that size changes
 * or a resend is forced, then sendChunksDownWire walks the grid column by column. Tiles are cut by
 * getChunkBitmap, clipped at the right and bottom edges, and sent with offsets and sizes
 * multiplied by scaleFactor. When a sent tile lies under an annotation and has changed
 * significantly, the screen-update listener is called once for that pass.
 */
package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.screen.impl.ChunkChangeAnalyser;
import com.mivotor.assist.sdk.window.SharedWindow;

import java.lang.reflect.Array;

public class ChunkedImageSender {
    private static final String TAG = ChunkedImageSender.class.getSimpleName();
    private SharedWindow sharedWindow;
    private int chunkWidth;
    private int chunkHeight;
    /**
     * Multiplier from bitmap pixels to remote window units; a 540x960 bitmap with factor 2 gives a
     * 1080x1920 window.
     */
    private volatile int scaleFactor;
    /**
     * Last tile stored for each grid cell, indexed [x / chunkWidth][y / chunkHeight]; null means
     * no tiles are known, so the next pass sends every tile.
     */
    private Bitmap[][] previousChunks;

    private AssistAnnotationOverlay annotationOverlay;
    private OnScreenUpdateListener onScreenUpdateListener;
    /**
     * Window size last passed to setSize; -1 means no size has been sent yet, which forces setSize
     * on the first image.
     */
    private int screenWidthSizeSent = -1;
    private int screenHeightSizeSent = -1;

    public ChunkedImageSender(SharedWindow sharedWindow, int chunkWidth, int chunkHeight,
                              int scaleFactor, AssistAnnotationOverlay annotationOverlay) {
        this.sharedWindow = sharedWindow;
        this.chunkWidth = chunkWidth;
        this.chunkHeight = chunkHeight;
        this.scaleFactor = scaleFactor;
        this.annotationOverlay = annotationOverlay;
    }

    public void setOnScreenUpdateListener(OnScreenUpdateListener onScreenUpdateListener) {
        this.onScreenUpdateListener = onScreenUpdateListener;
    }

    /**
     * Returns true only if at least one tile went out; any Throwable is logged and yields false.
     */
    public boolean sendImage(Bitmap imageToSend, boolean forceImageResend) {
        boolean chunksHaveBeenSent = false;
        try {
            // Both the width and the height are compared, so a change in either resizes the remote
            // window. A resize or a forced resend clears previousChunks so that every tile is sent
            // again.
            if (screenWidthSizeSent == -1
                    || screenWidthSizeSent != (imageToSend.getWidth() * scaleFactor)
                    || screenHeightSizeSent != (imageToSend.getHeight() * scaleFactor)) {
                sharedWindow.setSize(imageToSend.getWidth() * scaleFactor,
                        imageToSend.getHeight() * scaleFactor);
                screenWidthSizeSent = imageToSend.getWidth() * scaleFactor;
                screenHeightSizeSent = imageToSend.getHeight() * scaleFactor;
                previousChunks = null;
            } else if (forceImageResend) {
                previousChunks = null;
            }
            chunksHaveBeenSent = sendChunksDownWire(imageToSend);
        } catch (Throwable e) {
            Log.e(TAG, "An error occured when sending screen image", e);
        }
        return chunksHaveBeenSent;
    }

    /**
     * Cells whose tile cannot be cut are skipped: nothing is sent for them and their cached tile
     * stays as it was.
     */
    private boolean sendChunksDownWire(Bitmap scaledBitmap) {
        int scaledImageWidth = scaledBitmap.getWidth();
        int scaledImageHeight = scaledBitmap.getHeight();

        boolean chunksHaveBeenSent = false;
        boolean clearAnnotations = false;
        for (int x = 0; x < scaledImageWidth; x += chunkWidth) {
            for (int y = 0; y < scaledImageHeight; y += chunkHeight) {
                Bitmap aChunk = getChunkBitmap(scaledBitmap, x, y, scaledImageWidth, scaledImageHeight);
                if(aChunk != null) {
                    boolean sendChunk = true;
                    Bitmap previousChunk = null;
                    if (previousChunks == null) {
                        // Sized one cell beyond the integer division so the clipped edge tile has
                        // a slot: width 1080 with chunkWidth 256 gives 1080/256+1 = 5 columns, for
                        // x = 0, 256, 512, 768 and 1024.
                        int[] dimensions = new int[]{
                                (scaledImageWidth / chunkWidth + 1),
                                (scaledImageHeight / chunkHeight + 1)};
                        previousChunks = (Bitmap[][]) Array.newInstance(Bitmap.class, dimensions);
                    } else {
                        previousChunk = previousChunks[x / chunkWidth][y / chunkHeight];
                        if (previousChunk != null && previousChunk.sameAs(aChunk)) {
                            sendChunk = false;
                        }
                    }
                    // Stored even when unchanged, so the next pass compares against the newest
                    // tile for this cell.
                    previousChunks[x / chunkWidth][y / chunkHeight] = aChunk;

                    if (sendChunk) {
                        chunksHaveBeenSent = true;
                        // A tile at x = 256 with scaleFactor 2 lands at window offset 512 and
                        // spans 512 window units for a full 256-pixel tile.
                        int xOffset = x * scaleFactor;
                        int yOffset = y * scaleFactor;
                        int originalChunkWidth = aChunk.getWidth() * scaleFactor;
                        int originalChunkHeight = aChunk.getHeight() * scaleFactor;
                        sharedWindow.sendImageData(aChunk, xOffset, yOffset,
                                originalChunkWidth, originalChunkHeight, WindowImageType.JPEG);

                        RectF chunkRect = new RectF
                                (xOffset,
                                        yOffset,
                                        xOffset + originalChunkWidth,
                                        yOffset + originalChunkHeight);
                        // Once the flag is set the annotation check is skipped for later tiles, so
                        // the listener fires at most once per pass.
                        if (!clearAnnotations && isIntersectedByAnnotation(chunkRect)
                                && ChunkChangeAnalyser.chunkHasChangedSignificantly(aChunk, previousChunk)) {
                            clearAnnotations = true;
                        }
                    }
                }
            }
        }

        if (onScreenUpdateListener != null && clearAnnotations) {
            onScreenUpdateListener.onScreenUpdate();
        }

        return chunksHaveBeenSent;
    }

    /**
     * Returns null instead of throwing when Bitmap.createBitmap rejects the requested area.
     */
    private Bitmap getChunkBitmap(Bitmap scaledBitmap, int x, int y, int scaledImageWidth, int scaledImageHeight) {
        Bitmap myBitmap;
        int thisChunkWidth = chunkWidth;
        int thisChunkHeight = chunkHeight;

        thisChunkWidth = getScaledChunkDimension(scaledImageWidth, x, thisChunkWidth);
        thisChunkHeight = getScaledChunkDimension(scaledImageHeight, y, thisChunkHeight);

        try {
            myBitmap = Bitmap.createBitmap(scaledBitmap, x, y, thisChunkWidth, thisChunkHeight);
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.w(TAG, "devuser - Tmp patch for aspect ratio calc - will fix this ASAP! " +
                    illegalArgumentException.getMessage(), illegalArgumentException);
            myBitmap = null;
        }
        return myBitmap;
    }

    /**
     * Clips a tile length so it ends at the image edge; also used for heights. With height 1920,
     * chunkHeight 256 and y = 1792, 1792 + 256 exceeds 1920, so the length becomes 128.
     */
    private int getScaledChunkDimension(int scaledImageWidth, int dimension, int dimensionSize) {
        if (dimension + dimensionSize > scaledImageWidth) {
            dimensionSize = scaledImageWidth - dimension;
        }
        return dimensionSize;
    }

    /**
     * The rectangle is in window units, after scaling, not in bitmap pixels.
     */
    private boolean isIntersectedByAnnotation(RectF area) {
        AnnotationDrawableView annotationView = annotationOverlay.getAnnotationView();
        return annotationView.containsAnnotation(area);
    }
}
