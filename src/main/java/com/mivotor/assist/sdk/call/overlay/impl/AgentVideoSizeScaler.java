package com.mivotor.assist.sdk.call.overlay.impl;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * A class to get the initial size of the video Overlay. The value it returns will be scaled according
 * to the size of the device screen relative to a base screen size. A screen whose largest dimension is
 * the base dimension gets the base video size (234 x 176 dp).
 */
public final class AgentVideoSizeScaler {

    /**
     * The full screen base size (i.e. the maximum screen dimension that maps to the base video size).
     */
    private static final float BASE_SCREEN_MAX_DIMENSION_DP = 960f;

    /**
     * The base video width dp (before scaling).
     */
    private static final int BASE_VIDEO_WIDTH_DP = 234;

    /**
     * The base video height dp (before scaling).
     */
    private static final int BASE_VIDEO_HEIGHT_DP = 176;

    /**
     * Return the required size for the Video view in px. The size scales according to the size of the device.
     * On a device whose largest dimension is BASE_SCREEN_MAX_DIMENSION_DP it will equal
     * BASE_VIDEO_WIDTH_DP x BASE_VIDEO_HEIGHT_DP (in px); smaller devices get less, larger devices more.
     * @param context the Context (used to get current Resources)
     * @return the Point holding the required size.
     */
    public static Point getVideoSize(Context context) {

        // Get the scale factor according to the screen size dp.
        float scaleFactor = getScaleFactorForDevice(context);

        // Scale the base size dp according to the scale factor.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scaling happens in dp before the px conversion, and each cast drops the fraction.
        // Example: a 640 x 360 dp screen gives a scale of 640 / 960 = 0.667, so 234 x 176 dp
        // becomes 156 x 117 dp.
        int scaledWidthDp = (int)(BASE_VIDEO_WIDTH_DP * scaleFactor);
        int scaledHeightDp = (int)(BASE_VIDEO_HEIGHT_DP * scaleFactor);

        // Convert it to px.
        int initialVideoWidthPx = convertDpToPixels(metrics, scaledWidthDp);
        // At density 2.0 the 156 x 117 dp example becomes 312 x 234 px.
        int initialVideoHeightPx = convertDpToPixels(metrics, scaledHeightDp);

        return new Point(initialVideoWidthPx, initialVideoHeightPx);
    }

    /**
     * convert dp into the px that are appropriate for the screen.
     * @param metrics the DisplayMetrics - used for the density factor.
     * @param dp the dp value.
     * @return the value in px.
     */
    private static int convertDpToPixels(DisplayMetrics metrics, int dp) {

        // applyDimension returns a float; the cast truncates it rather than rounding.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Return the scale factor for the device, according to the size of the screen (this means dps factored
     * out).
     * @param context the Context (used to get current Resources)
     * @return the scale factor. 1 for base size, < 1 for smaller screens.
     */
    private static float getScaleFactorForDevice(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Dividing by density gives the screen size in dp, so screens of the same dp size get the
        // same factor whatever their pixel density.
        float widthDp = metrics.widthPixels / metrics.density;
        float heightDp = metrics.heightPixels / metrics.density;
        // Taking the larger side makes the factor the same in portrait and landscape. It is not
        // clamped, so screens larger than 960 dp get a factor above 1.
        float maxDim = (widthDp > heightDp) ? widthDp : heightDp;
        return maxDim / BASE_SCREEN_MAX_DIMENSION_DP;
    }
}
