package com.mivotor.assist.sdk.overlay.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.ScreenHelper;

/**
 * Constructs an overlay view that can be dragged and dropped around the screen using the OS
 * native touch operations.
 */
public abstract class AssistDraggableOverlay extends AssistOverlayImpl {
    private static String TAG = AssistDraggableOverlay.class.getSimpleName();

    private final View parent;
    /**
     * Margins taken from the constraints, or all zero when none are given. Positions stay at least
     * leftClamp/topClamp from the top left and rightClamp/bottomClamp from the far edges.
     */
    private final int leftClamp, rightClamp;
    private final int topClamp, bottomClamp;

    private final CoordinateMapper mapper = new CoordinateMapper();
    private Context contextRef;

    /*
     * Handles all the clamping of movement and resizing for AssistDraggableOverlay.
     * The coordinates are calculated in screen coordinates, relative to the top left
     * hand corner of the screen, however there are clamp values that represent the margins
     * required for the overlay to be drawn within the bounds of its parent view.
     */
    private class CoordinateMapper {

        /**
         * Re-read on every clampPosition call so that display size changes, such as rotation, are
         * picked up.
         */
        private DisplayMetrics displayMetrics;

        public CoordinateMapper() {
        }

        /**
         * Returns the current screen width based on the parent view. This coincides with
         * the drawable area available for drawing overlays.
         *
         * @return the width of the parent view.
         */
        public int getScreenWidth() {
            return parent.getWidth();
        }

        /**
         * Returns the current screen height based on the parent view. This coincides with
         * the drawable area available for drawing overlays.
         *
         * @return the height of the parent view.
         */
        public int getScreenHeight() {
            return parent.getHeight();
        }

        /**
         * Calculates the clamped top left coordinates taking into account the location of the
         * parent view.
         *
         * @param coordinateX location to clamp in the horizontal axis
         * @param coordinateY location to clamp in the vertical axis
         * @param outTopLeft  an Array in which the coordinates will be stored
         */
        public void clampTopLeft(int coordinateX, int coordinateY, int[] outTopLeft) {
            // Applies only the lower bounds. It needs no overlay size, so the constructor can use
            // it before the overlay is measured.
            int clampedX = Math.max(leftClamp, coordinateX);
            int clampedY = Math.max(topClamp, coordinateY);

            outTopLeft[0] = clampedX;
            outTopLeft[1] = clampedY;
        }

        /**
         * Clamps the giver screen coordinates within the current overlay's parent bounds,
         * so that the overlay can not be dragged beyond the allowed drawing area.
         *
         * @param coordinateX location top clamp in the horizontal axis
         * @param coordinateY location to clamp in the vertical axis
         *
         * @return the clamped coordinates.
         */
        public Point clampPosition(int coordinateX, int coordinateY) {
            // Uses the overlay's current width and height.
            return clampPosition(coordinateX, coordinateY, getWidth(), getHeight());
        }

        /**
         * Clamps the giver screen coordinates within the current overlay's parent bounds,
         * so that the overlay can not be dragged beyond the allowed drawing area.
         *
         * @param coordinateX location top clamp in the horizontal axis
         * @param coordinateY location to clamp in the vertical axis
         * @param newWidth the width that will be applied to the overlay
         * @param newHeight the height that will be applied to the overlay
         *
         * @return the clamped coordinates.
         */
        public Point clampPosition(int coordinateX, int coordinateY, int newWidth, int newHeight ) {
            int[] clampedTopLeft = new int[2];
            // Lower bounds are applied first, then the upper bounds below. If the overlay is
            // larger than the allowed area, the upper bound wins and the result can fall below the
            // margins.
            clampTopLeft(coordinateX,coordinateY,clampedTopLeft);
            coordinateX = clampedTopLeft[0];
            coordinateY = clampedTopLeft[1];

            displayMetrics = contextRef.getResources().getDisplayMetrics();
            // The vertical limit uses the display height minus the status bar; screenHeight is
            // only logged. Example: 1920 minus a 72 status bar gives 1848, so a 400-high overlay
            // with bottomClamp 20 has a top of at most 1428.
            int agentViewableScreenHeight = displayMetrics.heightPixels - ScreenHelper.getStatusBarHeight(contextRef);

            int screenHeight = getScreenHeight()-ScreenHelper.getStatusBarHeight(contextRef);
            Log.i(TAG,"agent viewable screen height=" + agentViewableScreenHeight);
            Log.i(TAG,"screenHeight=" + screenHeight);
            Log.i(TAG,"window height=" + newHeight);

            // Example: a parent width of 1080, an overlay width of 600 and rightClamp 20 allow x
            // up to 460.
            int clampedX = Math.min(getScreenWidth() - newWidth - rightClamp, coordinateX);
            int clampedY = Math.min(agentViewableScreenHeight - newHeight - bottomClamp, coordinateY);

            return new Point(clampedX,clampedY);
        }

        /**
         * Clamps the width and height to be within the bounds of the overlay's parent height,width
         *
         * @param newWidth the width to be clamped
         * @param newHeight the height to be clamped
         * @param outWidthHeight  an Array in which the clamped sizes will be stored
         */
        public void clampScale(int newWidth, int newHeight, int[] outWidthHeight) {
            // Keeps the current top left fixed and trims only the right and bottom edges. Example:
            // x 100, width 1200, parent 1080, rightClamp 20 gives width 960.
            int[] location = new int[2];
            getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];

            int newRight = x + newWidth;
            int newBottom = y + newHeight;

