/*
 * Replays an agent mouse event as a touch on the current activity's window. The dispatcher builds
 * a MotionEvent at coordinates adjusted by ScreenHelper and sends it to the window's decor view on
 * the UI thread. While it does so, it disables the non-interactive views found at the touch point
 * so they ignore the touch. A static down time carries over from each MOUSE_DOWN into the move and
 * up events that follow, so the app sees them as one gesture.
 */
package com.mivotor.assist.sdk.mouse.impl;

import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.permissions.InteractiveStatusViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AndroidClickDispatcher {

    private static final String TAG = AndroidClickDispatcher.class.getSimpleName();
    /**
     * Static, so every instance shares it; it is written only on the UI thread when a MOUSE_DOWN
     * is dispatched, and it stays 0 if a move or up arrives before any down.
     */
    private static long downTime = 0;
    private AssistCore core;

    public AndroidClickDispatcher(AssistCore core) {
        this.core = core;
    }

    public boolean dispatchClickToAndroidApp(final MouseEvent mouseEvent, final List<InteractiveStatusViewHolder> viewsAtTouchLocation) {
        final int x = mouseEvent.getX();
        final int y = mouseEvent.getY();
        Log.i(TAG, "Mouse event on application at " + x + ", " + y);

        // Read on the calling thread and used later by the Runnable, so the decor view is the one
        // current when this method is called.
        final ViewGroup rootContentView = (ViewGroup) core.getCurrentActivity().getWindow().getDecorView();

        core.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Views not marked interactive are disabled during the dispatch so they ignore the
                // touch, then those that were enabled before are re-enabled after it.
                List<InteractiveStatusViewHolder> enabledViews = new ArrayList<InteractiveStatusViewHolder>();
                for (InteractiveStatusViewHolder holder : viewsAtTouchLocation) {
                    View view = holder.getView();
                    if (view != null && view.isEnabled()) {
                        enabledViews.add(holder);
                    }
                }
                // Only the views enabled at this point are toggled, so views that were already
                // disabled stay disabled after the second call.
                setEnabledForViews(false, enabledViews);

                if (mouseEvent.getType() == MouseEventType.MOUSE_DOWN) {
                    downTime = SystemClock.uptimeMillis();
                }

                Point offsetCoords = ScreenHelper.getOffsetCoordinates(core.getCurrentActivity(), new Point(x, y));

                MotionEvent touchEvent = createMotionEvent(offsetCoords.x, offsetCoords.y, mouseEvent.getType());

                Log.d(TAG, "dispatching touch at " + x + ", " + y);
                rootContentView.dispatchTouchEvent(touchEvent);
                // Returns the event to the pool once dispatch has returned; it must not be used
                // after this.
                touchEvent.recycle();

                setEnabledForViews(true, enabledViews);
            }
        });

        // Always true, and returned before the posted Runnable has run.
        return true;
    }

    private void setEnabledForViews(boolean enabled, List<InteractiveStatusViewHolder> interactiveStatusViewHolders) {
        for (InteractiveStatusViewHolder interactiveStatusViewHolder : interactiveStatusViewHolders) {
            View view = interactiveStatusViewHolder.getView();
            // Interactive views are never toggled, so they keep receiving the touch.
            if (view != null && !interactiveStatusViewHolder.getInteractive()) {
                Log.v(TAG, " Setting view - " + enabled + " for view: " + view);
                view.setEnabled(enabled);
            }
        }
    }

    private static MotionEvent createMotionEvent(int x, int y, MouseEventType eventType) {
        int action = -1;
        switch (eventType) {
            case MOUSE_DOWN:
                action = MotionEvent.ACTION_DOWN;
                break;
            case MOUSE_UP:
                action = MotionEvent.ACTION_UP;
                break;
            case MOUSE_MOVE:
                action = MotionEvent.ACTION_MOVE;
                break;
        }

        long eventTime = SystemClock.uptimeMillis();

        return MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
    }



}
