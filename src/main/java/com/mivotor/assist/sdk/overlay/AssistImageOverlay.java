package com.mivotor.assist.sdk.overlay;

import android.graphics.Bitmap;

/**
 * Interface for displaying an overlay.
 */
public interface AssistImageOverlay extends AssistOverlay {
    /**
     * Sets the bitmap this overlay displays.
     */
    void setImage(Bitmap bitmap);
    byte[] getImageBytes();
}
