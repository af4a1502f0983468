/*
 * STAND-IN for the media engine org.acbrtc (a WebRTC build with no jar or native library on this
 * machine): plain Java, only the members the call SDK uses, no real media.
 */
package org.acbrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Negotiates SDP text built from the streams added; no media flows. Descriptions apply at once;
 * created descriptions, gathering, connection and remote streams are reported on the engine's
 * own thread, never after {@link #dispose()}.
 */
public class PeerConnection {

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onDataChannel(DataChannel dataChannel);

        void onError();

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    /** Delay before gathering completes and before the connection comes up. */
    static final long GATHERING_DELAY_MS = 40;
    static final long CONNECT_DELAY_MS = 30;

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<IceServer> iceServers;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private final String sessionId = String.valueOf(System.nanoTime() & 0xFFFFFFFFL);
    private int sdpVersion = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean candidateSent;
    private boolean remoteStreamAdded;
    private long connectedAt;
    private volatile boolean disposed;

    PeerConnection(PeerConnectionFactory factory, List<IceServer> iceServers, Observer observer) {
        this.factory = factory;
        this.iceServers = new ArrayList<IceServer>(iceServers);
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream, MediaConstraints constraints) {
        if (disposed || stream == null) {
            return false;
        }
        localStreams.add(stream);
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final String sdp;
        synchronized (this) {
            sdp = buildSdp(null, constraints);
        }
        post(0, new Runnable() {
            public void run() {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final String sdp;
        synchronized (this) {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdp = null;
            } else {
                sdp = buildSdp(remoteDescription.description, constraints);
            }
        }
        post(0, new Runnable() {
            public void run() {
                if (sdp == null) {
                    sdpObserver.onCreateFailure("No remote offer to answer");
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                }
            }
        });
    }

    /** Applies at once, then reports success; gathering completes a little later. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (this) {
            localDescription = sdp;
        }
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        post(GATHERING_DELAY_MS, new Runnable() {
            public void run() {
                gather();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, final SessionDescription sdp) {
        final boolean first;
        synchronized (this) {
            remoteDescription = sdp;
            first = sdp != null && !remoteStreamAdded;
            if (first) {
                remoteStreamAdded = true;
            }
        }
        if (sdp != null) {
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        }
        sdpObserver.onSetSuccess();
        if (first) {
            post(CONNECT_DELAY_MS, new Runnable() {
                public void run() {
                    MediaStream remote = new MediaStream("remote_" + sessionId);
                    remote.addTrack(new AudioTrack("remote_audio_" + sessionId));
                    remote.addTrack(new VideoTrack("remote_video_" + sessionId));
                    observer.onAddStream(remote);
                    synchronized (PeerConnection.this) {
                        connectedAt = System.currentTimeMillis();
                    }
                    observer.onIceConnectionChange(IceConnectionState.CHECKING);
                    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                }
            });
        }
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (disposed || candidate == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    /** Reports receive statistics for the track: one ssrc report whose packet counts grow. */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        final long packets;
        synchronized (this) {
            packets = connectedAt == 0 ? 0 : (System.currentTimeMillis() - connectedAt) / 20;
        }
        post(0, new Runnable() {
            public void run() {
                String kind = track instanceof VideoTrack ? "video" : "audio";
                StatsReport report = new StatsReport("ssrc_" + Math.abs(sessionId.hashCode()) + "_" + kind + "_recv", "ssrc",
                        System.currentTimeMillis(), new StatsReport.Value[] {
                                new StatsReport.Value("mediaType", kind),
                                new StatsReport.Value("packetsReceived", String.valueOf(packets)),
                                new StatsReport.Value("packetsLost", "0") });
                statsObserver.onComplete(new StatsReport[] { report });
            }
        });
        return true;
    }

    public void dispose() {
        synchronized (this) {
            disposed = true;
            localStreams.clear();
        }
    }

    private void gather() {
        boolean sendCandidate;
        synchronized (this) {
            sendCandidate = !candidateSent;
            candidateSent = true;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        if (sendCandidate) {
            observer.onIceCandidate(new IceCandidate("audio", 0, HOST_CANDIDATE));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private static final String ICE_UFRAG = "Xq3mB8pLr2cT9vKd";
    private static final String ICE_PWD = "w7Hn4sZp1QyF6kLm0uVb8eRt";
    private static final String FINGERPRINT = "4A:1F:9C:22:7B:E0:35:D8:61:0E:B4:93:C7:5A:2D:F6:"
            + "18:AC:4E:70:9B:3F:D2:65:E1:08:7C:BA:43:96:2F:5D";
    private static final String HOST_CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";

    private void post(long delayMs, final Runnable task) {
        factory.executor().schedule(new Runnable() {
            public void run() {
                if (!disposed) {
                    task.run();
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * An offer (remoteOffer null) has one section per media kind we send or are asked to receive;
     * an answer has one section per section of the offer, with the direction mirrored.
     */
    private String buildSdp(String remoteOffer, MediaConstraints constraints) {
        boolean sendAudio = false;
        boolean sendVideo = false;
        for (MediaStream s : localStreams) {
            sendAudio |= hasLive(s.audioTracks);
            sendVideo |= hasLive(s.videoTracks);
        }
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=msid-semantic: WMS local_media_stream\r\n");
        if (remoteOffer == null) {
            boolean recvAudio = !"false".equals(constraints == null ? null : constraints.get("OfferToReceiveAudio"));
            boolean recvVideo = "true".equals(constraints == null ? null : constraints.get("OfferToReceiveVideo"));
            if (sendAudio || recvAudio) {
                appendSection(sdp, "audio", direction(sendAudio, recvAudio));
            }
            if (sendVideo || recvVideo) {
                appendSection(sdp, "video", direction(sendVideo, recvVideo));
            }
        } else {
            String kind = null;
            String remoteDirection = null;
            for (String line : remoteOffer.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    if (kind != null) {
                        appendAnswerSection(sdp, kind, remoteDirection, sendAudio, sendVideo);
                    }
                    kind = line.substring(2).split(" ")[0];
                    remoteDirection = "sendrecv";
                } else if (kind != null && (line.equals("a=sendrecv") || line.equals("a=sendonly")
                        || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                    remoteDirection = line.substring(2);
                }
            }
            if (kind != null) {
                appendAnswerSection(sdp, kind, remoteDirection, sendAudio, sendVideo);
            }
        }
        return sdp.toString();
    }

    private static void appendAnswerSection(StringBuilder sdp, String kind, String remoteDirection,
            boolean sendAudio, boolean sendVideo) {
        boolean weSend = "video".equals(kind) ? sendVideo : sendAudio;
        boolean remoteSends = remoteDirection.equals("sendrecv") || remoteDirection.equals("sendonly");
        boolean remoteReceives = remoteDirection.equals("sendrecv") || remoteDirection.equals("recvonly");
        appendSection(sdp, kind, direction(weSend && remoteReceives, remoteSends));
    }

    private static boolean hasLive(List<? extends MediaStreamTrack> tracks) {
        for (MediaStreamTrack t : tracks) {
            if (!t.isDisposed()) {
                return true;
            }
        }
        return false;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private static void appendSection(StringBuilder sdp, String kind, String direction) {
        boolean video = "video".equals(kind);
        sdp.append("m=").append(kind).append(video ? " 9 UDP/TLS/RTP/SAVPF 100 101\r\n" : " 9 UDP/TLS/RTP/SAVPF 111 126\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ICE_UFRAG).append("\r\n")
                .append("a=ice-pwd:").append(ICE_PWD).append("\r\n")
                .append("a=fingerprint:sha-256 ").append(FINGERPRINT).append("\r\n")
                .append("a=setup:actpass\r\n")
                .append("a=mid:").append(kind).append("\r\n")
                .append("a=").append(direction).append("\r\n")
                .append("a=rtcp-mux\r\n")
                .append(video ? "a=rtpmap:100 VP8/90000\r\na=rtcp-fb:100 nack\r\na=rtcp-fb:100 goog-remb\r\na=rtpmap:101 rtx/90000\r\n"
                        : "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10\r\na=rtpmap:126 telephone-event/8000\r\n");
    }
}
