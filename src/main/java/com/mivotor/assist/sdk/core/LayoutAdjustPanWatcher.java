/*
 * Measures how far an activity's content has been shifted vertically, for example by an adjustPan
 * window. It adds a zero-size, GONE marker view to the content root on the first global layout,
 * then compares the marker's current on-screen y with the y recorded at that time.
 * setupLayoutPannedWatcher attaches the layout listener, getLayoutPannedYOffset reads the shift,
 * and endWatch detaches the listener and the marker. The layout callback and these methods share
 * one lock.
 */
package com.mivotor.assist.sdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class LayoutAdjustPanWatcher {

    private static final String TAG = LayoutAdjustPanWatcher.class.getSimpleName();

    /**
     * Screen location of the marker at its first layout, with x at index 0 and y at index 1.
     */
    private final int[] initialInvisibleView = new int[2];
    private final int[] currentLocation = new int[2];
    private View invisibleView;

    private ViewGroup rootViewToWatch;
    private ViewTreeObserver.OnGlobalLayoutListener treeListener;
    private final Object lock = new Object();

    public void setupLayoutPannedWatcher(final Activity activity) {
        // Removes any previous listener and marker first so that only one watch is active.
        endWatch();
        synchronized (lock) {
            rootViewToWatch = (ViewGroup) activity.findViewById(android.R.id.content);
            treeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.v(TAG, "onGlobalLayout");
                    synchronized (lock) {
                        // Only the first layout after setup adds the marker and records its
                        // position; endWatch resets the marker to null so that a later setup
                        // records afresh.
                        if (invisibleView == null) {
                            addInvisibleViewToLayout(rootViewToWatch);
                            invisibleView.getLocationOnScreen(initialInvisibleView);
                            Log.v(TAG, "initial adjustPan view position x: "
                                    + initialInvisibleView[0] + ", y=" + initialInvisibleView[1]);
                        }
                    }
                }

                private void addInvisibleViewToLayout(ViewGroup rootViewToWatch) {
                    LinearLayout.LayoutParams invisibleViewParams = new LinearLayout.LayoutParams(0,
                            0);
                    invisibleView = new View(activity);
                    invisibleView.setLayoutParams(invisibleViewParams);
                    invisibleView.setVisibility(View.GONE);
                    rootViewToWatch.addView(invisibleView);

                }
            };

            rootViewToWatch.getViewTreeObserver().addOnGlobalLayoutListener(treeListener);
        }
    }

    public void endWatch() {
        synchronized (lock) {
            if (rootViewToWatch != null) {
                // removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases use
                // the earlier method name.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rootViewToWatch.getViewTreeObserver().removeGlobalOnLayoutListener(
                            treeListener);
                } else {
                    rootViewToWatch.getViewTreeObserver().removeOnGlobalLayoutListener(treeListener);
                }
                rootViewToWatch.removeView(invisibleView);
            }
            invisibleView = null;
        }
    }

    public int getLayoutPannedYOffset() {

        int offset;
        synchronized (lock) {
            if (invisibleView == null) {
                offset = 0;
            } else {
                invisibleView.getLocationOnScreen(currentLocation);

                // Positive when the content moved up: a marker first at y 300 and now at y 120
                // gives 180. Returns 0 before the first layout or after endWatch.
                offset = initialInvisibleView[1] - currentLocation[1];

            }
        }

        return offset;

    }

}
