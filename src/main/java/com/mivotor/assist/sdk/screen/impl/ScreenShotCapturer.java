package com.mivotor.assist.sdk.screen.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.PermissionChecker;
import com.mivotor.assist.sdk.window.ScreenShareWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Copies the decor view and blanks views that are private or lack a marker permitted for the
 * cobrowsing agents. It then redraws unmasked views where they overlap an earlier mask.
 * viewsAreShown and canvas persist across calls, and the handler builds a new instance per frame.
 */
public class ScreenShotCapturer {
    private static final String TAG = ScreenShotCapturer.class.getSimpleName();

    private final ScreenShareWindow screenShareWindow;
    private final PermissionChecker permissionsChecker;

    /**
     * Scratch rectangles are reused to avoid allocation, and each getGlobalVisibleRect call
     * overwrites them.
     */
    private final Rect nonPrivateViewRect = new Rect();
    private final Rect privateViewRect = new Rect();
    private final Rect viewsIntersectRect = new Rect();
    private final Rect maskRect = new Rect();

    private Canvas canvas;
    private boolean viewsAreShown = false;

    public ScreenShotCapturer(
        final Context context,
        final ScreenShareWindow screenShareWindow) {
        this.screenShareWindow = screenShareWindow;
        permissionsChecker = new PermissionChecker(context);
    }

    /**
     * Captures the current visible contents of the user's display
     *
     * @param activity
     *            - Activity to capture
     * @return the screenshot without the status bar, or null if nothing is
     *         shown
     */
    public Bitmap takeScreenshot(final Activity activity)
        throws Throwable {

        View rootContentView = activity.getWindow().getDecorView();

        Bitmap screenshot = captureScreen(rootContentView);

        if (screenshot != null) {

            int statusBarHeight = 0;
            // Looked up by name in the platform package. When the resource is absent the id is 0
            // and nothing is cropped. With a 63 px bar, a 1080×1920 capture becomes 1080×1857.
            int resId =
                activity.getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                statusBarHeight =
                    activity.getResources().getDimensionPixelSize(resId);
            }

            // Cropping happens after masking, because mask rectangles are in the uncropped decor
            // view's coordinates.
            Bitmap newBitmap =
                Bitmap.createBitmap(screenshot,
                                    0,
                                    statusBarHeight,
                                    screenshot.getWidth(),
                                    screenshot.getHeight() - statusBarHeight,
                                    null,
                                    true);

            screenshot.recycle();

            screenshot = newBitmap;

            // The canvas wrapped the recycled bitmap and must not draw again.
            canvas = null;
        }

