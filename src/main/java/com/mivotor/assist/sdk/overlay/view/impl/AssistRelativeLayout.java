/*
 * A RelativeLayout that implements the draw-callback contract. Setting a listener enables drawing
 * for the layout, and update() hands the layout itself to that listener by posting to the main
 * looper.
 */
package com.mivotor.assist.sdk.overlay.view.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.mivotor.assist.sdk.overlay.view.AssistDrawCallbackView;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

public class AssistRelativeLayout extends RelativeLayout implements AssistDrawCallbackView {

	@SuppressWarnings("unused")
	private int lastAction = -1;

	private AssistOnViewChangedListener listener;

	public AssistRelativeLayout(Context context) {
		super(context);
	}

	public AssistRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AssistRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnViewChangedListener(AssistOnViewChangedListener listener) {
		// Clears the will-not-draw flag that ViewGroups set by default, so onDraw runs for this
		// layout once a listener is attached.
		this.setWillNotDraw(false);
		this.listener = listener;
	}

	/**
	 * Tells the listener, on the main thread, that this layout changed; callers may be on a
	 * JavaScript-bridge thread. Without a listener it does nothing.
	 */
	@Override
	public void update() {
		// Copied to a final local so the posted Runnable uses the listener seen now, even if
		// setOnViewChangedListener replaces it before the post runs.
		final AssistOnViewChangedListener current = listener;
		if (current != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					current.onViewChanged(AssistRelativeLayout.this);
				}
			});
		}
	}
}
