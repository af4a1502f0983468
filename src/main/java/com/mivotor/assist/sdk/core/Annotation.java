package com.mivotor.assist.sdk.core;

import android.graphics.Path;

/**
 * Describes one drawn stroke. The drawing view applies its colour, then its opacity, then its
 * width to the paint.
 */
public interface Annotation {

    /**
     * Returns the actual annotation path represented by this annotation.
     *
     * @return a Path object representing the drawn path.
     */
    Path getPath();

    /**
     * Fetches the colour of the paint used to draw this path.
     *
     * @return An int representing the Android colour that was used to originally
     * draw this path.
     */
    int getStrokeColour();

    /**
     * Fetches the opacity value of the paint used to draw this path.
     *
     * @return An int representing the opacity value that was used to originally
     * draw this path.
     */
    int getStrokeOpacity();

    /**
     * Fetches the stroke width of the paint used to draw this path.
     *
     * @return An float representing the Android stroke width that was used to
     * originally draw this path.
     */
    float getStrokeWidth();
}
