/*
 * Holds a decoded bitmap together with the original bytes and the mime type the decoder reported,
 * which can be null.
 */
package com.mivotor.assist.sdk.window.document;

import android.graphics.Bitmap;

public class SharedImageData {
    private Bitmap image;
    private byte[] imageBytes;
    private String mimeType;

    public SharedImageData(Bitmap image, byte[] imageBytes, String mimeType) {
        this.image = image;
        this.imageBytes = imageBytes;
        this.mimeType = mimeType;
    }

    public Bitmap getImageBitmap() {
        return image;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }
}
