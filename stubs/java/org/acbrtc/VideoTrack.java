/*
 * STAND-IN for the media engine org.acbrtc (a WebRTC build with no jar or native library on this
 * machine): plain Java, only the members the call SDK uses, no real media.
 */
package org.acbrtc;

import java.util.LinkedList;
import java.util.List;

/** Holds its renderers; no frames flow through the stand-in. */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    public VideoTrack(String id) {
        super(id);
    }

    public synchronized void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public synchronized void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public synchronized List<VideoRenderer> renderers() {
        return new LinkedList<VideoRenderer>(renderers);
    }
}
