/*
 * Presses the activity's back button, on the UI thread, when an agent mouse-down arrives while the
 * application is active. Move and up events, and any event while the application is inactive, are
 * reported as not consumed.
 */
package com.mivotor.assist.sdk.mouse.impl;

import android.app.Activity;
import android.util.Log;

import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

public class BackButtonClickedHandler implements OnMouseEventListener {

    protected static final String TAG = BackButtonClickedHandler.class.getSimpleName();
    private AssistCore core;


    public BackButtonClickedHandler(AssistCore core) {
        this.core = core;
    }

    @Override
    public boolean onMouseEvent(MouseEvent event) {
        boolean handledEvent = false;
        // Only the down half of a click triggers it, so one click gives one back press.
        if (event.getType() == MouseEventType.MOUSE_DOWN && core.isApplicationActive()) {

            final Activity activity = core.getCurrentActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Agent clicked android back button");
                    activity.onBackPressed();
                }
            });

            handledEvent = true;
        }
        return handledEvent;
    }
}
