package com.mivotor.assist.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistInteractiveOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;
import com.mivotor.assist.sdk.overlay.impl.AssistAnnotationOverlayImpl;
import com.mivotor.assist.sdk.overlay.impl.AssistDocumentOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistErrorOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistImageOverlayImpl;
import com.mivotor.assist.sdk.overlay.impl.AssistOverlayTools;
import com.mivotor.assist.sdk.overlay.impl.AssistSinglePageDocumentOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistSpotlightOverlayImpl;
import com.mivotor.assist.sdk.overlay.impl.AssistWebOverlayImpl;
import com.mivotor.assist.sdk.window.document.SharedImageData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class that manages all of the overlays that are added for the Assist SDK. Uses
 * the {@link AssistImageOverlay} type for images,
 * {@link AssistDocumentOverlay} type for PDF's and
 * {@link AssistInteractiveOverlay} type for web pages.
 */
public final class AssistOverlayManager {

    private static final String TAG = AssistOverlayManager.class.getSimpleName();

    /**
     * Reference size of the video at a BASE_SCREEN_WIDTH screen. getVideoSize scales both values
     * by the same factor.
     */
    private static int BASE_VIDEO_WIDTH = 480;
    private static int BASE_VIDEO_HEIGHT = 360;
    private static int BASE_SCREEN_WIDTH = 1920;

    /**
     * Component overlays stay until dismissOverlays(). Shared content overlays are closed whenever
     * a new one is added, so after an add this list holds only the newest one.
     */
    private final List<AssistOverlay> componentOverlays = Collections
            .synchronizedList(new ArrayList<AssistOverlay>());
    private final List<AssistOverlay> sharedContentOverlays = Collections
            .synchronizedList(new ArrayList<AssistOverlay>());

    private AssistSpotlightOverlay spotlightOverlay;
    private AssistAnnotationOverlay annotationOverlay;

    private Context context;
    private Point screenSize;
    private View overlayParentView;

    private boolean initialised;

    /**
     * Constructor
     * @param context An instance of the Android Context.
     * @param screenSize The device screen dimensions in pixels.
     */
    public AssistOverlayManager(Context context, Point screenSize) {
        this.context = context;
        this.screenSize = screenSize;
    }

    /**
     * Should be called to initialise the overlay manager.
     */
    public synchronized void init() {
        // Order matters here. The annotation overlay is built against the current parent view,
        // which is null until this first run. Its view then becomes the parent for the spotlight
        // and for every overlay created later. Call init() before any add*Overlay method, or those
        // overlays get a null parent.
        if (!initialised) {
            annotationOverlay = new AssistAnnotationOverlayImpl(context, overlayParentView);
            annotationOverlay.init();
            overlayParentView = annotationOverlay.getAnnotationView();
            spotlightOverlay = new AssistSpotlightOverlayImpl(context, overlayParentView);
            spotlightOverlay.init();
            this.initialised = true;

        }
    }

    /**
     * Gets a list of the overlays that are associated to the screen share session.
     * @return A list of overlays.
     */
    public List<AssistOverlay> getOverlays() {
        // This returns the live synchronized list, not a copy. Callers that iterate it must
        // synchronize on the list.
        return sharedContentOverlays;
    }

    /**
     * When screen orientation is changed, certain things have to be repositioned.
     * This is to account for when the screen height and width change.
     */
    public void orientationChanged() {
        Log.i(TAG, "orientationChanged()");

        for (AssistOverlay overlay : sharedContentOverlays) {
            overlay.orientationChanged();
        }
        for (AssistOverlay overlay : componentOverlays) {
            overlay.orientationChanged();
        }

        // This needs init() to have run first, because annotationOverlay is not null-checked here.
        annotationOverlay.orientationChanged();

    }

    /**
     * Gets the annotation overlay instance.
     * @return An implementation of the {@link AssistAnnotationOverlay}.
     */
    public AssistAnnotationOverlay getAnnotationsOverlay() {
        return annotationOverlay;
    }

    /**
     * Gets the spotlight overlay instance.
     * @return An implementation of the {@link AssistSpotlightOverlay}.
     */
    public AssistSpotlightOverlay getSpotlightOverlay() {
        return spotlightOverlay;
    }

