/*
 * Callback an annotation overlay calls after all its drawings are cleared.
 */
package com.mivotor.assist.sdk.overlay;

public interface AssistAnnotationOverlayListener {
    void onAnnotationsCleared();
}
