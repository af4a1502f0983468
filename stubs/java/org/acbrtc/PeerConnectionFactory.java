/*
 * STAND-IN for the media engine org.acbrtc (a WebRTC build with no jar or native library on this
 * machine): plain Java, only the members the call SDK uses, no real media.
 */
package org.acbrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/** Makes peer connections, local streams and tracks; its own (daemon) thread runs their callbacks. */
public class PeerConnectionFactory {

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "acbrtc-signaling");
                    t.setDaemon(true);
                    return t;
                }
            });

    private static boolean initialized;

    public static void initializeAndroidGlobals(Context context) {
        initialized = true;
    }

    public PeerConnectionFactory() {
        if (!initialized) {
            throw new IllegalStateException("initializeAndroidGlobals was not called");
        }
    }

    ScheduledExecutorService executor() {
        return EXECUTOR;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(this, iceServers, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    /** A capture source for the camera at the given index, in the given format. */
    public VideoSource createVideoSource(int cameraIndex, int width, int height, int framerate) {
        return new VideoSource(cameraIndex, width, height, framerate);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }
}
