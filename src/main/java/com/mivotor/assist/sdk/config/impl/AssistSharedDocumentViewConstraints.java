package com.mivotor.assist.sdk.config.impl;

/**
 * Margins, in pixels, that a shared-document overlay keeps from the screen edges. They clamp
 * dragging and resizing of document overlays and pad web and PDF overlays.
 * <p>
 * Constructor order is {@code (left, top, right, bottom)}, as in {@code View.setPadding}.
 */
public final class AssistSharedDocumentViewConstraints {

    private final int leftMargin;
    private final int topMargin;
    private final int rightMargin;
    private final int bottomMargin;

    public AssistSharedDocumentViewConstraints(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
    }

    public int leftMargin() {
        return leftMargin;
    }

    public int topMargin() {
        return topMargin;
    }

    public int rightMargin() {
        return rightMargin;
    }

    public int bottomMargin() {
        return bottomMargin;
    }
}
