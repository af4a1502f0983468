/*
 * Watches device orientation and re-applies the call's camera orientation when the device has
 * turned about half a turn from the last display rotation it saw. It holds the call manager only
 * weakly, and destroy releases its references and stops events.
 */
package com.mivotor.assist.sdk.call;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class CameraOrientationListener extends OrientationEventListener {
    private static final int ONE_EIGHTY_ROTATION_THRESHOLD = 150;

    private Context context;
    private final WeakReference<AssistCallManager> callManager;
    private Display display;
    private int displayRotation;


    public CameraOrientationListener(Context c, AssistCallManager callManager) {
        super(c);
        this.context = c;
        this.callManager = new WeakReference<AssistCallManager>(callManager);

        display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        this.displayRotation = display .getRotation();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int flippedOrientation = 360-orientation;
        int currentRotationDifference = Math.abs(displayRotation*90-flippedOrientation);

        // Example: display rotation 0 and orientation 180 give a flipped value of 180 and a
        // difference of 180, which falls within 150 to 270, so the update runs. Orientation 90
        // gives a difference of 270, which is outside the range, so nothing happens.
        if (currentRotationDifference >= ONE_EIGHTY_ROTATION_THRESHOLD && currentRotationDifference < (ONE_EIGHTY_ROTATION_THRESHOLD + 120)) {
            if (display == null) {
                display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            }
            this.displayRotation = display.getRotation();

            AssistCallManager callMgr = callManager.get();
            if (callMgr != null) {
                callMgr.setCameraOrientation();
            }
        }
    }

    /**
     * Clears the display, context and manager before disabling, so any later event no longer
     * reaches the manager.
     */
    public void destroy() {
        display = null;
        context = null;
        callManager.clear();
        disable();
    }
}
