package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.acbrtc.VideoRenderer;

/**
 * A video surface drawn with OpenGL ES 2. The media engine's renderers report frames through
 * {@link VideoRendererCallbacks}; the listener hears of each frame size change and of the first
 * frame drawn.
 */
public class VideoSurfaceImpl extends VideoSurface implements GLSurfaceView.Renderer {

    private VideoSurfaceListener listener;
    private Point dimensions;
    private int frameWidth;
    private int frameHeight;
    private boolean frameReceived;
    private boolean renderingStarted;
    private boolean destroyed;

    public VideoSurfaceImpl(Context context, Point dimensions, VideoSurfaceListener listener) {
        super(context);
        this.listener = listener;
        this.dimensions = dimensions;
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void setDimensions(Point dimensions) {
        this.dimensions = dimensions;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dimensions != null && dimensions.x > 0 && dimensions.y > 0) {
            setMeasuredDimension(resolveSize(dimensions.x, widthMeasureSpec),
                    resolveSize(dimensions.y, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** A renderer sink for one side's video, handed to the media engine. */
    public VideoRendererCallbacks createCallbacks(Endpoint endpoint) {
        return new VideoRendererCallbacks(endpoint);
    }

    /** Stops reporting to the listener. */
    public void destroy() {
        synchronized (this) {
            destroyed = true;
            listener = null;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        VideoSurfaceListener toTell = null;
        synchronized (this) {
            if (frameReceived && !renderingStarted && !destroyed) {
                renderingStarted = true;
                toTell = listener;
            }
        }
        if (toTell != null) {
            toTell.onSurfaceRenderingStarted(this);
        }
    }

    private void onFrame(Endpoint endpoint, int width, int height) {
        VideoSurfaceListener toTell = null;
        synchronized (this) {
            if (destroyed) {
                return;
            }
            frameReceived = true;
            if (width != frameWidth || height != frameHeight) {
                frameWidth = width;
                frameHeight = height;
                toTell = listener;
            }
        }
        if (toTell != null) {
            toTell.onFrameSizeChanged(width, height, endpoint, this);
        }
        requestRender();
    }

    public class VideoRendererCallbacks implements VideoRenderer.Callbacks {
        private final Endpoint endpoint;
        private volatile boolean callbacksDestroyed;

        VideoRendererCallbacks(Endpoint endpoint) {
            this.endpoint = endpoint;
        }

        /** A decoded frame of this size is ready to draw. */
        public void frameReady(int width, int height) {
            if (!callbacksDestroyed) {
                onFrame(endpoint, width, height);
            }
        }

        public void destroy() {
            callbacksDestroyed = true;
        }
    }
}
