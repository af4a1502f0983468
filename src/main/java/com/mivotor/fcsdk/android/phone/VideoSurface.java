package com.mivotor.fcsdk.android.phone;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;

/**
 * A view that shows the local preview or the remote video of a call.
 */
public abstract class VideoSurface extends GLSurfaceView {

	/** Which side's video a frame comes from. */
	public enum Endpoint {
		LOCAL,
		REMOTE
	}

	public VideoSurface(Context context) {
		super(context);
	}

	/** Sets the size the video is drawn at. */
	public abstract void setDimensions(Point dimensions);
}
