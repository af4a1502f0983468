package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.mouse.impl.OverlayAgentClickHandler;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of an overlay.
 */
public abstract class AssistOverlayImpl implements AssistOverlay {
	@SuppressWarnings("unused")
	private static String TAG = AssistOverlayImpl.class.getSimpleName();
	
	private Context context;
	private View parent;
	private int gravity = 0;
	/**
	 * Listeners are called in insertion order and cleared on close.
	 */
	private List<OverlayListener> listeners = new ArrayList<OverlayListener>();
	private int xLocation = 0;
	private int yLocation = 0;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The first constructor keeps WRAP_CONTENT, so the popup takes the size of its content.
	 */
	private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
	private PopupWindow popup;
	private boolean isTouchable;
	private WindowManager windowManager;

	/**
	 * Constructor.
	 * @param context Application context.
	 * @param parent Parent view, must be a valid View for the window token.
	 * @param touchable Whether the view will support touch events, false for image overlays.
	 */
	public AssistOverlayImpl(final Context context, final View parent, final boolean touchable) {
		this.isTouchable = touchable;
		this.context = context;
		this.parent = parent;
	}

	/**
	 * Constructor.
	 * @param context Application context.
	 * @param parent Parent view, must be a valid View for the window token.
	 * @param touchable Whether the view will support touch events, false for image overlays.
	 * @param width Overlay width.
	 * @param height Overlay height.
	 * @param startCoords Top, left corner coordinates.
	 * @param gravity Gravity.
	 */
	public AssistOverlayImpl(final Context context, final View parent, final boolean touchable,
			final int width, final int height, final Point startCoords, final int gravity) {
		this(context, parent, touchable);
		this.gravity = gravity;
		this.width = width;
		this.height = height;
		// Without start coordinates the overlay is placed at 0,0 relative to the gravity.
		if(startCoords != null) {
			setCoordinates(startCoords);
			Log.i(TAG, "IMG start x=" + xLocation + " start y=" + yLocation);
		}
	}

	/**
	 * Initialise overlay
	 */
	@Override
	public void init() {
		Log.v(TAG, "init() overlay");
		
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// init() must run before show(), getWidth(), getHeight() or move(), since those use the
		// popup. The subclass content view must also exist by this point.
		popup = new PopupWindow(getOverlayContent(), width, height, false);
		popup.setTouchable(isTouchable);
		popup.setOutsideTouchable(false);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setWindowLayoutMode(width, height);

		// A TYPE_SYSTEM_OVERLAY window never receives touch events, so touchable overlays use the
		// alert type.
		int windowType = isTouchable ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		// If the method is not found or the call fails, the popup keeps its default window type.
		setPopupWindowType(popup, windowType);
		Log.i(TAG, "IMG init x=" + xLocation + " start y=" + yLocation);
	}

	/**
	 * Called when orientation of device is changed.
	 */
	@Override
	public void orientationChanged() {
		// Reapplies the stored position after rotation. As a local move it is also reported to
		// listeners.
		int[] location = new int[2];
		getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		move(x, y);
	}
	
