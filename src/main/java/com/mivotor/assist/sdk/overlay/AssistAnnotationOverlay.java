/*
 * Declares an overlay that holds an annotation context and a drawing view, clears drawings for one
 * topic or for all topics, and tells a listener once its annotations are cleared.
 */
package com.mivotor.assist.sdk.overlay;

import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.core.AnnotationContextImpl;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;

public interface AssistAnnotationOverlay extends AssistOverlay {
    void setAnnotationContext(AnnotationContextImpl context, AssistAnnotationListener listener);
    AnnotationContextImpl getAnnotationContext();
    void setAnnotationListener(AssistAnnotationOverlayListener listener);
    AnnotationDrawableView getAnnotationView();
    void clearAnnotationForTopic(int topicID);
    void clearAllAnnotations();
    boolean isClearAnnotationOnScreenChangeEnabled();
}
