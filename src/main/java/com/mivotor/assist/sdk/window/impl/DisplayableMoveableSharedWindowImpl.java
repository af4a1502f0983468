/*
 * Ties a moveable shared window to an on-screen overlay so the two move together and the overlay's
 * picture reaches the window. Local overlay moves arrive through OverlayListener and are sent with
 * move. Window-moved messages come back through onSharedWindowMoved and move the overlay. Each
 * link method records the overlay, aligns the window with the overlay's screen position, and
 * routes agent mouse events to the overlay's content view. It then sends either raw JPEG bytes in
 * one piece or a bitmap through the chunked path.
 */
package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.ViewGroup;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.mouse.impl.OverlayAgentClickHandler;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowMovedListener;

public class DisplayableMoveableSharedWindowImpl extends MoveableSharedWindowImpl
        implements OverlayListener, OnSharedWindowMovedListener, DisplayableSharedWindow {
    private static String TAG = DisplayableMoveableSharedWindowImpl.class.getSimpleName();

    /**
     * Overlay set by the latest link call; null until then, and the callbacks that use it check
     * for that.
     */
    protected AssistOverlay linkedOverlay;

    public DisplayableMoveableSharedWindowImpl(AEDTopic topic, AssistCore core,
                                               AssistConfig assistConfig, boolean agentInitiated) {
        super(topic, core, assistConfig, agentInitiated);

        // Registers this object so remote move messages are applied to the linked overlay.
        addOnMovedListener(this);
    }

    @Override
    public void onOverlayMoved(int x, int y) {
        Log.i(TAG, "IMG onOverlayMoved location to send x=" + x + " y=" + y);
        move(x, y);
    }

    /**
     * Size changes are ignored at this level; the resizeable subclass overrides this.
     */
    @Override
    public void onOverlaySizeChanged(int width, int height) {
    }

    @Override
    public void onOverlayClosed(boolean closedInProcess) {
        close();
    }

    @Override
    public void onSharedWindowMoved(int x, int y) {
        if (linkedOverlay != null) {
            linkedOverlay.move(x, y, false);
        }
    }

    @Override
    public void linkWithOverlayAndSendImageBytes(AssistImageOverlay overlay,
                                                 boolean forceImageResend) {
        Log.i(TAG, "IMG linkWithOverlayAndSendImageBytes() ENTRY");
        linkedOverlay = overlay;
        linkedOverlay.addOverlayListener(this);

        int[] coords = new int[2];
        // The screen position is read and sent before any image, so the remote window starts where
        // the overlay sits.
        linkedOverlay.getLocationOnScreen(coords);
        move(coords[0], coords[1]);

        addOnAgentMouseEventListener(
                new OverlayAgentClickHandler(
                        core, (ViewGroup) overlay.getContentView()
                )
        );

        // The whole JPEG goes out in one call at 0,0 with the overlay's width and height; nothing
        // is sent when the overlay has no bytes.
        byte[] imageBytes = overlay.getImageBytes();
        if (imageBytes != null) {
            int width = overlay.getWidth();
            int height = overlay.getHeight();
            setSize(width, height);

            sendImageData(imageBytes, 0, 0, width, height, WindowImageType.JPEG);
        }
    }

    @Override
    public void linkWithOverlayAndSendImage(AssistOverlay overlay, boolean forceImageResend) {
        Log.i(TAG, "IMG linkWithOverlayAndSendImage() ENTRY");
        linkedOverlay = overlay;
        linkedOverlay.addOverlayListener(this);

        int[] coords = new int[2];
        linkedOverlay.getLocationOnScreen(coords);
        move(coords[0], coords[1]);

        addOnAgentMouseEventListener(
                new OverlayAgentClickHandler(
                        core, (ViewGroup) overlay.getContentView()
                )
        );

        Bitmap image = overlay.getStaticImage();
        if (image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            setSize(width, height);
            // The remote size is set to the bitmap size before the chunked send starts.
            sendImageChunked(image, forceImageResend);
        }
    }
}
