package com.mivotor.assist.sdk.video.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.mivotor.assist.sdk.video.Captureable;
import com.mivotor.assist.sdk.video.OnScreenshotCapturedListener;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;
import com.mivotor.fcsdk.android.phone.impl.VideoSurfaceImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * A video surface that hands one screenshot of a drawn frame to a listener and forwards touch
 * events to the listener set on it.
 */
public final class CaptureableTouchableVideoSurfaceImpl extends VideoSurfaceImpl implements Captureable {

    private volatile boolean takeScreenshot = false;
    private OnScreenshotCapturedListener captureListener;
    private View.OnTouchListener onTouchListener;

    public CaptureableTouchableVideoSurfaceImpl(final Context context,
                                                final Point surfaceDimensions,
                                                final VideoSurfaceListener videoSurfaceListener) {
        super(context, surfaceDimensions, videoSurfaceListener);
    }

    @Override
    public void setOnTouchListener(final View.OnTouchListener listener) {
        // Kept here, and not registered with the view, so onTouchEvent calls the listener once
        // and returns its result.
        this.onTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        super.onTouchEvent(event);
        // The registered listener decides the return value, so with no listener the event is
        // reported as not handled, whatever super did.
        return onTouchListener != null ? onTouchListener.onTouch(this, event) : false;
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        super.onDrawFrame(gl);

        // This runs after super has drawn, so the pixels read are those of the frame just
        // rendered.
        if (takeScreenshot) {
            final int width = getWidth();
            final int height = getHeight();

            final int bitmapBuffer[] = new int[width * height];
            final ByteBuffer byteBuffer = ByteBuffer
                    .allocateDirect(bitmapBuffer.length * 4);
            // In native order on a little-endian device, the R,G,B,A bytes read back as the int
            // 0xAABBGGRR.
            byteBuffer.order(ByteOrder.nativeOrder());

            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA,
                    GL10.GL_UNSIGNED_BYTE, byteBuffer);
            byteBuffer.asIntBuffer().get(bitmapBuffer);

            // Swap the red and blue channels (RGBA -> ARGB)
            for (int i = 0; i < bitmapBuffer.length; ++i) {
                // For example, 0xAABBGGRR becomes 0xAARRGGBB, the layout that ARGB_8888 setPixels
                // expects.
                bitmapBuffer[i] = (bitmapBuffer[i] & 0xff00ff00)
                        | ((bitmapBuffer[i] & 0x000000ff) << 16)
                        | ((bitmapBuffer[i] & 0x00ff0000) >> 16);
            }

            final Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);

            // GL rows start at the bottom, so write them in reverse order
            bitmap.setPixels(bitmapBuffer, bitmapBuffer.length - width, -width, 0, 0,
                    width, height);

            // Each capture() yields one callback, after which the listener is dropped. Both are
            // taken under the lock, so a capture() made during the callback stays armed.
            final OnScreenshotCapturedListener listener;
            synchronized (this) {
                takeScreenshot = false;
                listener = captureListener;
                captureListener = null;
            }
            listener.onScreenshotCaptured(bitmap);
        }
    }

    @Override
    public synchronized void capture(final OnScreenshotCapturedListener completion) {
        // This takes effect on the next onDrawFrame. A second call before then replaces the
        // earlier listener, which is then never called. The listener is set before the flag, so
        // the GL thread never sees the flag without it.
        captureListener = completion;
        takeScreenshot = true;
    }
}
