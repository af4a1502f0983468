// Stand-in for the unserved chart library com.linheimx.app.library (not on Maven Central):
// a rectangle in data units (the chart's viewport).
package com.linheimx.app.library.utils;

public class RectD {

    public double left;
    public double top;
    public double right;
    public double bottom;

    public RectD() {
    }

    public RectD(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public double width() {
        return right - left;
    }

    public double height() {
        return top - bottom;
    }
}
