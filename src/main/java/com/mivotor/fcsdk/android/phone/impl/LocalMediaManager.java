package com.mivotor.fcsdk.android.phone.impl;

import android.util.Log;

import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.VideoSurface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acbrtc.AudioTrack;
import org.acbrtc.MediaStream;
import org.acbrtc.PeerConnectionFactory;
import org.acbrtc.VideoRenderer;
import org.acbrtc.VideoSource;
import org.acbrtc.VideoTrack;

/**
 * Owns the local media: one cached audio-only stream and one cached audio and video stream, the
 * camera source, the preview renderer and the enabled flags, which also apply to tracks created
 * later.
 */
public final class LocalMediaManager {

    private static final String TAG = LocalMediaManager.class.getSimpleName();
    private static final String AUDIO_STREAM_LABEL = "local_audio_stream";
    private static final String VIDEO_STREAM_LABEL = "local_video_stream";

    private static LocalMediaManager instance;

    private MediaStream audioStream;
    private MediaStream videoStream;
    private VideoSource videoSource;
    private VideoSurface localVideoView;
    private VideoRenderer localRenderer;
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;
    private int orientation;
    private int trackCount;

    private LocalMediaManager() {
    }

    public static synchronized LocalMediaManager getInstance() {
        if (instance == null) {
            instance = new LocalMediaManager();
        }
        return instance;
    }

    /** Shows the local video in this view; null detaches the preview. */
    public synchronized void setLocalVideoView(VideoSurface view) {
        detachRenderer();
        localVideoView = view;
        attachRenderer();
    }

    public synchronized void setVideoOrientation(int orientation) {
        this.orientation = orientation;
    }

    public synchronized int getVideoOrientation() {
        return orientation;
    }

    public synchronized void enableLocalAudio(boolean enabled) {
        audioEnabled = enabled;
        for (AudioTrack track : audioTracks()) {
            track.setEnabled(enabled);
        }
    }

    public synchronized void enableLocalVideo(boolean enabled) {
        videoEnabled = enabled;
        if (videoStream != null) {
            for (VideoTrack track : videoStream.videoTracks) {
                track.setEnabled(enabled);
            }
        }
    }

    /** Enabled state of each local audio track, by track id. */
    public synchronized Map<String, Boolean> getLocalAudioEnabledState() {
        Map<String, Boolean> states = new HashMap<String, Boolean>();
        for (AudioTrack track : audioTracks()) {
            states.put(track.id(), track.enabled());
        }
        return states;
    }

    public synchronized void restoreLocalAudioEnabledState(Map<String, Boolean> states) {
        for (AudioTrack track : audioTracks()) {
            Boolean enabled = states.get(track.id());
            if (enabled != null) {
                track.setEnabled(enabled);
            }
        }
    }

    public synchronized MediaStream getOrCreateLocalAudioStream(PeerConnectionFactory factory) {
        if (audioStream == null) {
            MediaStream stream = factory.createLocalMediaStream(AUDIO_STREAM_LABEL);
            stream.addTrack(createAudioTrack(factory));
            audioStream = stream;
        }
        return audioStream;
    }

    /**
     * The audio and video stream for the camera, captured at the closest supported resolution and
     * framerate to the phone's preferred ones (the preferred resolution at 30 fps when the camera's
     * settings are unknown).
     */
    public synchronized MediaStream getOrCreateLocalVideoStream(PeerConnectionFactory factory, int cameraIndex,
            PhoneImpl phone) {
        if (videoStream != null) {
            return videoStream;
        }
        PhoneVideoCaptureResolution resolution = phone.getPreferredCaptureResolution();
        int framerate = PhoneImpl.SUGGESTED_FRAMERATE;
        try {
            PhoneVideoCaptureResolution closest = phone.getClosestSupportedResolutionToPreferred();
            if (closest != null) {
                resolution = closest;
            }
            Integer closestFramerate = phone.getClosestSupportedFramerateToPreferred();
            if (closestFramerate != null && closestFramerate > 0) {
                framerate = closestFramerate;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "No capture settings for camera " + cameraIndex + ", using the preferred ones: " + e);
        }
        try {
            videoSource = factory.createVideoSource(cameraIndex, resolution.getWidth(), resolution.getHeight(),
                    framerate);
            VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv" + (trackCount++), videoSource);
            videoTrack.setEnabled(videoEnabled);
            MediaStream stream = factory.createLocalMediaStream(VIDEO_STREAM_LABEL);
            stream.addTrack(createAudioTrack(factory));
            stream.addTrack(videoTrack);
            videoStream = stream;
            attachRenderer();
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot capture from camera " + cameraIndex, e);
            disposeVideoCapturer();
            return null;
        }
        return videoStream;
    }

    /** Releases the camera and forgets the video stream. */
    public synchronized void disposeVideoCapturer() {
        detachRenderer();
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (videoStream != null) {
            videoStream.dispose();
            videoStream = null;
        }
    }

    private AudioTrack createAudioTrack(PeerConnectionFactory factory) {
        AudioTrack track = factory.createAudioTrack("ARDAMSa" + (trackCount++));
        track.setEnabled(audioEnabled);
        return track;
    }

    private Iterable<AudioTrack> audioTracks() {
        List<AudioTrack> tracks = new ArrayList<AudioTrack>();
        if (audioStream != null) {
            tracks.addAll(audioStream.audioTracks);
        }
        if (videoStream != null) {
            tracks.addAll(videoStream.audioTracks);
        }
        return tracks;
    }

    private void attachRenderer() {
        if (localRenderer == null && localVideoView instanceof VideoSurfaceImpl && videoStream != null
                && !videoStream.videoTracks.isEmpty()) {
            localRenderer = new VideoRenderer(
                    ((VideoSurfaceImpl) localVideoView).createCallbacks(VideoSurface.Endpoint.LOCAL));
            videoStream.videoTracks.get(0).addRenderer(localRenderer);
        }
    }

    private void detachRenderer() {
        if (localRenderer != null) {
            if (videoStream != null && !videoStream.videoTracks.isEmpty()) {
                videoStream.videoTracks.get(0).removeRenderer(localRenderer);
            }
            localRenderer = null;
        }
    }
}
