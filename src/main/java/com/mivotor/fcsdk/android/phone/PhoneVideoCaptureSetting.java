package com.mivotor.fcsdk.android.phone;

/**
 * A capture resolution and framerate pair.
 */
public interface PhoneVideoCaptureSetting {

	PhoneVideoCaptureResolution getResolution();

	int getFramerate();
}
