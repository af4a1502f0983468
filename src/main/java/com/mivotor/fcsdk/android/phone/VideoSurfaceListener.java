package com.mivotor.fcsdk.android.phone;

/**
 * Events of a {@link VideoSurface}.
 */
public interface VideoSurfaceListener {

	void onFrameSizeChanged(int width, int height, VideoSurface.Endpoint endpoint, VideoSurface surface);

	void onSurfaceRenderingStarted(VideoSurface surface);
}
