/*
 * Document kinds, each with its content type and whether it can be resized.
 */
package com.mivotor.assist.sdk.window.impl;

public enum DocumentType {
    IMAGE(true, "image/jpeg"),
    PDF(false, "application/pdf"),
    WEB_LINK(false, "url");

    private final boolean resizeable;

    private final String type;

    DocumentType(boolean isResizeable, String type) {
        this.resizeable = isResizeable;
        this.type = type;
    }

    public boolean isResizeable() {
        return resizeable;
    }

    public String getContentType() {
        return type;
    }

    /**
     * Only "image/jpeg" and "application/pdf" map; any other string, "url" included, yields null.
     */
    static DocumentType from(String contentType) {
        return contentType.equals("image/jpeg") ? IMAGE :
               contentType.equals("application/pdf") ? PDF
               : null;
    }
}
