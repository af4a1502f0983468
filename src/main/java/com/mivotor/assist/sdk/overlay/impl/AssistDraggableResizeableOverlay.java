package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;

/**
 * Draggable resizable overlay class. This class is used as a parent class for draggable overlays that
 * can also be resized by the pinch gesture.
 */
public abstract class AssistDraggableResizeableOverlay extends AssistDraggableOverlay {

    /**
     * Construct a draggable overlay
     *
     * @param context Context of the parent where the overlay will be displayed
     * @param constraints the view constraints for this overlay
     * @param parentView        the parent view (in relation to which the dialog will be placed)
     */
    public AssistDraggableResizeableOverlay(Context context, AssistSharedDocumentViewConstraints
            constraints, View parentView) {
        // Without start coordinates, the constructor skips the initial clamp.
        this(context, constraints, parentView, null);
    }

    /**
     * Construct a draggable overlay
     *
     * @param context Context of the parent where the overlay will be displayed
     * @param constraints the view constraints for this overlay
     * @param parentView        the parent view (in relation to which the dialog will be placed)
     * @param startCoords   the starting coordinates for the x,y axis (defined in top left corner)
     */
    public AssistDraggableResizeableOverlay(Context context, AssistSharedDocumentViewConstraints
            constraints, View parentView, Point startCoords) {
        super(context, constraints, parentView, startCoords);
    }

    /**
     * Gets OnTouchListener for the popup view. Subclasses may override this method
     * to change the behaviour of the popup.
     * @return The OnTouchListener for the popup view
     */
    protected OnTouchListener getPopupOnTouchListener() {
        return new PopupWindowDragOnTouchListener();
    }

    /**
     * Listener for dragging and dropping and resizing (using pinch) the popup and display
     */
    private final class PopupWindowDragOnTouchListener
                        implements OnTouchListener {
        private float mLastX, mLastY;
        private int mCurrentX = -1, mCurrentY = -1;
        private float lastPinchDistance = 0;
        /**
         * Set by a second finger going down and reset only by ACTION_DOWN or ACTION_UP. While set,
         * moves resize instead of drag.
         */
        private boolean isPinching = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    isPinching = false;

                    int[] startCoords = new int[2];
                    getLocationOnScreen(startCoords);
                    mCurrentX = startCoords[0];
                    mCurrentY = startCoords[1];

                    mLastX = event.getRawX();
                    mLastY = event.getRawY();

                    break;
                case MotionEvent.ACTION_UP: {
                    int[] endCoords = new int[2];
                    getLocationOnScreen(endCoords);
                    mCurrentX = endCoords[0];
                    mCurrentY = endCoords[1];

                    isPinching = false;
                    break;
                }
                // Lifting one of two fingers does not end pinching. Single-finger moves are then
                // ignored until all fingers lift.
                case MotionEvent.ACTION_POINTER_DOWN: // Pointer down
                    isPinching = true;
                    // Baseline distance for the ratio on the next move.
                    lastPinchDistance = spacing(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isPinching) { // We are pinching, so resize this popup.
                        float newPinchDistance = spacing(event);

                        // spacing returns -1 when fewer than two pointers are down, and such moves
                        // are skipped.
                        if (newPinchDistance >= 0) {
                            // Example: fingers moving from 200 to 250 apart give 1.25, so a
                            // 400x300 overlay is asked to become 500x375 before clamping.
                            float pinchDistanceRatio = newPinchDistance / lastPinchDistance;

                            float newWidth = getWidth() * pinchDistanceRatio;
                            float newHeight = getHeight() * pinchDistanceRatio;
                            // Passed as local. resize still clamps the size to the parent.
                            resize((int) newWidth, (int) newHeight, true);

                            // Each ratio is relative to the previous move, not to the start of the
                            // pinch.
                            lastPinchDistance = newPinchDistance;
                        }
                    } else {
                        int dx = (int) (event.getRawX() - mLastX);
                        int dy = (int) (event.getRawY() - mLastY);
                        mCurrentX += dx;
                        mCurrentY += dy;

                        mLastX += dx;
                        mLastY += dy;

                        move(mCurrentX, mCurrentY);
                    }

                    break;
            }

            return true;
        }

        /**
         * Determine the space between the first two fingers
         */
        private float spacing(MotionEvent event) {
            // Uses only pointers 0 and 1, in view coordinates.
            if (event.getPointerCount() > 1) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float)Math.sqrt(x * x + y * y);
            } else {
                return -1;
            }
        }
    }
}