    /**
     * Adds an overlay to the screen.
     * @param overlay An implmentation of the {@link AssistOverlay}.
     */
    public void addComponentOverlay(AssistOverlay overlay) {
        // The overlay is listed before init() and show(). No close listener is attached, so it
        // leaves the list only through clearComponentOverlays().
        componentOverlays.add(overlay);
        overlay.init();
        overlay.show();
    }

    /**
     * Adds an overlay to the screen.
     * @param overlay An implmentation of the {@link AssistOverlay}.
     */
    public void addSharedContentOverlay(final AssistOverlay overlay) {
        // Closing the previous shared content first keeps at most one on screen. Each closed
        // overlay's listener also clears the annotations.
        clearAdditionalOverlays();

        overlay.init();
        overlay.show();
        sharedContentOverlays.add(overlay);
        // Removes the overlay from the list and wipes annotations once it closes, because the
        // annotations were drawn over that content.
        overlay.addOverlayListener(new OverlayListener() {

            @Override
            public void onOverlaySizeChanged(int newWidth, int newHeight) {

            }

            @Override
            public void onOverlayMoved(int x, int y) {

            }

            @Override
            public void onOverlayClosed(boolean initiatedLocally) {
                sharedContentOverlays.remove(overlay);
                if (annotationOverlay != null) {
                    annotationOverlay.clearAllAnnotations();
                }


            }
        });
    }

    /**
     * Creates and adds an error message overlay to the screen.
     * @param errorMessage The message to display to the user.
     * @param sharedDocumentViewConstraints The positioning and size offset.
     * @return An implmentation of the {@link AssistOverlay}.
     */
    public AssistOverlay addErrorOverlay(String errorMessage,
            AssistSharedDocumentViewConstraints sharedDocumentViewConstraints) {
        AssistOverlay errorOverlay = new AssistErrorOverlay(context,
                sharedDocumentViewConstraints, overlayParentView, errorMessage);
        addSharedContentOverlay(errorOverlay);
        // Annotations are cleared again even when no previous overlay existed, so the new content
        // always starts without annotations.
        if (annotationOverlay != null) {
            annotationOverlay.clearAllAnnotations();
        }
        return errorOverlay;
    }

    /**
     * Creates and adds an image overlay to the screen.
     * @param imageData The set of image data used to display information to the user.
     * @param sharedDocumentViewConstraints The positioning and size offset.
     * @return An implmentation of the {@link AssistOverlay}.
     */
    public AssistImageOverlay addImageOverlay(SharedImageData imageData,
            AssistSharedDocumentViewConstraints sharedDocumentViewConstraints) {
        // Only the displayed bitmap may be scaled down. The original image bytes are handed to the
        // overlay unchanged.
        Bitmap displayableBitmap = AssistOverlayTools.scaleBitmapIfTooBigToDisplayOnDevice(context,
                imageData.getImageBitmap());
        AssistImageOverlay imageOverlay = new AssistImageOverlayImpl(context,
                sharedDocumentViewConstraints, overlayParentView, displayableBitmap, imageData.getImageBytes());
        addSharedContentOverlay(imageOverlay);
        if (annotationOverlay != null) {
            annotationOverlay.clearAllAnnotations();
        }
        return imageOverlay;
    }

    /**
     * Creates and adds a web overlay to the screen.
     * @param sharedDocumentViewConstraints The positioning and size offset.
     * @return An implmentation of the {@link AssistInteractiveOverlay}.
     */
    public AssistInteractiveOverlay addWebOverlay(
            AssistSharedDocumentViewConstraints sharedDocumentViewConstraints) {
        AssistInteractiveOverlay interactiveOverlay = new AssistWebOverlayImpl(context,
                sharedDocumentViewConstraints, overlayParentView, null);
        addSharedContentOverlay(interactiveOverlay);
        // This needs init() to have run first, because annotationOverlay is not null-checked here.
        annotationOverlay.clearAllAnnotations();
        return interactiveOverlay;
    }


