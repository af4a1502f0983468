// Stand-in for the unserved chart library com.linheimx.app.library (not on Maven Central):
// a line's points and bounds. The first point of an empty list restarts the bounds, later points
// widen them; setmYMax/setmYMin override the y bounds.
package com.linheimx.app.library.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class Line {

    private final List<Entry> entries = new ArrayList<>();
    private boolean drawCircle = true;
    private int circleR = 0;
    private int color = Color.rgb(33, 150, 243);

    private double mXMin, mXMax, mYMin, mYMax;

    public void setDrawCircle(boolean drawCircle) {
        this.drawCircle = drawCircle;
    }

    public boolean isDrawCircle() {
        return drawCircle;
    }

    public void setCircleR(int circleR) {
        this.circleR = circleR;
    }

    public int getCircleR() {
        return circleR;
    }

    public int getLineColor() {
        return color;
    }

    /** The live list: callers may clear it in place. */
    public List<Entry> getEntries() {
        return entries;
    }

    public void addEntry(Entry entry) {
        if (entries.isEmpty()) {
            mXMin = mXMax = entry.getX();
            mYMin = mYMax = entry.getY();
        } else {
            mXMin = Math.min(mXMin, entry.getX());
            mXMax = Math.max(mXMax, entry.getX());
            mYMin = Math.min(mYMin, entry.getY());
            mYMax = Math.max(mYMax, entry.getY());
        }
        entries.add(entry);
    }

    public double getmXMin() {
        return mXMin;
    }

    public double getmXMax() {
        return mXMax;
    }

    public double getmYMax() {
        return mYMax;
    }

    public double getmYMin() {
        return mYMin;
    }

    public void setmYMax(double mYMax) {
        this.mYMax = mYMax;
    }

    public void setmYMin(double mYMin) {
        this.mYMin = mYMin;
    }
}
