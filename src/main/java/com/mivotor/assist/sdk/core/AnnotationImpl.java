package com.mivotor.assist.sdk.core;

import android.graphics.Color;
import android.graphics.Path;

/**
 * Represents a single annotation drawn.
 */
public class AnnotationImpl implements Annotation {

    /**
     * Fallbacks for null constructor arguments. An opacity of 255 is the top of the alpha range,
     * so strokes are fully opaque by default.
     */
    private static final float DEFAULT_WIDTH = 3f;
    private static final int DEFAULT_OPACITY = 255;
    private static final int DEFAULT_COLOUR = Color.RED;

    private final String annotationXml;
    private final Path androidPath;
    private final int strokeColour;
    private final int strokeOpacity;
    private final float strokeWidth;


    /**
     * Constructor.  Stores a reference to the XML that the annotation represents
     * and the Android path it was drawn with.
     *
     * @param annotationXml String representing the SVG XML equivalent of the Android path.
     * @param path Android path object.
     * @param strokeColour Nullable parameter indicating the paint's Android colour value.
     * @param strokeOpacity Nullable parameter indicating the paint's opacity.
     * @param strokeWidth Nullable parameter indicating the path's thickness.
     */
    public AnnotationImpl(String annotationXml, Path path, Integer strokeColour, Float strokeWidth, Integer strokeOpacity) {
        // Arguments come in the order colour, width, opacity, which is not the order of the
        // parameter list above. The path is kept by reference.
        this.annotationXml = annotationXml;
        this.androidPath = path;
        this.strokeColour = strokeColour != null ? strokeColour : DEFAULT_COLOUR;
        this.strokeWidth = strokeWidth != null ? strokeWidth : DEFAULT_WIDTH;
        this.strokeOpacity = strokeOpacity != null ? strokeOpacity : DEFAULT_OPACITY;
    }

    @Override
    public Path getPath() {
        return androidPath;
    }

    @Override
    public int getStrokeColour() {
        return strokeColour;
    }

    @Override
    public int getStrokeOpacity() {
        return strokeOpacity;
    }

    @Override
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Internal use only.  Returns the SVG XML representation of the annotation
     * in the form of a String
     * @return String representing the annotation
     */
    public String getSvgXmlPath() {
        return annotationXml;
    }
}
