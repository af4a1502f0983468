/*
 * A draggable popup that shows an error message and a close button. It is placed at a centre point
 * that is worked out from a bitmap of its own content. getStaticImage inflates the content once,
 * through getOverlayContent, and draws it to a cached bitmap with the close button hidden. init
 * uses that image's size for the coordinates before the superclass init runs.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.resources.ResourceHelper;

public class AssistErrorOverlay extends AssistDraggableOverlay {
    private View contentView;
    private Context context;
    private String errorMessage;
    private Bitmap staticImage;

    /**
     * Construct a draggable overlay
     *
     * @param context Context of the parent where the overlay will be displayed
     * @param constraints Where the overlay can be dragged dropped to.
     * @param parent        the parent view (in relation to which the dialog will be placed)
     */
    public AssistErrorOverlay(Context context, AssistSharedDocumentViewConstraints constraints,
            View parent, String errorMessage) {
        // (100,100) is only a provisional start point; the superclass clamps it, and init later
        // replaces it with centred coordinates.
        super(context, constraints, parent, new Point(100,100));

        this.context = context;
        this.errorMessage = errorMessage;
    }

    @Override
    public void init() {
        // getStaticImage inflates and measures the content, and its size gives the centre point;
        // this has to happen before super.init.
        setCoordinates(AssistOverlayTools.getCentreCoords(context, getStaticImage()));

        super.init();
    }

    @Override
    public Bitmap getStaticImage() {
        // The bitmap is built only once; later calls return the cached image even if the message
        // view has changed.
        if (staticImage == null) {
            View view = getOverlayContent();
            view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));  // base size
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // The bitmap takes the measured width and height of the inflated layout, so it is
            // exactly the content's size.
            Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(),
                    view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);

            // The close button is hidden only while drawing, so the image leaves it out; it is
            // made visible again straight after.
            getCloseButton(view).setVisibility(View.INVISIBLE);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(c);
            staticImage = b;
            getCloseButton(view).setVisibility(View.VISIBLE);
        }

        return staticImage;
    }

    /**
     * Inflates the layout once and fills in the message; later calls return the same view, which
     * getStaticImage and the popup share.
     */
    public View getOverlayContent() {
        if (contentView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View overlayView = inflater.inflate(ResourceHelper.getLayoutId(context,
                        "assist_error_popup"), null);

            // Display the error message
            TextView errorTextView = (TextView) overlayView.findViewById(
                    ResourceHelper.getId(context, "assist_error_text"));
            errorTextView.setText(errorMessage);

            View closeView = getCloseButton(overlayView);
            // The close view is wired through setButtonCloseListener, so tapping it closes the
            // overlay.
            setButtonCloseListener(closeView);

            contentView = overlayView;
        }

        return contentView;
    }

    /**
     * Looks the button up by resource name on every call rather than keeping a reference.
     */
    private View getCloseButton(View overlayView) {
        return overlayView.findViewById(
                ResourceHelper.getId(context, "assist_doc_close"));
    }
}