	/**
	 * Set valid listener for close button.
	 * @param closeButton Close button.
	 */
	protected void setButtonCloseListener(final View closeButton) {
		if (closeButton != null) {
			closeButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent me) {
					// Only ACTION_UP closes the overlay, so a press followed by a drag off the
					// button still closes on release.
					if (me.getAction() == MotionEvent.ACTION_UP) {
						// Source 9998 marks an event that did not originate locally
						if (me.getSource() == OverlayAgentClickHandler.SOURCE_AGENT) {
							close(false);
						} else {
							close(true);
						}
						// The click has been detected here, so report it
						view.performClick();
					}
					// Consuming every event, including ACTION_DOWN, is what lets the following
					// ACTION_UP reach this listener.
					return true;
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#show()
	 */
	@Override
	public void show() {
		Log.v(TAG, "show() overlay");
		
		View content = getOverlayContent();
		if(parent == null) {
			parent = content;
		}
		// The content view supplies the window token. The gravity and the stored location set the
		// position.
		popup.showAtLocation(content, gravity, xLocation, yLocation);
		// Resizing is deferred until show() has been handled on the UI thread.
		resizePopupOnShow();
	}
	
	/**
	 * Resize popup on show.
	 */
	public void resizePopupOnShow() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A zero measured width or height means there is no content size to apply.
				if (getWidth() > 0 && getHeight() > 0) {
					resize(getWidth(), getHeight(), true);
				}
			}
		});
	}

	/**
	 * @param startCoords Set top, left corner coordinates.
	 */
	protected void setCoordinates(final Point startCoords) {
		this.xLocation = startCoords.x;
		this.yLocation = startCoords.y;
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#updateLocation()
	 */
	@Override
	public synchronized void updateLocation() {
		int[] location = new int[2];
		// The status bar height is subtracted so the stored y is in the same space that move()
		// passes to popup.update().
		popup.getContentView().getLocationOnScreen(location);
		xLocation = location[0];
		yLocation = location[1] - ScreenHelper.getStatusBarHeight(context);
	}
	
	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#getHeight()
	 */
	@Override
	public int getHeight() {
		assertPopupContentViewExists();
		// Measuring with UNSPECIFIED gives the content's natural size rather than its on-screen
		// size. Each call measures again.
		popup.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				                       View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return popup.getContentView().getMeasuredHeight();
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#getWidth()
	 */
	@Override
	public int getWidth() {
		assertPopupContentViewExists();
		popup.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return popup.getContentView().getMeasuredWidth();
	}

	private void assertPopupContentViewExists() {
		if(popup == null || popup.getContentView() == null) {
			throw new IllegalStateException("The overlay has been removed");
		}
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#move(int, int)
	 */
	@Override
	public void move(final int x, final int y) {
		Log.i(TAG, "IMG Overlay move()");
		move(x, y, true);
	}
	
	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#move(int, int, boolean)
	 */
	@Override
	public void move(final int x, final int y,
			final boolean originatedLocally) {
		
		handler.post(new Runnable() {
            @Override
            public void run() {
    			Log.i(TAG, "IMG location popup x=" + x + " y=" + y);
    			
    			// Width and height of -1 keep the popup's current size.
    			popup.update(x, y, -1, -1, true);
    			xLocation = x;
    			yLocation = y;

    			// Only local moves are reported, so remote moves are applied without being passed
    			// back to listeners.
    			if(originatedLocally) {
    				for (OverlayListener ol : listeners) {
    					ol.onOverlayMoved(xLocation, yLocation);
    				}
    			}
            }
		});
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#resize(int, int, boolean)
	 */
	@Override
	public synchronized void resize(final int width, final int height, 
			final boolean originatedLocally) {
		Log.i(TAG, "IMG resize ENTRY");
		
		// Layout params are changed at once on the calling thread, but applied only on the UI
		// thread. The view must already have params.
		final View resizeView = getViewToResize();
		final ViewGroup.LayoutParams params = resizeView.getLayoutParams();
		params.width = width;
		params.height = height;
		// The popup content gets the same size so the window fits the resized view.
		final ViewGroup.LayoutParams contentParams = popup.getContentView().getLayoutParams();
		contentParams.width = width;
		contentParams.height = height;
		handler.post(new Runnable() {
			@Override
			public void run() {
				resizeView.setLayoutParams(params);
				popup.getContentView().setLayoutParams(contentParams);
				
				if(originatedLocally) {
					for (OverlayListener ol : listeners) {
						ol.onOverlaySizeChanged(width, height);
					}
				}
			}
		});
	}

	/**
	 * @return View to resize.
	 */
	protected View getViewToResize() {
		// By default the whole popup content is resized.
		return getContentView();
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#hide()
	 */
	@Override
	public void hide() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Dismissal is posted, so isShowing() stays true until this runs.
				popup.dismiss();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#close(boolean)
	 */
	@Override
	public void close(final boolean isLocal) {
		Log.d(TAG, "close - " + isLocal);
		// Listeners are notified only while the popup is showing, then cleared, so repeated
		// close() calls notify nobody.
		if(popup.isShowing()) {
			hide();
			for (OverlayListener ol : listeners) {
				ol.onOverlayClosed(isLocal);
			}
			listeners.clear();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#addOverlayListener(com.mivotor.assist.sdk.overlay.OverlayListener)
	 */
	@Override
	public void addOverlayListener(final OverlayListener listener) {
		// There is no duplicate check; a listener added twice is notified twice.
		listeners.add(listener);
	}
	
	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#getLocationOnScreen(int[])
	 */
	@Override
	public void getLocationOnScreen(final int[] location) {
		// Returns the cached position, not one read from the window. The array needs at least two
		// elements.
		location[0] = xLocation;
		location[1] = yLocation;
	}
	
	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#getContentView()
	 */
	@Override
	// The overall popup layout is treated as the content
	public View getContentView() {
		// Returns null until init() has created the popup.
		return popup.getContentView();
	}
	
	/**
	 * Workaround to get access to 'setWindowLayoutType' method.
	 * @param popup The popup.
	 * @param windowType The window type.
	 */
	private void setPopupWindowType(final PopupWindow popup, final int windowType) {
		// getMethods() lists public methods only. The first match is invoked, and any failure is
		// printed and ignored.
		Method[] methods = popup.getClass().getMethods();
		
		for (Method method : methods) {
			if (method.getName().equals("setWindowLayoutType")) {
				try {
					method.invoke(popup, windowType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * @return The content view shown in the overlay.
	 */
	public abstract View getOverlayContent();

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#getStaticImage()
	 */
	@Override
	public abstract Bitmap getStaticImage();
	
	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistOverlay#isShowing()
	 */
	@Override
	public boolean isShowing() {
		// Reports false before init().
		return (popup != null) ? popup.isShowing() : false;
	}

	/**
	 * @return The {code PopupWindow}
	 */
	protected PopupWindow getPopup() {
		return popup;
	}

}
