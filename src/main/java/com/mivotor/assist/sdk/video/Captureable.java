package com.mivotor.assist.sdk.video;

/**
 * Describes how the Video/Screen share screenshot capture process should be interacted with
 *
 */

public interface Captureable {
    /**
     * Take a {@link android.view.SurfaceView} screenshot and return it using the completion
     * {@link OnScreenshotCapturedListener}.
     *
     * @param completion The completion {@link OnScreenshotCapturedListener} for when a
     *                   screenshot is taken
     */
    void capture(OnScreenshotCapturedListener completion);
}
