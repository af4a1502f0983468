/*
 * A full-screen transparent popup holds one annotation drawing view. getOverlayContent creates
 * that view lazily, and the clear methods act on it. The annotation context and both listeners can
 * be set from other threads, so they are read and written under a shared lock. clearAllAnnotations
 * posts its work to the main thread, and the cleared callback fires from there.
 * clearAnnotationForTopic has no null check, so getOverlayContent must have run before it is
 * called.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.core.AnnotationContextImpl;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlayListener;

/**
 * Provides a popup window showing annotations drawn over the screen.
 */
public class AssistAnnotationOverlayImpl extends AssistOverlayImpl
        implements AssistAnnotationOverlay {
    private static final String TAG = AssistAnnotationOverlayImpl.class.getSimpleName();

    /**
     * Guards annotationContext, appAnnotationListener and listener; every getter, setter and the
     * cleared callback synchronize on it.
     */
    private final Object lock = new Boolean(true);

    private ViewGroup contentView;
    private Context context;
    private AnnotationDrawableView annotationView;
    /**
     * Bound to the main looper so clearAllAnnotations can be called from any thread while the view
     * is only changed on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private AnnotationContextImpl annotationContext;
    private AssistAnnotationListener appAnnotationListener;
    private AssistAnnotationOverlayListener listener;

    /**
     * Construct a new full size annotation overlay
     *
     * @param context Context of the parent where popup will be displayed
     * @param parentView the parent view (in relation to which the overlay will be placed)
     */
    public AssistAnnotationOverlayImpl(Context context, View parentView) {
        // Both dimensions are MATCH_PARENT and no start point is given, so the popup covers the
        // parent view.
        super(context, parentView, false, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, null, 0);
        this.context = context;
    }

    @Override
    public void init() {
        super.init();
        // Set after super.init, which is where the popup returned by getPopup is expected to
        // exist.
        getPopup().setOutsideTouchable(true);
    }

    public AnnotationDrawableView getAnnotationView() {
        return annotationView;
    }

    @Override
    public Bitmap getStaticImage() {
        return null;
    }

    /**
     * Builds the content once; until this first runs, annotationView is null and getAnnotationView
     * returns null.
     */
    public View getOverlayContent() {
        if (contentView == null) {
            contentView = new LinearLayout(context);
            contentView.setBackgroundColor(Color.TRANSPARENT);
            contentView.setFocusable(false);

            annotationView = new AnnotationDrawableView(context);
            contentView.addView(annotationView);
        }

        return contentView;
    }

    @Override
    public boolean isClearAnnotationOnScreenChangeEnabled() {
        synchronized (lock) {
            // When no context has been set this answers true, so clearing on screen change is on
            // by default.
            return annotationContext != null
                    ? annotationContext.isClearAnnotationOnScreenChangeEnabled()
                    : true;
        }
    }

    @Override
    public void setAnnotationContext(AnnotationContextImpl annotationContext, AssistAnnotationListener listener) {
        synchronized (lock) {
            this.annotationContext = annotationContext;
            this.appAnnotationListener = listener;
        }
    }

    @Override
    public AnnotationContextImpl getAnnotationContext() {
        synchronized (lock) {
            return annotationContext;
        }
    }

    @Override
    public void setAnnotationListener(AssistAnnotationOverlayListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    @Override
    public void clearAnnotationForTopic(int topicID) {
        // No null check here: annotationView is only created in getOverlayContent, which must have
        // run first.
        annotationView.clearDrawingForTopic(topicID);
    }

    @Override
    public void clearAllAnnotations() {
        // If the view was never created, nothing is posted and the listener is not told.
        if (annotationView != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The drawings are cleared first, then the listener is called, both in the
                    // same posted task on the main thread.
                    annotationView.clearAllDrawings();
                    callbackAnnotationClearedToListener();
                }
            });
        }
    }

    /**
     * The listener is read and called while the lock is held, so a concurrent
     * setAnnotationListener waits until the callback returns.
     */
    private void callbackAnnotationClearedToListener() {
        synchronized (lock) {
            if (listener != null) {
                listener.onAnnotationsCleared();
            }
        }
    }
}
