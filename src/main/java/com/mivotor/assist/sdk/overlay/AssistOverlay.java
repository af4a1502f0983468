package com.mivotor.assist.sdk.overlay;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Common contract for every overlay. init must be called before any other operation. The boolean
 * on move and resize is the flag passed on to the base move and resize. close(programmed)
 * separates a close made in code from other closes.
 */
public interface AssistOverlay {
    // Initialises the overlay. Must be called before using overlay operations.
    public void init();

    // Show this overlay.
    public void show();

    // Close this overlay.
    public void close(boolean programmed);

    // Hide this overlay.
    public void hide();

    // Indicates whether overlay is showing.
    public boolean isShowing();

    // Return the root view containing the overlay content
    public View getContentView();

    // Add an overlay listener to handle events for this overlay.
    public void addOverlayListener(OverlayListener listener);

    // Move the overlay on the screen taking into account the visible top left corner.
    public void move(int x, int y, boolean externally);

    // Move the overlay on the screen as though it originated locally.
    public void move(int x, int y);

    // Update the location.
    public void updateLocation();

    // Set the width and height of the popup
    public void resize(int width, int height, boolean externally);

    // Get the coordinates of the overlay on the screen
    public void getLocationOnScreen(int[] coordinates);

    // Called when the device configuration (eg. orientation) has changed.
    public void orientationChanged();

    // Get the height of this overlay.
    public int getHeight();

    // Get the width of this overlay
    public int getWidth();

    // Get a static image representing this overlay.
    public Bitmap getStaticImage();
}
