package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.VideoSurface;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.acbrtc.DataChannel;
import org.acbrtc.IceCandidate;
import org.acbrtc.MediaConstraints;
import org.acbrtc.MediaStream;
import org.acbrtc.PeerConnection;
import org.acbrtc.PeerConnectionFactory;
import org.acbrtc.SdpObserver;
import org.acbrtc.SessionDescription;
import org.acbrtc.VideoRenderer;
import org.acbrtc.VideoTrack;

/**
 * This class provides a wrapper around the new Java API for WebRTC. The client can
 * create media stream for local audio and video and receiving remote audio and video. It can setup
 * and handle signaling to set up call using PeerConnection.
 */
class PeerConnectionClient implements PeerConnection.Observer {
    private static final String TAG = "PeerConnectionClient";
    /** Creates a label for local media stream.*/
    private static final String MEDIA_STREAM_LABEL_LOCAL = "local_media_stream";
    /** Creates a label for stored remote media stream.*/
    private static final String MEDIA_STREAM_LABEL_REMOTE = "remote_media_stream";
    private PeerConnectionFactory mFactory;
    private PeerConnection mPeerConnection;
    private PhoneImpl mCallManager;
    private LocalMediaManager mLocalMediaManager;
    private VideoRenderer mRemoteRenderer;
    private VideoSurfaceImpl.VideoRendererCallbacks remoteCallbacks;
    private VideoSurfaceImpl mRemoteVideoView;
    private Hashtable<String, MediaStream> mActiveStreams = null;
    private Context mContext;
    private int mCameraIndex;

    public static final String MESSAGE_ERROR_MEDIA_UNAVAILABLE = "MEDIA_UNAVAILABLE";

    private CallImpl mCall;

    public boolean candidatesComplete;

    private CallStatisticsMonitor mCallStatisticsMonitor;

    /**
     * Class constructor. You need to pass the context to use to fetch a PCFactory.
     * @param context is the {@link android.content.Context} in which the PeerConnection
     *                should initialise.
     * @param callManager is the CallManager used to create the PC
     */
    public PeerConnectionClient(Context context, PhoneImpl callManager) {
        // If the factory lookup throws, construction stops here and every field except
        // mCallManager stays null. This includes mActiveStreams and mLocalMediaManager, which
        // later methods use without a check.
        Log.d(TAG,"Constructor");
        mCallManager = callManager;

        try {
            mFactory = PeerConnectionFactoryManager.getInstance().getFactory(context);
        } catch (RuntimeException re) {
            Log.e(TAG, "Failed to get PeerConnectionFactory. " +
                            "Error Details: " + re);
            re.printStackTrace();
            return;
        }

        if (mFactory == null) {
            Log.e(TAG, "Failed to initialize PeerConnectionFactory");
        } else {
            Log.d(TAG, "PeerConnectionFactory creation success");

            mLocalMediaManager = LocalMediaManager.getInstance();

            mCameraIndex = mCallManager.getCamera();

            mActiveStreams = new Hashtable<>();

            mContext = context;


        }
    }

    /**
     * Static factory helper method to create PeerConnectionClient.
     * @param context is the {@link android.content.Context} in which the PeerConnection
     *                should initialise.
     * @param callManager is the CallManager used to create the PeerConnection
     * @return PeerConnectionClient.
     */
    public static PeerConnectionClient create(Context context, PhoneImpl callManager) {
        Log.d(TAG, "create");
        return new PeerConnectionClient(context, callManager);
    }

    /**
     * Destroys this client by closing the peer connection.
     */
    public void destroy() {
        Log.d(TAG, "destroy");
        closePeerConnection();
    }

