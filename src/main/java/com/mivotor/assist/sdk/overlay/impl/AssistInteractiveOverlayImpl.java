package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.overlay.AssistInteractiveOverlay;
import com.mivotor.assist.sdk.overlay.view.AssistDrawCallbackView;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

/**
 * Abstract class that implements common methods of content overlays that support interactions
 * (scroll, click, etc).
 */
public abstract class AssistInteractiveOverlayImpl extends AssistOverlayImpl implements AssistInteractiveOverlay {
	/**
	 * Constructor.
	 * @param context Application context.
	 * @param parent The parent view.
	 */
	public AssistInteractiveOverlayImpl(final Context context, final View parent) {
		// Interactive overlays are always touchable, so init() gives them a window type that
		// receives input.
		super(context, parent, true);
	}

	/**
	 * Constructor.
	 * @param context Application context.
	 * @param parent Parent view, must be a valid View for the window token.
	 * @param width The overlay width
	 * @param height The overlay height
	 * @param gravity Window gravity
	 */
	public AssistInteractiveOverlayImpl(final Context context, final View parent, final int width,
			final int height, final int gravity) {
		// A null start point leaves the position at 0,0 relative to the gravity.
		super(context, parent, true, width, height, null, gravity);
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistInteractiveOverlay#onMouseEvent(com.mivotor.assist.sdk.mouse.MouseEvent)
	 */
	@Override
	public void onMouseEvent(final MouseEvent me) {
		//nothing
	}

	/**
	 * @return The view that receives draw callbacks.
	 */
	protected abstract AssistDrawCallbackView getDrawCallbackView();

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistInteractiveOverlay#setOnViewChangedListener(com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener)
	 */
	@Override
	public void setOnViewChangedListener(final AssistOnViewChangedListener listener) {
		// Subclasses must return a non-null view here before a listener is set.
		getDrawCallbackView().setOnViewChangedListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.impl.AssistOverlayImpl#getStaticImage()
	 */
	@Override
	public Bitmap getStaticImage() {
		// Interactive overlays have no static snapshot, so callers get null.
		return null;
	}
}