        return screenshot;
    }

    private Bitmap captureScreen(final View contentView) {

        contentView.setDrawingCacheEnabled(true);
        contentView.buildDrawingCache();
        Bitmap drawingCache = contentView.getDrawingCache();
        Bitmap capturedBitmap = null;

        if (drawingCache != null) {
            // NB: This can result in OutOfMemory errors if the device being
            // used doesn't have enough RAM.
            capturedBitmap = Bitmap.createBitmap(drawingCache);
        }

        // The copy must be made before this call, which discards the drawing cache.
        contentView.setDrawingCacheEnabled(false);

        List<View> maskedViews = new ArrayList<View>();

        // Without a window the agent list is empty.
        List<Agent> agentsAllowedInCobrowse =
            screenShareWindow != null ? screenShareWindow
                .getAgentsAllowedInCobrowse() : new ArrayList<Agent>();

        Set<String> agentsIntersectingViewablePermissions =
            permissionsChecker
                .intersectAgentsViewablePermissions(agentsAllowedInCobrowse);

        drawMaskedAndUnMaskedViews((ViewGroup) contentView,
                                   capturedBitmap,
                                   maskedViews,
                                   agentsIntersectingViewablePermissions);

        // If no views are shown, don't take screen shot
        if (!viewsAreShown) {
            capturedBitmap = null;
        }

        return capturedBitmap;
    }

    /**
     * Draw non masked views on to the screen shot that are intersected by
     * masked views
     *
     * @param viewGroup
     *            - View group to draw masks for
     * @param screenShot
     *            - Screen shot to draw masks on
     * @param maskedViews
     *            - View collector
     */
    private void drawMaskedAndUnMaskedViews(final ViewGroup viewGroup,
                                            final Bitmap screenShot,
                                            final List<View> maskedViews,
                                            final Set<String> agentsIntersectingViewablePermissions) {

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View currentView = viewGroup.getChildAt(i);

            if (currentView.isShown()) {
                viewsAreShown = true;
            }

            // Masked subtrees are not descended into, since the whole rectangle is blanked. Masks
            // are collected in traversal order, so an unmasked view is only redrawn over masks
            // visited before it.
            if ((PermissionChecker.isPrivateTagSet(currentView) ||
                !permissionsChecker
                    .isPermissionMarkerInPermissionSet(currentView,
                                                       agentsIntersectingViewablePermissions)) &&
                currentView.isShown()) {

                // Views with no visible area are neither recorded nor blanked.
                boolean viewIsShown =
                    currentView.getGlobalVisibleRect(maskRect);
                if (viewIsShown) {
                    maskedViews.add(currentView);
                    drawMaskOnScreenShot(screenShot, maskRect);
                }

            } else {
                if (currentView.isShown()) {
                    processNonMaskedView(screenShot,
                                         maskedViews,
                                         currentView,
                                         agentsIntersectingViewablePermissions);
                } else {
                    if (currentView instanceof ViewGroup) {
                        drawMaskedAndUnMaskedViews((ViewGroup) currentView,
                                                   screenShot,
                                                   maskedViews,
                                                   agentsIntersectingViewablePermissions);
                    }
                }
            }
        }
    }


    /**
     * Draws an empty box on specific portion of the supplied bitmap
     *
     * @param capture
     *            - Bitmap to draw on
     * @param pixelRect
     *            - Area to blank out
     */
    private void drawMaskOnScreenShot(Bitmap capture, Rect pixelRect) {
        final int width = pixelRect.width();
        final int height = pixelRect.height();

        // An all-zero pixel array is fully transparent
        final int[] pixelMask = new int[width * height];
        // The stride equals the width, so rows pack tightly. The rectangle must lie inside the
        // bitmap, or setPixels throws and the handler skips the frame.
        capture.setPixels(pixelMask,
                          0,
                          width,
                          pixelRect.left,
                          pixelRect.top,
                          width,
                          height);
    }

    /**
     * Draw canvas with the bitmap of the intersected views visible on the
     * screen
     *
     * @param screenShot
     *            - Screen shot
     * @param currentPrivateViews
     *            - Masked views to intersect with
     * @param nonMaskedView
     *            - Current non masked view being processed
     * @param agentsIntersectedViewablePermissions
     *            - Set of Agent allowed permissions
     */
    private void processNonMaskedView(Bitmap screenShot,
                                      List<View> currentPrivateViews,
                                      View nonMaskedView,
                                      Set<String> agentsIntersectedViewablePermissions) {

        int privateViewsSize = currentPrivateViews.size();
        for (int j = 0; j < privateViewsSize; j++) {

            final View maskedView = currentPrivateViews.get(j);
            boolean viewableOnScreen =
                nonMaskedView.getGlobalVisibleRect(nonPrivateViewRect);
            if (viewableOnScreen) {
                maskedView.getGlobalVisibleRect(privateViewRect);
                nonMaskedView.getGlobalVisibleRect(nonPrivateViewRect);

                boolean drawThis =
                    viewsIntersectRect
                        .setIntersect(nonPrivateViewRect, privateViewRect);

                if (drawThis) {
                    // Created lazily on the first redraw and reused. takeScreenshot clears it
                    // after cropping.
                    if (canvas == null) {
                        canvas = new Canvas(screenShot);
                    }
                    drawNonMaskedViewIntersectionOnScreen(canvas,
                                                          nonMaskedView,
                                                          nonPrivateViewRect,
                                                          viewsIntersectRect);

                }
            }
        }

        // Children are visited after this view's redraw, so masks on descendants blank over it.
        if (nonMaskedView instanceof ViewGroup) {
            drawMaskedAndUnMaskedViews((ViewGroup) nonMaskedView,
                                       screenShot,
                                       currentPrivateViews,
                                       agentsIntersectedViewablePermissions);
        }
    }

    /**
     * Draws the bitmap of a given view on to a canvas
     * 
     * @param canvas
     *            - Canvas to draw on
     * @param view
     *            - View to draw
     * @param nonPrivateViewRect
     *            - View's rectangle
     * @param viewsIntersectRect
     *            - View intersect rectangle
     */
    private void drawNonMaskedViewIntersectionOnScreen(Canvas canvas,
                                                       View view,
                                                       Rect nonPrivateViewRect,
                                                       Rect viewsIntersectRect) {
        // Bitmap.createBitmap rejects zero or negative sizes.
        if (viewsIntersectRect.width() > 0 && viewsIntersectRect.height() > 0) {
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap viewBitmap = view.getDrawingCache();

            if (viewBitmap != null) {
                // The slice offset is measured from the view's origin, which can lie off screen.
                // The drawing cache starts at the view's own scroll position.
                Point viewOrigin = new Point();
                view.getGlobalVisibleRect(new Rect(), viewOrigin);
                viewOrigin.offset(view.getScrollX(), view.getScrollY());
                // Take a view at (100,200)-(500,600) over a mask at (300,400)-(700,900). The
                // intersection is (300,400)-(500,600), so a 200×200 slice from (200,200) in the
                // view's cache is drawn at (300,400).
                Bitmap viewIntersectSlice =
                    Bitmap.createBitmap(viewBitmap,
                                        viewsIntersectRect.left -
                                            viewOrigin.x,
                                        viewsIntersectRect.top -
                                            viewOrigin.y,
                                        viewsIntersectRect.width(),
                                        viewsIntersectRect.height());
                canvas.drawBitmap(viewIntersectSlice,
                                  viewsIntersectRect.left,
                                  viewsIntersectRect.top,
                                  null);
            }

            // Runs after the slice is drawn, since disabling discards the cache bitmap.
            view.setDrawingCacheEnabled(false);
        } else {
            Log.v(TAG, "Not drawing UI as width: " +
                viewsIntersectRect.width() +
                ", or height: " +
                viewsIntersectRect.height());
        }
    }
}