    /**
     * Set the VideoRenderer view for the remote video stream.
     * @param remoteView is the view to use to render the remote feed
     */
    void setRemoteVideoView(VideoSurface remoteView)  {

        Log.d(TAG, "setRemoteVideoView "+mPeerConnection);
        // The cast requires the VideoSurfaceImpl implementation; any other VideoSurface throws
        // ClassCastException.
        mRemoteVideoView = (VideoSurfaceImpl) remoteView;
        // The stream is read before the null check so that passing null can detach the renderer
        // from the current remote stream.
        MediaStream stream = mActiveStreams.get(MEDIA_STREAM_LABEL_REMOTE);
        if (remoteView != null) {
            // Without a peer connection the view is only stored; onAddStream attaches it once
            // remote video arrives.
            if (mPeerConnection != null) {
                Log.d(TAG, "setRemoteVideoView stream "+stream);
                if (stream != null) {
                    addRemoteVideoRenderer(stream);
                }
            }

        } else {
            mRemoteVideoView = null;
            removeRemoteVideoRenderer(stream);
        }
    }

    /**
     * Pass the view used to render the local video to the local media manager.
     * @param localView is the view to use as renderer for the local VideoTrack
     */
    void setLocalVideoView(VideoSurface localView) {
        Log.d(TAG, "setLocalVideoView "+mPeerConnection);

        mLocalMediaManager.setLocalVideoView(localView);
    }

    /**
     * Create the PeerConnection with the given ICE servers.
     * @param video Indicates if video and audio are needed or just audio
     * @param call   The call that is being set up
     * @param iceServers are the ICE servers to use to setup the call
     * @return Returns TRUE if the PeerConnection successfully created;
     * FALSE otherwise.
     */
    public synchronized boolean createPeerConnection(
            boolean video,
            CallImpl call,
            List<PeerConnection.IceServer> iceServers) {
        Log.d(TAG, "createPeerConnection "+iceServers);
        MediaStream stream;

        // Repeat calls return true without checking local media again.
        if (mPeerConnection != null) {
            Log.v(TAG, "A peer connection already exists");
            return true;
        }

        // This is set true here and again when ICE gathering reaches COMPLETE.
        candidatesComplete = true;

        if (iceServers == null) {
            // A non-null list from the caller is changed in place by the add below, so an
            // unmodifiable list throws UnsupportedOperationException.
            iceServers = new Vector<>();
        }
        if (iceServers.isEmpty()) {
            PeerConnection.IceServer server = new PeerConnection.IceServer("");
            iceServers.add(server);
        }
        // enable DTLS-SRTP key agreement
        MediaConstraints constraints = new MediaConstraints();
        MediaConstraints.KeyValuePair enableDtls =
                new MediaConstraints.KeyValuePair(
                        "DtlsSrtpKeyAgreement",
                        "true");

        constraints.optional.add(enableDtls);

        // mPeerConnection is assigned before the media checks. A later media failure leaves it
        // set, so the next call returns true at the early exit.
        mPeerConnection = mFactory.createPeerConnection(
                iceServers,
                constraints,
                this);
        // This failure only logs, while the media failures below also report MEDIA_UNAVAILABLE
        // through handleError.
        if (mPeerConnection == null) {
            Log.e(TAG, "createPeerConnection failed");
            return false;
        }

        // Use existing local media stream
        if (video) {
            stream = mLocalMediaManager.getOrCreateLocalVideoStream(mFactory, mCameraIndex, mCallManager);

            if (stream == null ||  stream.videoTracks == null || stream.videoTracks.isEmpty()) {
                Log.e(TAG, "createPeerConnection create video stream failed");
                mCallManager.handleError(
                        call.getCallId(),
                        MESSAGE_ERROR_MEDIA_UNAVAILABLE,
                        "Local video unavailable");
                return false;
            }
        } else {
            stream =
                    mLocalMediaManager.getOrCreateLocalAudioStream(mFactory);
            if (stream == null ||  stream.audioTracks == null || stream.audioTracks.isEmpty()) {
                Log.e(TAG, "createPeerConnection create audio stream failed");
                mCallManager.handleError(
                        call.getCallId(),
                        MESSAGE_ERROR_MEDIA_UNAVAILABLE,
                        "Local audio unavailable");
                return false;
            }
        }

        // Add the local stream to the peer connection.
        if (mPeerConnection.addStream(stream, new MediaConstraints())) {
            mActiveStreams.put(MEDIA_STREAM_LABEL_LOCAL, stream);

            // A null call falls back to the call manager's current call.
            if (call == null) {
                mCall = mCallManager.getCurrentCallImpl();
            } else {
                mCall = call;
            }

            mCallManager.setLocalMediaStream(stream);
        } else {
            Log.e(
                    TAG,
                    "Adding local media stream to peer connection failed");
        }
        return true;
    }


