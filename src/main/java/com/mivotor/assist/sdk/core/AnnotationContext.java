package com.mivotor.assist.sdk.core;

/**
 * Controls the annotation layer for one support session. Because clearAnnotations notifies
 * listeners even when nothing was drawn, callers can use it to learn the current annotation state.
 */
public interface AnnotationContext {

    /**
     * Controls whether the annotation layer should be automatically cleared when the cobrowse view on the customer's device changes.
     * By default, this option is enabled.
     * If the annotation layer is cleared due to this option being enabled, an {@code annotationsCleared} event is fired using an object of type
     * {@code AssistAnnotationListener}
     *
     * @param clearAnnotations
     */
    void setClearAnnotationsOnScreenChange(boolean clearAnnotations);

    /**
     * Retrieves the current state of the screen change clear behaviour on the annotation layer
     *
     * @return boolean indicating whether the annotation layer is cleared automatically on screen change
     */
    boolean isClearAnnotationOnScreenChangeEnabled();

    /**
     * Removes all annotations from the visible annotation layer (deletes from all topics).
     * This will cause a new {@code annotationsCleared} event to be fired using an object of type
     * {@code AssistAnnotationListener}. Note that this event will be fired even if there are no
     * annotations to be cleared in order to simply notify the client of the current state of
     * annotations at any given moment
     */
    void clearAnnotations();
}
