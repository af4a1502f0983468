package com.mivotor.assist.sdk.core;

import com.mivotor.assist.aed.util.UnsignedShort;

/**
 * Representation of the types of image that can be sent during screen share.
 */
public enum WindowImageType {
    /**
     * The ids 1 and 2 are stored as unsigned-short bytes.
     */
    PNG(1), JPEG(2);

    private byte[] typeId;

    WindowImageType(int id) {
        typeId = UnsignedShort.asBytes(id);
    }

    /**
     * The same array instance is returned every time, so changing it changes the constant's id.
     */
    public byte[] getId() {
        return typeId;
    }

}