    private void removeRemoteVideoRenderer(MediaStream stream) {
        if (stream != null && stream.videoTracks != null && !stream.videoTracks.isEmpty()) {
            // Only the first video track is used. Clearing mRemoteRenderer makes a second call
            // do nothing.
            VideoTrack vt = stream.videoTracks.get(0);
            if (vt != null && mRemoteRenderer != null) {
                Log.d(TAG, "Removing renderer: " + mRemoteRenderer);
                vt.removeRenderer(mRemoteRenderer);
                mRemoteRenderer = null;
            }
        }
    }

    /**
     * Attach renderers to video stream if the UI renderers are available
     */
    private void addRemoteVideoRenderer(MediaStream stream) {
        Log.d(TAG, "addRemoteVideoRenderer");

        // Only the first video track is rendered. Any earlier renderer is removed first, so the
        // track never holds two of ours.
        if (mRemoteVideoView == null) {
            Log.d(TAG, "UI remote video view is null");
        } else if (stream.videoTracks != null && stream.videoTracks.size() > 0) {
            Log.d(TAG, "Adding REMOTE video renderer "+stream.videoTracks.size());
            VideoTrack vt = stream.videoTracks.get(0);
            if (vt != null) {
                // Remove any video context previously created
                removeRemoteVideoRenderer(stream);


                if (remoteCallbacks != null) {
                    remoteCallbacks.destroy();
                }
                 remoteCallbacks = mRemoteVideoView.createCallbacks(VideoSurface.Endpoint.REMOTE);
                mRemoteRenderer = new VideoRenderer(remoteCallbacks);
                Log.d(TAG, "Adding REMOTE video renderer");
                vt.addRenderer(mRemoteRenderer);
            } else {
                Log.w(TAG, "the video track is null");
            }
        }
    }