    /**
     * Creates and adds a document overlay to the screen.
     * @param sharedDocumentViewConstraints The positioning and size offset.
     * @return An implmentation of the {@link AssistDocumentOverlay}.
     */
    public AssistDocumentOverlay addDocumentOverlay(
            AssistSharedDocumentViewConstraints sharedDocumentViewConstraints) {
        AssistDocumentOverlay documentOverlay;
        // Before KitKat (API 19) the single-page document overlay is used instead.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            documentOverlay = new AssistSinglePageDocumentOverlay(context,
                    sharedDocumentViewConstraints, overlayParentView);
        } else {
            documentOverlay = new AssistDocumentOverlay(context,
                    sharedDocumentViewConstraints, overlayParentView);
        }

        // This listener is registered before addSharedContentOverlay adds its own, so on close the
        // annotations are cleared by both.
        documentOverlay.addOverlayListener(new OverlayListener() {

            @Override
            public void onOverlaySizeChanged(int newWidth, int newHeight) {

            }

            @Override
            public void onOverlayMoved(int x, int y) {

            }

            @Override
            public void onOverlayClosed(boolean initiatedLocally) {
                if (annotationOverlay != null) {
                    annotationOverlay.clearAllAnnotations();
                }
            }
        });
        addSharedContentOverlay(documentOverlay);
        Log.v(TAG, "clearAllAnnotations() ");
        annotationOverlay.clearAllAnnotations();
        return documentOverlay;
    }

    /**
     * Helper method to show all of the overlays.
     */
    public void showOverlays() {
        // This needs init() to have run first. Both the annotation and the spotlight overlays are
        // dereferenced without null checks.
        annotationOverlay.show();
        spotlightOverlay.show();
        for (AssistOverlay overlay : sharedContentOverlays) {
            overlay.show();
        }
        for (AssistOverlay overlay : componentOverlays) {
            overlay.show();
        }
    }

    /**
     * Helper method used to hide all of the overlays from the screen.
     */
    public void hideOverlays() {
        // Safe to call before init(). The spotlight overlay is not hidden here.
        if (annotationOverlay != null && annotationOverlay.isShowing()) {
            annotationOverlay.hide();
        }
        for (AssistOverlay overlay : sharedContentOverlays) {
            overlay.hide();
        }
        for (AssistOverlay overlay : componentOverlays) {
            overlay.hide();
        }
    }

    /**
     * Helper method used to remove all of the overlays and their observers.
     */
    public void dismissOverlays() {
        // The annotation overlay is closed only if it is showing. The spotlight overlay is left
        // open.
        if (annotationOverlay != null && annotationOverlay.isShowing()) {
            annotationOverlay.close(true);
        }
        clearAdditionalOverlays();
        clearComponentOverlays();
    }

    private void clearComponentOverlays() {
        // A new list is created to prevent ConcurrentModificationException.
        for (AssistOverlay o : new ArrayList<AssistOverlay>(componentOverlays)) {
            o.close(true);
        }
        // Clearing after the close loop drops any overlay whose own close handling did not remove
        // it.
        componentOverlays.clear();
    }

    /**
     * Helper method used to remove all additional overlays other than the annotations
     * and spotlight overlays.
     */
    public void clearAdditionalOverlays() {
        Log.v(TAG, "clearAdditionalOverlays() - such as images, pdf");
        // A new list is created to prevent ConcurrentModificationException.
        for (AssistOverlay o : new ArrayList<AssistOverlay>(sharedContentOverlays)) {
            o.close(true);
        }
        sharedContentOverlays.clear();
    }

    /**
     * Helper method to clear all of the annotations.
     */
    public void clearAnnotations() {
        Log.v(TAG, "clearAnnotations()");
        if (annotationOverlay != null) {
            annotationOverlay.clearAllAnnotations();
        }

    }

    /**
     * Gets the scale size of a video, depending on the screen dimensions.
     * @return A point containing the width and height.
     */
    protected Point getVideoSize() {
        // Worked examples of the scale. A 1080x1920 screen has a largest side of 1920, scale 1,
        // giving 480x360. A 1280x720 screen gives scale 0.667 and 320x240. A 2560x1440 screen
        // gives scale 1920/2560 = 0.75 and 360x270. The scale is never above 1.
        float screenMax = screenSize.x;
        float scale;
        if (screenSize.y > screenMax) {
            screenMax = screenSize.y;
        }
        if (BASE_SCREEN_WIDTH >= screenMax) {
            scale = screenMax / BASE_SCREEN_WIDTH;
        } else {
            scale = BASE_SCREEN_WIDTH / screenMax;
        }

        // The int cast truncates toward zero.
        return new Point((int) (BASE_VIDEO_WIDTH * scale),
                (int) (BASE_VIDEO_HEIGHT * scale));
    }

    /**
     * This is null until init() has run.
     */
    public View getOverlaysParentView() {
        return this.overlayParentView;
    }

}
