/*
 * Delivers agent mouse events to views inside a given content view group. It flattens the group's
 * descendants and keeps those whose window bounds strictly contain the point. It then sends a
 * MotionEvent tagged with SOURCE_AGENT to the first clickable, visible one, on the UI thread, in
 * that view's own coordinates. The down time recorded on each MOUSE_DOWN is reused by later events
 * so they form one gesture. The event is reported as consumed whether or not any view was hit.
 */
package com.mivotor.assist.sdk.mouse.impl;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

import java.util.ArrayList;
import java.util.List;

public class OverlayAgentClickHandler implements OnMouseEventListener {

    public final static int SOURCE_AGENT = 9998; // source set on touch events dispatched for agent clicks on the overlay
    private static final String TAG = OverlayAgentClickHandler.class.getSimpleName();

    private ViewGroup contentViewGroup;
    /**
     * Kept per instance; it is written on the UI thread and read when each event is built, so
     * moves and ups carry the down time of the latest dispatched down.
     */
    private long downTime = 0L;
    private AssistCore core;

    public OverlayAgentClickHandler(AssistCore core, ViewGroup contentViewGroup) {
        this.core = core;
        this.contentViewGroup = contentViewGroup;
    }

    protected ViewGroup getContentViewGroup() {
        return contentViewGroup;
    }

    @Override
    public boolean onMouseEvent(final MouseEvent mouseEvent) {

        final int x = mouseEvent.getX();
        final int y = mouseEvent.getY();

        Log.i(TAG, "Mouse event on overlay at " + x + ", " + y + " " + mouseEvent.getType());

        // The hit test runs on the calling thread; only the dispatch is posted to the UI thread.
        List<View> viewsAtLocation = getViewsAtLocation(getContentViewGroup(), x, y);

        for (final View view : viewsAtLocation) {
            if (view.isClickable() && view.getVisibility() == View.VISIBLE) {
                core.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mouseEvent.getType() == MouseEventType.MOUSE_DOWN) {
                            downTime = SystemClock.uptimeMillis();

                        }

                        int[] xy = new int[2];
                        view.getLocationInWindow(xy);

                        // Converts to view-local coordinates: a view at window (100, 200) touched
                        // at (130, 250) gets (30, 50).
                        int webviewX = x - xy[0];
                        int webviewY = y - xy[1];

                        MotionEvent touchEvent = createMotionEvent(webviewX, webviewY, mouseEvent.getType(), SOURCE_AGENT);

                        view.dispatchTouchEvent(touchEvent);
                        touchEvent.recycle();
                    }
                });
                // Only the first match receives the event; the list order puts deeper views and
                // higher-index children first.
                break;
            }
        }

        return true;
    }


    private List<View> getViewsAtLocation(ViewGroup contentView, int x, int y) {
        List<View> viewsAtLocation = new ArrayList<>();
        List<View> children = new ArrayList<>();
        getChildrenOfView(contentView, children);

        for (View view : children) {
            if (isPointInsideView(view, x, y)) {
                viewsAtLocation.add(view);
            }
        }

        return viewsAtLocation;
    }

    private void getChildrenOfView(ViewGroup viewgroup, List<View> children) {
        // Walks the children from the last index to the first and adds a group's descendants
        // before the group itself, so for G with children A then B, where B holds C, the list is
        // C, B, A.
        for (int i = viewgroup.getChildCount() - 1; i >= 0; i--) {
            View v = viewgroup.getChildAt(i);
            if (v instanceof ViewGroup)
                getChildrenOfView((ViewGroup) v, children);
            children.add(v);
        }
    }

    private boolean isPointInsideView(View view, final int x, final int y) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        // Strict comparisons exclude points on a view's edges. The hit test and dispatch both
        // use window coordinates.
        return x > left && x < right && y > top && y < bottom;
    }

    /**
     * Any type other than down or move, including null, maps to ACTION_UP.
     */
    private MotionEvent createMotionEvent(int x, int y, MouseEventType eventType, int source) {
        int action;
        if (eventType == MouseEventType.MOUSE_DOWN) {
            action = MotionEvent.ACTION_DOWN;
        } else if (eventType == MouseEventType.MOUSE_MOVE) {
            action = MotionEvent.ACTION_MOVE;
        }  else {
            action = MotionEvent.ACTION_UP;
        }
        long eventTime = SystemClock.uptimeMillis();

        MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        // Tags the event with SOURCE_AGENT so code reading getSource() can recognise it.
        motionEvent.setSource(source);

        return motionEvent;
    }

}