    /**
     * Close the PeerConnection. This will set the instance variable
     * mPeerConnection to null.
     */
    public synchronized void closePeerConnection() {
        Log.d(TAG,"closePeerConnection");

        // The callbacks and the view are destroyed even when no peer connection exists.
        if(remoteCallbacks!=null) {
            remoteCallbacks.destroy();
        }

        if(mRemoteVideoView!=null)
            mRemoteVideoView.destroy();

        if (mPeerConnection != null) {
            mRemoteRenderer = null;
            if (mCall != null) {
                mCall.setRemoteMediaStream(null);
            }

            // The local stream is fetched before the map is cleared because the shared-call branch
            // must remove it from the connection.
            MediaStream localStream = mActiveStreams.get(MEDIA_STREAM_LABEL_LOCAL);
            if (mActiveStreams != null) {
                mActiveStreams.clear();
            }

            mRemoteVideoView = null;

            // More than one current call means another call still shares the local stream and
            // capturer.
            boolean localStillUsed = mCallManager.getCurrentCalls().size() > 1;
            // Stop stats monitoring
            if(mCallStatisticsMonitor!=null) {
                mCallStatisticsMonitor.stop();
                mCallStatisticsMonitor=null;
            }
            // If a call is still using the local media stream don't dispose of it now. We will
            // then dispose of it if the call is ended in code back in closePeerConnection().
            if (!localStillUsed) {
                // mLocalMediaManager becomes null, so this client cannot create local media again
                // afterwards.
                mCallManager.setLocalMediaStream(null);
                mPeerConnection.dispose();
                mPeerConnection = null;
                mLocalMediaManager.disposeVideoCapturer();
                 mLocalMediaManager = null;
            } else {
                Log.i(TAG,"There is still an ongoing call");
                mPeerConnection.removeStream(localStream);
                mPeerConnection.dispose();
                mPeerConnection = null;
            }
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState sigState) {
        Log.v(TAG, "onSignalingState: " + sigState.name());
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnState) {
        Log.v(TAG, "onIceConnectionChange: " + iceConnState.name());

        // Only CONNECTED updates the call; other states are only logged.
        if (iceConnState == PeerConnection.IceConnectionState.CONNECTED) {
            if (mCall != null) {
                mCall.setIceConnected(true);
                mCall.updateStatusAndCallback();
            }
        }
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        Log.d(TAG, "onIceGatheringChange: " + state.name());

        if (state == PeerConnection.IceGatheringState.COMPLETE) {
            candidatesComplete = true;
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        Log.v(TAG, "onIceCandidate recieved "+candidate);

        // Send to FCS
        if (candidate != null) {
           // mCall is null if the local stream was never added, and it is passed on as is.
           mCallManager.onIceCandidate(mCall, candidate);
        }
    }

    @Override
    public void onDataChannel(DataChannel channel) {}

    @Override
    public void onError() {
        Log.d(TAG, "onError");
        // Propagate the error to the call manager
        mCallManager.handleError(null, null, "PeerConnection error!");
    }

    @Override
    public void onAddStream(MediaStream stream) {
        Log.d(TAG, "onAddStream: " + stream.toString());

        // This stays true unless a media change is detected and remoteMediaChanged returns false.
        boolean bSetupRemoteVideo = true ;

        // remote audio is present if there is exactly one audio track
        boolean hasRemoteAudio = stream.audioTracks.size() == 1;
        // remote video is present if there is exactly one video track
        boolean hasRemoteVideo = stream.videoTracks.size() == 1;

         Log.d(TAG, "onAddStream 2: " + mCall);
        // With no call set, the remote stream is ignored entirely: no renderer, no map entry and
        // no stats.
        if (mCall != null) {
            // Compare with the media state currently recorded on the call
            if ( hasRemoteAudio != mCall.hasRemoteAudio() || hasRemoteVideo != mCall.hasRemoteVideo() ) {
                // something's changed in the media, handle it...
                bSetupRemoteVideo = mCall.remoteMediaChanged(hasRemoteAudio, hasRemoteVideo);
            }

            // If the there is a new remote video stream being added, attach video source to the
            // view
            if (hasRemoteVideo && bSetupRemoteVideo) {
                Log.v(TAG, "Got a new remote video stream.");
                addRemoteVideoRenderer(stream);
            }

            // Adding remote media stream to call
            mActiveStreams.put(MEDIA_STREAM_LABEL_REMOTE, stream);
            mCall.setRemoteMediaStream(stream);

            // Don't restart the CallStatisticsMonitor if renegotiation occurs.
            if(mCallStatisticsMonitor==null){
                mCallStatisticsMonitor = new CallStatisticsMonitor(mPeerConnection, mActiveStreams, mCall ,mContext);
                mCallStatisticsMonitor.start();
            }else{
                Log.i(TAG,"Using existing CallStatisticsMonitor after new remote stream added.");
            }
        }
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        Log.v(TAG, "onRemoveStream: "+stream.toString());
        // Only the first video track is disposed; a stream with only audio has none.
        if (stream.videoTracks != null && !stream.videoTracks.isEmpty()) {
            stream.videoTracks.get(0).dispose();
        }
    }

    public void createOffer() {
        createOffer(null);
    }

    private synchronized void internalCreateOffer(SdpObserver observer) {
        MediaConstraints constraints ;

        // With no connection this does nothing, so the observer is never called back.
        if (mPeerConnection != null) {
            constraints = new MediaConstraints();
            // Audio and video reception are always offered, even when the call was set up
            // audio-only.
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "OfferToReceiveAudio", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "OfferToReceiveVideo", "true"));

            mPeerConnection.createOffer(observer, constraints);
        }
    }

    public void createOffer(SdpObserver observer) {
        Log.d(TAG, "createOffer");
        internalCreateOffer(new SdpObserverWrapper(observer));
    }

    public void createHoldOffer(SdpObserver observer) {
        Log.d(TAG, "createHoldOffer");
        internalCreateOffer(new SdpObserverWrapperForHold(observer));
    }


