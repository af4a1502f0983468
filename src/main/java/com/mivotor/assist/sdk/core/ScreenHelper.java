package com.mivotor.assist.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import java.util.List;

/**
 * Helper class used to determine screen offsets and the views of a screen.
 */
public class ScreenHelper {

    /**
     * The value is cached for the whole process, and -1 means not yet found. If the resource is
     * missing, the cache stays -1, the lookup is retried on each call, and -1 is returned.
     */
    private static int statusBarHeight = -1;

    /**
     * Gets the offset coordinates.
     * @param activity The current activity.
     * @param coords The coordinates to adjust.
     * @return An adjusted set of coordinates.
     */
    public static Point getOffsetCoordinates(Activity activity, Point coords) {
            int x = coords.x;
            int y = coords.y;

            // Only y is shifted, by the status bar height. For example, (100, 200) with a 63 px
            // bar becomes (100, 263).
            y += getStatusBarHeight(activity);

        return new Point(x, y);

    }

    /**
     * Gets the view of the activity.
     * @param activity The current activity.
     * @return The decor view.
     */
    public static View getContentView(Activity activity) {
        final Window window = activity.getWindow();
        final View decorView = window.getDecorView();
        View topView = decorView;
        // Walks up the tree and stops at the first parent that is not a View. The topmost View is
        // returned, which may be the decor view itself.
        while (true) {
            final ViewParent parent = topView.getParent();
            if (parent == null || !(parent instanceof View)) {
                break;
            }
            topView = (View)parent;
        }
        return topView;
    }

    /**
     * Get's the statusbar dimensions from the activity.
     * @param activity The current activity.
     * @return The height in pixels.
     */
    public static int getStatusBarHeight(Activity activity) {
        return getStatusBarHeight(activity.getResources());
    }

    /**
     * Gets get statusbar dimensions from the context.
     * @param context The current context.
     * @return The height in pixels.
     */
    public static int getStatusBarHeight(Context context) {
        return getStatusBarHeight(context.getResources());
    }

    /**
     * Gets hte statusbar dimensions from the resources.
     * @param res The current resources.
     * @return The height in pixels.
     */
    private static int getStatusBarHeight(Resources res) {
        // The first Resources passed in fixes the value. Later configuration changes do not
        // refresh it.
        if (statusBarHeight == -1) {
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");

            if (resourceId > 0) {
                statusBarHeight = res.getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    /**
     * Navigates through the children in a layout and collects them all.
     * @param v The view to search.
     * @param out The collection of children the parent has.
     */
    public static void getChildrenOfView(ViewGroup v, List<View> out) {
        // Children are visited from last to first, and each group's descendants are added before
        // the group itself. For root [A, B[C]] the list gets C, B, A. The root is not added, and
        // out is appended to without being cleared.
        for (int i = v.getChildCount() - 1; i >= 0; --i) {
            View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                getChildrenOfView((ViewGroup) child, out);
            }

            out.add(child);
        }
    }
}
