package com.mivotor.assist.sdk.screen.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Assesses whether the difference two portions of an image is large or small so
 * that something can be done about it.
 */
public final class ChunkChangeAnalyser {
    private static final int PIXEL_CHECK_SCALE = 3;
    private static final int NUM_OF_COLORS_TO_CHECK = 3;
    private static final int RGB_VALUE_TOLERANCE = 4;

    private ChunkChangeAnalyser() {

    }

    /**
     * Works out the difference between a pair of bitmaps and decides if the change
     * is worth being concerned about.
     *
     * The pixels in the bitmap are stored as 4 8-bit channels (AARRGGBB),
     * therefore this method only really considers the RGB values. Any alpha channel
     * differences are deemed negligible.
     *
     * This method works out the difference of every 3 pixels, scanning the whole
     * bitmap from top to bottom, left to right, shifting odd rows by one pixel.
     * As each coordinate is checked, the sum of all the differences is computed.
     * If this exceeds the tolerance per channel for every checked pixel, the
     * chunk is considered changed.
     *
     * If either bitmap is null, the chunk is considered changed.
     */
    public static boolean chunkHasChangedSignificantly(
        final Bitmap chunk,
        final Bitmap previousChunk) {
        boolean result = true;
        if (chunk != null && previousChunk != null) {
            int totalRedDifference = 0;
            int totalGreenDifference = 0;
            int totalBlueDIfference = 0;

            int chunkHeight = chunk.getHeight();
            int chunkWidth = chunk.getWidth();

            // number of coords we will check
            long numberOfPixelsChecked = (chunkWidth * chunkHeight) / PIXEL_CHECK_SCALE;

            long rgbValueChangeThreshold = (PIXEL_CHECK_SCALE * numberOfPixelsChecked * RGB_VALUE_TOLERANCE);

            long totalDifference = 0;
            boolean checkEvenLines = true;
            for (int i = 0; i < chunkHeight; i++) {
                for (int j = 0; j < chunkWidth; j += PIXEL_CHECK_SCALE) {

                    int offset = checkEvenLines ? 0 : 1;

                    // Once j plus the offset passes the width, every later j in the row does too.
                    if ((i < chunkHeight) && (j + offset) < chunkWidth) {
                        int chunkPixel = chunk.getPixel(j + offset, i);
                        int prevChunkPixel = previousChunk.getPixel(j + offset, i);

                        int redDifference = Math.abs(Color.red(prevChunkPixel) - Color.red(chunkPixel));
                        int greenDifference = Math.abs(Color.green(prevChunkPixel) - Color.green(chunkPixel));
                        int blueDifference = Math.abs(Color.blue(prevChunkPixel) - Color.blue(chunkPixel));

                        totalRedDifference += redDifference;
                        totalGreenDifference += greenDifference;
                        totalBlueDIfference += blueDifference;

                        // Reassigned, not added, because the channel totals already hold every
                        // earlier sample. Differences are absolute, so rises and drops both add
                        // towards the threshold.
                        totalDifference = totalRedDifference + totalGreenDifference + totalBlueDIfference;

                        if (totalDifference > rgbValueChangeThreshold) {
                            return true;
                        }
                    } else {
                        // reached end of this row
                        break;
                    }
                }
                // Alternating the offset staggers samples, so odd rows check columns 1, 4, 7 and
                // so on instead of 0, 3, 6.
                checkEvenLines = !checkEvenLines;
            }
            // Reached only when the whole chunk was scanned without passing the threshold.
            // Zero-size chunks also land here.
            result = false;
        }
        return result;
    }

}
