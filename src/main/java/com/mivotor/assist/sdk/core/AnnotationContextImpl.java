/*
 * Controls the annotation layer for one support session. It keeps the clear-on-screen-change flag,
 * forwards clear requests to the overlay, and is switched to ENDED by destroy(), which also drops
 * the overlay. Every method synchronizes on both the instance and a private lock object, so a
 * state check and the flag read or write that follows it happen as one step.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;

public class AnnotationContextImpl implements AnnotationContext{

    /**
     * Starts enabled, matching the documented default.
     */
    private boolean clearAnnotations = true;
    private final Object lock = new Boolean(true);
    private ContextState contextState;
    private AssistAnnotationOverlay annotationOverlay;

    public enum ContextState {
        ACTIVE,
        ENDED;
    }

    public AnnotationContextImpl(AssistAnnotationOverlay annotationOverlay) {
        this.annotationOverlay = annotationOverlay;
        contextState = ContextState.ACTIVE;
    }

    @Override
    synchronized public void setClearAnnotationsOnScreenChange(boolean clearAnnotations) {
        synchronized (lock) {
            this.assertContextIsActive();
            this.clearAnnotations = clearAnnotations;
        }
    }

    @Override
    synchronized public boolean isClearAnnotationOnScreenChangeEnabled() {
        synchronized (lock) {
            this.assertContextIsActive();
            return this.clearAnnotations;
        }
    }

    @Override
    synchronized public void clearAnnotations() {
        synchronized (lock) {
            // The overlay is gone once the session has ended, so clearing is refused then.
            if (this.contextState == ContextState.ENDED) {
                throw new IllegalStateException("The support session that this Annotation context was related to has ended.");
            }
        }
        // This runs outside the lock block but still inside the synchronized method, so destroy()
        // cannot run between the state check and this call.
        annotationOverlay.clearAllAnnotations();
    }


    /**
     * After this, clearAnnotations throws IllegalStateException.
     */
    synchronized public void destroy() {
        synchronized (lock){
            this.contextState = ContextState.ENDED;
            annotationOverlay = null;
        }
    }

    private void assertContextIsActive() {
        if(this.contextState == ContextState.ENDED && annotationOverlay != null) {
            throw new IllegalStateException("The support session that this Annotation context was related to has ended.");
        }
    }
}
