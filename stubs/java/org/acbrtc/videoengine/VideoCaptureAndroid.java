/*
 * STAND-IN for the media engine org.acbrtc (a WebRTC build with no jar or native library on this
 * machine): plain Java, only the members the call SDK uses, no real media.
 */
package org.acbrtc.videoengine;

/** The running camera capture, if any. The stand-in captures nothing, so there is none. */
public class VideoCaptureAndroid {
    private static VideoCaptureAndroid instance;

    public static VideoCaptureAndroid getInstance() {
        return instance;
    }

    public void changeCamera(int cameraIndex) {
    }
}
