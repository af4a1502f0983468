/*
 * Holds a capture resolution and frame rate, both set only by the constructor, and reports them
 * through the PhoneVideoCaptureSetting getters.
 */
package com.mivotor.fcsdk.android.phone.impl;

import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureSetting;

public class PhoneVideoCaptureSettingImpl implements PhoneVideoCaptureSetting {

    private PhoneVideoCaptureResolution resolution;

    private int framerate;

    /**
     * Package-private, so only code in this package can create settings.
     */
    PhoneVideoCaptureSettingImpl(PhoneVideoCaptureResolution resolution, int framerate) {

        this.resolution = resolution;
        this.framerate = framerate;
    }

    @Override
    public PhoneVideoCaptureResolution getResolution() {
        return resolution;
    }

    @Override
    public int getFramerate() {
        return framerate;
    }

    @Override
    public String toString() {
        // Joins the resolution text and frame rate with "x", so a frame rate of 30 gives "...x30";
        // a null resolution throws NullPointerException here.
        return ""+resolution.toString() + "x" + framerate;
    }
}
