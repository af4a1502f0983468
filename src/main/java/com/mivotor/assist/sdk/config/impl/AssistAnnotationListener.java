/*
 * Callbacks for annotation events: each new annotation with its topic name, a context starting or
 * ending, and all annotations being cleared.
 */
package com.mivotor.assist.sdk.config.impl;

import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationContext;

public interface AssistAnnotationListener {
    void newAnnotation(Annotation annotation, String aedTopicName);
    void annotationContextInitialised(AnnotationContext annotationContext);
    void annotationsCleared();

    void annotationContextEnded(AnnotationContext annotationContext);

}