            int clampedRight = Math.min(newRight, getScreenWidth() - rightClamp);
            int clampedBottom = Math.min(newBottom, getScreenHeight() - bottomClamp);

            int clampedWidth = clampedRight - x;
            int clampedHeight = clampedBottom - y;

            outWidthHeight[0] = clampedWidth;
            outWidthHeight[1] = clampedHeight;
        }
    }

    /**
     * Construct a draggable overlay
     *
     * @param context Context of the parent where the overlay will be displayed
     * @param constraints the view constraints for this overlay
     * @param parent        the parent view (in relation to which the dialog will be placed)
     * @param startCoords   the starting coordinates for the x,y axis
     */
    public AssistDraggableOverlay(Context context,
      AssistSharedDocumentViewConstraints constraints, View parent, Point startCoords) {

        // Java requires super first, so the start coordinates are passed unclamped here and
        // replaced below once the clamps are known.
        super(context, parent, true,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                startCoords, 0);
        contextRef = context;
        this.parent = parent;

        if (constraints != null) {
            this.leftClamp = constraints.leftMargin();
            this.rightClamp = constraints.rightMargin();
            this.topClamp = constraints.topMargin();
            this.bottomClamp = constraints.bottomMargin();
        } else {
            this.leftClamp = 0;
            this.rightClamp = 0;
            this.topClamp = 0;
            this.bottomClamp = 0;
        }
        // The clamp fields must be assigned before this point, because clampTopLeft reads them.
        if (startCoords != null) {
            int[] clampedTopLeft = new int[2];
            mapper.clampTopLeft(startCoords.x,startCoords.y,clampedTopLeft);
            Point clampedStart = new Point(clampedTopLeft[0], clampedTopLeft[1]);

            setCoordinates(clampedStart);
        }
    }

    @Override
    public void init() {
        super.init();

        addDraggablePopupBehaviourToView(getContentView());
    }

    /*
    * Adds onTouchListener to draggable popups
    */
    @SuppressLint("ClickableViewAccessibility")
    private void addDraggablePopupBehaviourToView(View popupView) {
        popupView.setFocusable(true);
        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(getPopupOnTouchListener());

        // Keep the device awake while the popup is shown.
        popupView.setKeepScreenOn(true);
    }

    /**
     * Gets OnTouchListener for the popup view. Subclasses may override this method
     * to change the behaviour of the popup.
     * @return The OnTouchListener for the popup view
     */
    protected OnTouchListener getPopupOnTouchListener() {
        return new PopupWindowDragOnTouchListener();
    }

    @Override
    public void move(int x, int y, boolean originatedLocally) {
        // An IllegalStateException from clamping or moving is logged and that move is dropped.
        try {
            // Clamp move coordinates
            Point globalClampedPoint = mapper.clampPosition(x, y);

            // The flag is true for local moves, and also for other moves that clamping altered.
            // Example: a requested x of 2000 clamped to 460.
            boolean propagate = originatedLocally
                                || (x != globalClampedPoint.x || y != globalClampedPoint.y);
            super.move(globalClampedPoint.x, globalClampedPoint.y, propagate);
        } catch (IllegalStateException e) {
            Log.e(TAG, "View may have been removed whilst being moved, with exception:"
                      + e.getMessage());
        }
    }

    @Override
    public void resize(int width, int height, boolean originatedLocally) {
        // Clamp resize dimensions
        int[] clampedWidthHeight = new int[2];
        mapper .clampScale(width,height,clampedWidthHeight);
        int newWidth = clampedWidthHeight[0];
        int newHeight = clampedWidthHeight[1];

        // Same rule as move: true when local, or when clamping changed the requested size.
        boolean propagate = originatedLocally
                || (newWidth != width
                || newHeight != height);
        super.resize(newWidth, newHeight, propagate);
    }

    /**
     * Default implementation for draggable popup windows. Subclasses may override this class if
     * more than one dragging behaviour is wanted. For example {@see AssistDraggableResizeableOverlay}
     * allows the user to use one finger to move the popup around the view whilst using multiple
     * fingers to resize the popup.
     */
    private final class PopupWindowDragOnTouchListener
                        implements OnTouchListener {
        private float mLastX, mLastY;
        /**
         * -1 until the first ACTION_DOWN sets them from the overlay's screen position.
         */
        private int mCurrentX = -1, mCurrentY = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking strips the pointer index bits so multi-touch events match the plain action
            // codes.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    int[] startCoords = new int[2];
                    getLocationOnScreen(startCoords);
                    mCurrentX = startCoords[0];
                    mCurrentY = startCoords[1];

                    mLastX = event.getRawX();
                    mLastY = event.getRawY();

                    break;
                case MotionEvent.ACTION_UP: {
                    int[] endCoords = new int[2];
                    // On release, the tracked position is resynced to where clamping actually left
                    // the overlay.
                    getLocationOnScreen(endCoords);
                    mCurrentX = endCoords[0];
                    mCurrentY = endCoords[1];

                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // Raw screen deltas are used because view-relative coordinates shift as the
                    // overlay moves under the finger. Only whole pixels move the overlay; the
                    // fraction stays in mLastX/mLastY, so slow drags add up.
                    int dx = (int) (event.getRawX() - mLastX);
                    int dy = (int) (event.getRawY() - mLastY);
                    mCurrentX += dx;
                    mCurrentY += dy;

                    mLastX += dx;
                    mLastY += dy;

                    // The two-argument move treats this as a locally originated move.
                    move(mCurrentX, mCurrentY);
                    break;
            }

            // Every event is consumed so the drag keeps receiving the rest of the gesture.
            return true;
        }
    }
}
