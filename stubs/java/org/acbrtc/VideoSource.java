/*
 * STAND-IN for the media engine org.acbrtc (a WebRTC build with no jar or native library on this
 * machine): plain Java, only the members the call SDK uses, no real media.
 */
package org.acbrtc;

/** A camera source: remembers the camera index and capture format it was made for. */
public class VideoSource {
    public final int cameraIndex;
    public final int width;
    public final int height;
    public final int framerate;
    private boolean disposed;

    VideoSource(int cameraIndex, int width, int height, int framerate) {
        this.cameraIndex = cameraIndex;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