    public String getLocalDescription() {
        if (mPeerConnection != null) {
            SessionDescription sd = mPeerConnection.getLocalDescription();
            if (sd != null) {
                return sd.description;
            }
        }
        return null;
    }

    public String getRemoteDescription() {
        if (mPeerConnection != null) {
            SessionDescription sd = mPeerConnection.getRemoteDescription();
            if (sd != null) {
                return sd.description;
            }
        }
        return null;
    }

    public void setRemoteDescription(String type, String sdp) {
        Log.d(TAG, "setRemoteDescription");
        if (mPeerConnection==null) {
            Log.w(TAG, "Cannot set the remote description on a null PeerConnection");
            return;
        }

        SessionDescription description = null;
        // A null type passes a null description to the connection.
        if (type != null) {
            description = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(type),
                    sdp);
        }
        // The result is only logged, because the wrapper has no observer.
        mPeerConnection.setRemoteDescription(
                new SdpObserverWrapper(null),
                description);
    }

    public void createAnswer(SdpObserver observer) {
        Log.d(TAG,"createAnswer");
        // This requires an existing connection, unlike createOffer, which checks for null.
        mPeerConnection.createAnswer(new SdpObserverWrapper(observer), new MediaConstraints());
    }

    public void createForcedHoldAnswer(SdpObserver observer) {
        Log.d(TAG, "createForcedHoldAnswer");
        mPeerConnection.createAnswer(new SdpObserverWrapperForHold(observer), new MediaConstraints());
    }

    public void setLocalDescription() {
        // This only logs; the SDP observer wrappers set the local description when creation
        // succeeds.
        Log.d(TAG, "setLocalDescription being called !!!");
    }

    class SdpObserverWrapperForHold extends SdpObserverWrapper{

        public SdpObserverWrapperForHold(SdpObserver observer) {
            super(observer);
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Every direction attribute becomes inactive, for example "a=sendrecv" turns into
            // "a=inactive". The replacements do not overlap, so their order has no effect.
            String holdSDP = sdp.description
                    .replace("sendrecv", "inactive")
                    .replace("sendonly", "inactive")
                    .replace("recvonly", "inactive");

            // Only the local copy is put on hold; the observer below receives the unmodified SDP.
            mPeerConnection.setLocalDescription(this, new SessionDescription(sdp.type, holdSDP));

            if (observer != null) {
                observer.onCreateSuccess(sdp);
            }

        }
    }

    /**
     * The wrapper applies a created SDP locally and passes itself as the observer for that step.
     * The set result therefore also reaches the wrapped observer's onSetSuccess or onSetFailure.
     */
    class SdpObserverWrapper implements SdpObserver {

        protected SdpObserver observer ;

        public SdpObserverWrapper(final SdpObserver obs) {
            observer = obs ;
        }

        @Override
        public void onCreateFailure(String error) {
           Log.w(TAG, "Failed to create SDP: " + error);
            if(observer != null)  {
                observer.onCreateFailure(error);
            }
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {

            // The SDP is applied locally before the observer sees it, so the observer's
            // onCreateSuccess runs while the set may still be pending.
            mPeerConnection.setLocalDescription(this, sdp);

            if(observer != null) {
                observer.onCreateSuccess(sdp);
            }
        }

        @Override
        public void onSetFailure(String error) {
            Log.w(TAG, "Failed to set SDP: " + error);
            if(observer != null) {
                observer.onSetFailure(error);
            }
        }

        @Override
        public void onSetSuccess() {
            if(observer != null) {
                observer.onSetSuccess();
            }
        }
    }

    /**
     * Add an ICE candidate to the session
     * @param candidate is the IceCandidate to add
     */

    public void onRemoteIceCandidate(IceCandidate candidate) {
        // Candidates that arrive before the connection exists or after it is closed are dropped.
        if (candidate != null && mPeerConnection != null) {
            mPeerConnection.addIceCandidate(candidate);
        }
    }


    /**
     * Sets the camera index to use for RTC streams
     */
    public void setCameraIndex(int camIndex) {
        // This takes effect only at the next createPeerConnection, which reads the index when it
        // builds the video stream.
        mCameraIndex = camIndex;
    }
}
