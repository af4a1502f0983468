// Stand-in for the unserved chart library com.linheimx.app.library (not on Maven Central):
// one point of a line.
package com.linheimx.app.library.data;

public class Entry {

    private final double x;
    private final double y;

    public Entry(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
