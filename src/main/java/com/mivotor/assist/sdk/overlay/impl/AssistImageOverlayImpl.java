/*
 * Shows a bitmap inside a closeable popup overlay that the superclass can drag and resize, and
 * keeps the raw image bytes so callers can get them back. The constructor centres the overlay on
 * the display, then builds the content view once: it inflates the popup layout, puts a new
 * ImageView in its content area and wires the close button. setImage posts bitmap swaps to the
 * main thread. orientationChanged shrinks the overlay when it no longer fits the screen. close
 * releases the bytes and the ImageView after the parent's close has run.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.resources.ResourceHelper;

/**
 * Image overlay implementation.
 */
public class AssistImageOverlayImpl extends AssistDraggableResizeableOverlay implements AssistImageOverlay {
	@SuppressWarnings("unused")
	private static String TAG = AssistImageOverlayImpl.class.getSimpleName();
	/**
	 * Bound to the main looper so that setImage can be called from any thread and still touch the
	 * ImageView on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private ImageView imageView;
	private byte[] imageBytes;
	/**
	 * Built in the constructor and returned unchanged by getOverlayContent, so every caller gets
	 * the same view instance.
	 */
	private View contentView; // Only generate once
	
	/**
	 * Constructor
	 * @param context Application context.
	 * @param constraints Shared document view constraints.
	 * @param parent Parent view, must be a valid View for the window token.
	 * @param image The image.
	 * @param imageBytes Binary image data.
	 */
	public AssistImageOverlayImpl(final Context context,
			final AssistSharedDocumentViewConstraints constraints, final View parent, final Bitmap image,
			final byte[] imageBytes) {
		super(context, constraints, parent, AssistOverlayTools.getCentreCoords(context, image));
		// Must be assigned before generateContentView runs, because that method reads this field
		// to inflate and create views.
		this.context = context;
		this.imageBytes = imageBytes;
		this.contentView = generateContentView(image);
	}
	
	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistImageOverlay#setImage(android.graphics.Bitmap)
	 */
	@Override
	public void setImage(final Bitmap image) { 
		// The runnable runs later, after close may have nulled imageView; the null check turns a
		// late update into a no-op.
		handler.post(new Runnable() {
            @Override
            public void run() {
				if (imageView != null) {
					imageView.setImageBitmap(image);
				}
            }
		});
	}
	
	/**
	 * Uses the measured popup size: if it is wider or taller than 88% of the usable screen, it
	 * resizes to the scaled size with originatedLocally true; otherwise the parent's orientation
	 * handling runs.
	 */
	@Override
	public void orientationChanged() {
		Log.i(TAG, "AssistImageOverlay orientationChanged");
		int[] scaledWidthHeight = new int[2];
		if (AssistOverlayTools.overlayShouldBeScaledDown(getWidth(), getHeight(),
				context, scaledWidthHeight)) {
			resize(scaledWidthHeight[0], scaledWidthHeight[1], true);
		} else {
			super.orientationChanged();
		}
	}
	
	/**
	 * Resizing targets the ImageView, which stretches its bitmap to the new size, rather than the
	 * whole popup layout.
	 */
	@Override
	protected View getViewToResize() {
		return imageView;
	}
	
	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.AssistImageOverlay#getImageBytes()
	 */
	@Override
	public byte[] getImageBytes() {
		return imageBytes;
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.impl.AssistOverlayImpl#getStaticImage()
	 */
	@Override
	public Bitmap getStaticImage() {
		// The bitmap is not exposed here; callers must read getImageBytes instead.
		throw new UnsupportedOperationException(
				"Use getImageBytes() to get the Image data");
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.impl.AssistOverlayImpl#getOverlayContent()
	 */
	@Override
	public View getOverlayContent() {
		return contentView;
	}

	/* (non-Javadoc)
	 * @see com.mivotor.assist.sdk.overlay.impl.AssistOverlayImpl#close(boolean)
	 */
	@Override
	public void close(final boolean isLocal) {
		// Fields are released only after the parent close finishes; after this, getImageBytes
		// returns null.
		super.close(isLocal);
		Log.i(TAG, "Closing AssistImageOverlay");
		imageBytes = null;
		imageView = null;
	}

	/**
	 * @param image Image.
	 * @return content view.
	 */
	private View generateContentView(final Bitmap image) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with a null root means the layout root's XML layout params are not applied.
		View overlayView = inflater.inflate(ResourceHelper.getLayoutId(context,
				"assist_closeable_popup"), null);

		ViewGroup contentView = (ViewGroup) overlayView.findViewById(ResourceHelper.getId(context,
				"assist_popup_content"));

		// Stored in the field that getViewToResize and setImage use; FIT_XY fills whatever bounds
		// resize sets and does not keep the aspect ratio.
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageBitmap(image);

		contentView.addView(imageView);

		View closeView = overlayView.findViewById(ResourceHelper.getId(context,
                "assist_doc_close"));
		setButtonCloseListener(closeView);
		
		return overlayView;
	}
}
