package com.mivotor.assist.sdk.video;

import android.graphics.Bitmap;

/**
  * A completion listener for when a {@link android.view.SurfaceView} screenshot is taken.
 *
 */

public interface OnScreenshotCapturedListener {
    /**
     * Called when a {@link android.view.SurfaceView} screenshot has been captured.
     *
     * @param screenshotBitmap The screenshot as a {@link Bitmap}
     */
    void onScreenshotCaptured(Bitmap screenshotBitmap);
}
