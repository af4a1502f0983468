/*
 * Adds resizing to the displayable window. Size changes from the remote side or from the local
 * overlay are passed to a ResizerWorker, which waits one second, applies only the newest size and
 * resends the image at that size. Window-resized messages carry the width in bytes 2-3 and the
 * height in bytes 4-5; they resize the linked overlay, feed the worker and notify the size
 * listeners. The worker runs on its own HandlerThread, whose looper is stopped by close.
 */
package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.WindowResizedExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.window.ResizeableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowSizeChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DisplayableResizeableMoveableSharedWindowImpl extends DisplayableMoveableSharedWindowImpl
    implements ResizeableSharedWindow {
    private static final String TAG = DisplayableMoveableSharedWindowImpl.class.getSimpleName();
    /**
     * Created with each instance, so every window of this type starts its own background thread.
     */
    private ResizerWorker resizerWorker = new ResizerWorker();

    protected List<OnSharedWindowSizeChangedListener> sizeChangedListeners =
            new ArrayList<OnSharedWindowSizeChangedListener>();

    public DisplayableResizeableMoveableSharedWindowImpl(AEDTopic topic, AssistCore core,
                                                         AssistConfig assistConfig,
                                                         boolean agentInitiated) {
        super(topic, core, assistConfig, agentInitiated);

        addSupportedMessage(
            new WindowResizedExpression(
                new Command() {
                    @Override
                    public void execute(byte[] bytes, AEDParticipant participant, AEDTopic topic) {
                        // Bytes 0-1 are not read here; width and height are each decoded from two
                        // bytes as unsigned values.
                        int width = UnsignedShort.asInteger(bytes[2], bytes[3]);
                        int height = UnsignedShort.asInteger(bytes[4], bytes[5]);

                        // Without a linked overlay nothing is resized or resent, but the size
                        // listeners are still notified.
                        if (linkedOverlay != null) {
                            linkedOverlay.resize(width, height, false);
                            resizerWorker.resize(width, height);
                        }

                        for (OnSharedWindowSizeChangedListener listener : sizeChangedListeners) {
                            listener.onSharedWindowSizeChanged(width, height);
                        }
                    }
                }
            ));
    }

    @Override
    public void addOnSizeChangedListener(OnSharedWindowSizeChangedListener sizeChangedListener) {
        sizeChangedListeners.add(sizeChangedListener);
    }

    @Override
    public void onOverlaySizeChanged(int width, int height) {
        Log.i(TAG, "IMG onOverlaySizeChanged ENTRY");
        // A local resize is coalesced by the same worker as a remote one.
        resizerWorker.resize(width, height);
    }

    @Override
    public void close() {
        super.close();
        // The window is done, so its resize thread ends too.
        resizerWorker.handler.getLooper().quitSafely();
    }

    @Override
    public Map getMetadata() {
        Map metaData = super.getMetadata();
        metaData.put("resizeable", "true");
        return metaData;
    }

    /**
     * Coalesces resize requests and applies only the latest size after a delay.
     */
    private class ResizerWorker {
        private final String TAG = ResizerWorker.class.getSimpleName();
        private final long INTERVAL = 1000;
        /**
         * Newest requested size, written by resize and read by the posted task under the worker's
         * lock.
         */
        private int lastWidth, lastHeight;
        /**
         * True from the post until the task finishes; it blocks a second post while one is pending
         * or running.
         */
        private boolean scheduled;
        private Handler handler;

        public ResizerWorker() {
            HandlerThread handlerThread = new HandlerThread("ResizerWorker");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        private synchronized void resize(int width, int height) {
            lastWidth = width;
            lastHeight = height;

            // Example: resize(800,600) followed 300 ms later by resize(820,610) posts one task,
            // which applies 820x610 about one second after the first call.
            if (!scheduled) {
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                int width, height;
                                synchronized (ResizerWorker.this) {
                                    width = lastWidth;
                                    height = lastHeight;
                                }
                                try {
                                    // Runs on the worker thread, not on the thread that requested
                                    // the resize.
                                    setSize(width, height);
                                    sendWindowImageData(width, height);

                                    int[] coords = new int[2];
                                    linkedOverlay.getLocationOnScreen(coords);
                                    linkedOverlay.move(coords[0], coords[1]);

                                } finally {
                                    synchronized (ResizerWorker.this) {
                                        scheduled = false;
                                        // A size that arrived while the task ran was not posted,
                                        // because scheduled was still true, so it is posted here;
                                        // resize re-enters the same lock, which Java monitors
                                        // allow.
                                        if (lastWidth != width || lastHeight != height) {
                                            resize(lastWidth, lastHeight);
                                        }
                                    }
                                }
                            }

                            private void sendWindowImageData(int width, int height) {
                                // Image-byte overlays resend the stored JPEG unchanged, declared
                                // at the new width and height. Other overlays have their static
                                // bitmap scaled to the exact size and sent as a forced full
                                // chunked resend.
                                if (linkedOverlay instanceof AssistImageOverlay) {
                                    AssistImageOverlay imgOverlay =
                                            (AssistImageOverlay) linkedOverlay;
                                    if (imgOverlay.getImageBytes() != null) {
                                        sendImageData(imgOverlay.getImageBytes(),
                                                0,
                                                0,
                                                width,
                                                height,
                                                WindowImageType.JPEG);
                                    }
                                } else {
                                    Bitmap staticImage = linkedOverlay.getStaticImage();
                                    if (staticImage != null) {
                                        // filter false scales without bilinear filtering.
                                        Bitmap resizedScreen = Bitmap.createScaledBitmap(
                                                staticImage,
                                                width, height, false);
                                        sendImageChunked(resizedScreen, true);
                                    }
                                }
                            }
                        }, INTERVAL);
                scheduled = true;
            }
        }
    }
}
