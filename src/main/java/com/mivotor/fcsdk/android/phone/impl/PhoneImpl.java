/*
 * Runs the phone's calls: it maps each server message type to a handler, keeps the list of calls,
 * and drives the SDP offer/answer exchange through each call's PeerConnectionClient. Outgoing
 * calls go from createCall to a "Connecting" thread that sends CONNECT and an offer. Incoming
 * OFFER, ANSWER, ERROR and END messages reach the matching handleX method, which finds the call by
 * ID. One shared flag picks standard ICE or trickle ICE, and it is re-read whenever a call is
 * created or an offer arrives. Standard ICE waits until candidate gathering is complete before
 * sending SDP. Trickle ICE waits for a per-call CALL_CONFIG entry in iceServers before it builds
 * the peer connection, then sends each local candidate on its own once the call is connected.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageListenerTargetImpl;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;
import com.mivotor.fcsdk.android.phone.AudioDeviceManager;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallCreationError;
import com.mivotor.fcsdk.android.phone.CallCreationWithErrorException;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureSetting;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;
import com.mivotor.fcsdk.android.phone.impl.CallImpl.SDPState;
import com.mivotor.fcsdk.android.phone.impl.handlers.AnswerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.CallConfigMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.CandidateMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.DisplayNameMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.EndMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.ErrorMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.EstablishedMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.OfferMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.OfferRequestMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.PingMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.RemoteHeldHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.RemoteUnheldHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.RingingMessageHandler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

import org.acbrtc.IceCandidate;
import org.acbrtc.MediaStream;
import org.acbrtc.PeerConnection;
import org.acbrtc.SdpObserver;
import org.acbrtc.SessionDescription;
import org.acbrtc.videoengine.VideoCaptureAndroid;

/**
 * Every mapping from an inbound message type and every outbound message in this class goes through
 * the inherited addHandler and sendServerMessage.
 */
public class PhoneImpl
        extends ServerMessageListenerTargetImpl<PhoneListener>
        implements Phone {

    protected static final String TAG = "PhoneImpl";

    protected static final int ANDROID_FRAMERATE_MULTIPLIER = 1000;
    /**
     * Default preferred capture framerate, used until setPreferredCaptureFrameRate replaces it.
     */
    protected static final int SUGGESTED_FRAMERATE = 30;
    /**
     * Sets the poll rate for call configuration: each wait sleeps 1000 / 4 = 250 ms. The
     * incoming-offer wait stops after 4 * 10 = 40 polls, about 10 seconds. The outgoing-call wait
     * has no cap and stops only when the call ends.
     */
    private static final int CALL_CONFIG_RETRIES_PER_SECOND = 4;

    /**
     * Phone listeners; addListener skips duplicates, and setLocalMediaStream notifies each
     * non-null entry.
     */
    public final ArrayList<PhoneListener> mListeners;
    /**
     * Every call this phone knows about. Index 0 is treated as the current or active call.
     * createCall refuses while the list is non-empty. doEndCall removes a call, and clearCalls
     * empties the list.
     */
    private final ArrayList<Call> mCurrentCalls = new ArrayList<Call>();

    /**
     * Camera index used for availability checks, capture-settings lookups and framerate lookups.
     * It starts as the analyser's default and is replaced by setCamera.
     */
    private int mCamera;

    /**
     * Polling timer for standard ICE. processCall replaces it each time it has to wait, and the
     * task cancels and nulls it once gathering is complete.
     */
    private Timer mIceCandidateTimer = new Timer();
    /**
     * One timer shared by every SendIceCandidateTimerTask; each local trickle candidate adds its
     * own repeating task to it.
     */
    private Timer trickleIceTimer = new Timer();

    /**
     * ICE server lists keyed by call ID. handleCallConfig fills it, doEndCall removes the entry,
     * and destroy clears it. Under trickle ICE, the presence of an entry is what the waiting
     * threads poll for.
     */
    private Map<String, List<PeerConnection.IceServer>> iceServers;

    /**
     * Server protocol version set by setSwiftVersion. Values of 2 or more select trickle ICE; the
     * default 0 selects standard ICE. It is volatile because the connect threads and the message
     * handlers can read it from different threads.
     */
    private volatile int swiftVersion = 0;
    /**
     * A single strategy flag for all calls. onIceCandidate, handleIceCandidate, processCall and
     * getOrCreateCall read its most recent value.
     */
    private boolean trickleIceStrategy = false;

    /**
     * considerState sends no offer or answer until this stream is set through setLocalMediaStream.
     */
    protected MediaStream     mLocalMediaStream;

    /**
     * Target resolution used to choose the closest supported capture size for the imageattr line
     * added to the SDP.
     */
    protected PhoneVideoCaptureResolution  mPreferredCaptureResolution =
        PhoneVideoCaptureResolution.RESOLUTION_640x480;
    protected int             mPreferredFramerate =
        SUGGESTED_FRAMERATE;
    protected int mOrientation = 0;
    protected Context mContext;
    protected VideoSurface mPreviewView;
    protected VideoSurface mVideoView;
    /**
     * Holds a display name that arrived before its call existed. handleOffer's timer applies it
     * and then clears it. It has a single slot, so a later name overwrites an earlier one.
     */
    protected String mQueuedRemoteNameChange;
    /**
     * Pending delayed error from generalCallError. clearErrorTimer cancels it when a specific
     * error such as BUSY takes over.
     */
    protected Timer mGeneralErrorTimer;
    protected BluetoothAdapter mBluetoothAdapter;
    protected AudioDeviceManager mAudioDeviceManager;
    /**
     * Set to true by sendOffer and cleared by an accepted ANSWER or by handleGlare. An OFFER that
     * arrives while the call is IN_CALL or MEDIA_PENDING and this flag is true is treated as
     * glare.
     */
    private volatile boolean mOutboundOfferPending;
    private CameraVideoAnalyser cameraAnalyser;

    /**
     * Registers the handlers before any camera or audio work, so the message mappings exist as
     * soon as construction finishes. The audio device manager is started here and is stopped only
     * in destroy.
     */
    public PhoneImpl (Context c, ServerMessageManager m) {
        super(m);
        Log.d(TAG, "Constructor");
        mListeners = new ArrayList<PhoneListener>();
        iceServers = new HashMap<String, List<PeerConnection.IceServer>>();
        mContext = c;
        mQueuedRemoteNameChange = null;
        trickleIceStrategy = false;

        setupHandlers();

        cameraAnalyser = new CameraVideoAnalyser();
        // The default camera index is chosen before the settings and framerate tables are filled.
        // getRecommendedCaptureSettings and getClosestSupportedFramerateToPreferred read those
        // tables later.
        mCamera = cameraAnalyser.getDefaultCameraIdxToUse();
        cameraAnalyser.setSupportedCamerasSettingsAndFramerates();

        mAudioDeviceManager = AudioDeviceManagerImpl.create(c);

        Log.d(TAG, "Starting the audio manager...");
        mAudioDeviceManager.start();
    }

    /**
     * Create a VideoSurfaceImpl.
     *
     * @param context       {@link android.content.Context} that the {@link VideoSurfaceImpl} should be bound to.
     * @param screenSize    A {@link android.graphics.Point } object representing the screen size.
     * @param videoSurfaceListener  {@link VideoSurfaceListener} to receive events happening within the video surface.
     * @return VideoSurfaceImpl
     */
    public VideoSurface createVideoSurface(Context context, Point screenSize, VideoSurfaceListener videoSurfaceListener) {
        return new VideoSurfaceImpl(context, screenSize, videoSurfaceListener);
    }

    /**
     * Each handler is built with this PhoneImpl and registered under the exact message-type string
     * the server sends. A type with no entry here has no handler on this object.
     */
    private void setupHandlers() {
        addHandler("ANSWER", new AnswerMessageHandler(this));
        addHandler("OFFER", new OfferMessageHandler(this));
        addHandler("OFFER_REQUEST", new OfferRequestMessageHandler(this));
        addHandler("DISPLAYNAME", new DisplayNameMessageHandler(this));
        addHandler("END", new EndMessageHandler(this));
        addHandler("ERROR", new ErrorMessageHandler(this));
        addHandler("RINGING", new RingingMessageHandler(this));
        addHandler("ESTABLISHED", new EstablishedMessageHandler(this));
        addHandler("PING", new PingMessageHandler(this));
        addHandler("ICE_CANDIDATE", new CandidateMessageHandler(this));
        addHandler("CALL_CONFIG", new CallConfigMessageHandler(this));
        addHandler("REMOTE_HELD", new RemoteHeldHandler(this));
        addHandler("REMOTE_UNHELD", new RemoteUnheldHandler(this));
    }

    /**
     * Tears down without sending END or changing call status. It drops ICE configuration, destroys
     * each call's peer connection client, forgets the calls and stops the audio manager.
     */
    public void destroy() {
        Log.d(TAG, "destroy");

        mQueuedRemoteNameChange = null;

        if (iceServers != null) {
            iceServers.clear();
        }

        // This must run before clearCalls, because afterwards the list no longer references the
        // calls whose clients need destroying.
        for (Call call : mCurrentCalls) {
            ((CallImpl) call).getPeerConnectionClient().destroy();
        }

        clearCalls();

        mAudioDeviceManager.stop();
    }

    /**
     * Only drops references. It neither closes peer connections nor tells the server, so destroy
     * tears the clients down first.
     */
    public void clearCalls () {
        if(mCurrentCalls != null) {
            mCurrentCalls.clear();
        }
    }

    private CallImpl createNewCall(String remoteAddress,  boolean hasVideo) {
        return createNewCall(remoteAddress, hasVideo, null);
    }

    /**
     * Each call gets its own PeerConnectionClient. The call joins mCurrentCalls at once, so
     * getCurrentCallImpl and isValidToCreateNewCall see it even before it connects.
     */
    private CallImpl createNewCall(String remoteAddress,  boolean hasVideo, CallListener listener) {
        Log.d(TAG, "create a new Call object cm = " + this);
        CallImpl call = new CallImpl(null,
                remoteAddress,
                this,
                new PeerConnectionClient(mContext, this));
        if (listener != null) {
            call.addListener(listener);
        }

        mCurrentCalls.add(call);
        Log.d(TAG, "create a new Call object " + call + " - " + mCurrentCalls.size());

        // Under standard ICE the peer connection is built immediately with a null ICE server list.
        // Under trickle ICE it is built later with the stored configuration, either by
        // getOrCreateCall or by the createCallTrickleIce thread.
        if (!trickleIceStrategy) {
            // Standard SDK ICE calling.
            call.getPeerConnectionClient().createPeerConnection(hasVideo, call, null);
        }
        // Trickle ICE calling: the peer connection is created once the
        // call configuration for this call has been received.

        return call;
    }

    /**
     * Returns the first call in the list, or null when there are none.
     */
    CallImpl getCurrentCallImpl() {
        Log.d("CallManager", "getCurrentCallImpl " + mCurrentCalls + " - " + mCurrentCalls.size() + " cm= " + this);
        return (mCurrentCalls == null || mCurrentCalls.isEmpty()) ?
                null :
                (CallImpl) mCurrentCalls.get(0);
    }

    /**
     * Does a linear search by ID. It returns null for a null ID or when nothing matches, and every
     * caller treats null as an unknown call.
     */
    private CallImpl getCallImplWithID(String callId) {
        Log.d("CallManager", "getCallImplWithID " + mCurrentCalls + " - " + mCurrentCalls.size() + " - " + callId + " cm= " + this);
        Log.d(TAG, "getCallImplWithID() - ID argument=" + callId);
        if (mCurrentCalls != null && callId != null) {
            for (Call call : mCurrentCalls) {
                if (call.getCallId().equals(callId)) {
                    return (CallImpl) call;
                }
            }
        }
        Log.d(TAG, "getCallImplWithID() -Failed to match callIds - returning null...");
        return null;
    }

    /**
     * Sends END to the server before the local teardown. doEndCall does not set a status, so the
     * call keeps whatever status it had.
     */
    public void endCall(Call call) {
        Log.d(TAG, "endCall " + call);
        sendServerMessage(CallServerMessageBuilder.createEndMessage(call.getCallId()));
        doEndCall(call);
    }

    public void holdCall(CallImpl call) {
        Log.d(TAG, "holdCall " + call);
        createAndSendHoldOffer(call);
    }

    /**
     * A resume is a plain offer, which replaces the earlier hold offer's directions.
     */
    public void resumeCall(CallImpl call) {
        Log.d(TAG, "resumeCall " + call);
        sendResume(call);
    }

    /**
     * Called for a call that is still UNINITIALIZED when its OFFER is handled. handleOffer
     * supplies the version that rings and alerts.
     */
    private interface SetupHandler {
        public void handleSetup(CallImpl call);
    }

    /**
     * Keeps at most one call: every other call is ended before this one proceeds. Local video is
     * turned off when the chosen camera cannot be opened. The offer or answer itself is produced
     * later by processCall.
     */
    public void processIncomingCall(final CallImpl incomingCall) {
        // An inbound call that we have not yet connected or setup.

        // First, make sure that it's the only call.  If we have received a call,
        // we are either in an active or outgoing call.  This is a helpful stopgap solution
        // until we can have multiple calls.

        List<Call> callsToEnd = new ArrayList<Call>();
        for(Call nextCall : mCurrentCalls) {
            if(!nextCall.getCallId().equals(incomingCall.getCallId()))
                callsToEnd.add(nextCall);
        }

        for(Call callToEnd : callsToEnd) {
            Log.d(TAG, "Ending call " + callToEnd.getCallId() + " to prevent concurrent calls (When answering call " + incomingCall.getCallId() + ")");
            callToEnd.end();
        }

        if(!cameraAnalyser.isCameraAvailable(mCamera)) {
            Log.i(TAG, "Received call but camera is not available");
            incomingCall.setHasLocalVideo(false);
        }

        // OFFERING is set by handleOfferRequest, so the remote side asked for an offer. One is
        // created first, and processCall runs only after the local description exists.
        if (incomingCall.getSDPState() == SDPState.OFFERING) {
            // We haven't set remote SDP yet, so we are the callee.

            incomingCall.getPeerConnectionClient().createOffer(new SdpObserver() {

                @Override
                public void onSetSuccess() {
                }

                @Override
                public void onSetFailure(String error) {
                }

                @Override
                public void onCreateSuccess(SessionDescription sdp) {
                    processCall(incomingCall);
                }

                @Override
                public void onCreateFailure(String error) {
                    // On failure nothing else happens, and the call stays in the list in its
                    // current state.
                    Log.w(TAG, "Failed to create offer for incoming call: " + error);
                }
            });

        } else {
            processCall(incomingCall);
        }
    }

    /**
     * Under trickle ICE it moves straight to considerState. Under standard ICE it either proceeds
     * at once or polls, first after 250 ms and then every 500 ms, until the client reports
     * candidatesComplete.
     */
    public void processCall(final CallImpl call) {
        if (trickleIceStrategy) {
            // Trickle ICE, so we don't care if the candidate gathering is complete.
            considerState(call);
        } else {
            // Standard ICE.
            // Before we can progress, we need a set of ICE candidates.
            if (call.getPeerConnectionClient().candidatesComplete) {
                considerState(call);
            } else {
                Log.w(TAG, "Ice candidate gathering is not complete yet, so we can't progress the call yet");

                // Poll until candidate gathering has completed.
                mIceCandidateTimer = new Timer();
                // The task cancels its own timer only once gathering completes. Until then it
                // keeps polling at the 500 ms period.
                mIceCandidateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (call.getPeerConnectionClient().candidatesComplete) {
                            Log.i(TAG, "IceCandidateChecker::run - candidatesComplete");
                            considerState(call);
                            mIceCandidateTimer.cancel();
                            mIceCandidateTimer.purge();
                            mIceCandidateTimer = null;
                        }
                    }
                }, 250, 500);
            }
        }
    }

    /**
     * Acts only when candidate gathering is complete and a local media stream exists. Otherwise it
     * just logs; nothing here retries, so a later processCall or poll has to call it again.
     */
    protected void considerState(CallImpl call) {
        Log.d(TAG, "considerState");

        if (call.getPeerConnectionClient() != null &&
                call.getPeerConnectionClient().candidatesComplete) {

            if (mLocalMediaStream == null) {
                Log.v(TAG, "Waiting on media stream");
            } else {
                // A call still in SETUP (we dialled) or a call whose SDP state is OFFERING (the
                // remote asked for an offer) sends an offer. Any other call answers the remote
                // offer.
                if (call.getCallStatus() == CallStatus.SETUP ||
                        call.getSDPState() == SDPState.OFFERING) {

                    // This was an OFFER_REQUEST interrogation.
                    sendOffer(call);
                } else {

                    sendAnswer(call);
                }
            }
            // We are still waiting on ICE candidates.
        } else {
            Log.v(TAG, "Waiting on candidates...");
        }
    }

    /**
     * Resolves an offer collision by dropping the incoming offer: no answer is sent, and our own
     * outstanding offer is left to be answered.
     */
    private void handleGlare() {
        Log.d(TAG, "handleGlare");

        mOutboundOfferPending = false;
    }

    public void handlePing() {
        Log.d(TAG, "Received a PING...sending PONG");

        // Replies to every PING with a PONG and does no state change.
        sendServerMessage(CallServerMessageBuilder.createPongMessage());
    }

    /**
     * For a new call, the setup callback sends RINGING, applies the remote OFFER SDP, moves the
     * call to ALERTING and notifies the call. A queued display name is then applied by a timer
     * that runs at once and every 500 ms until the call exists. Under trickle ICE the call is
     * created on a background thread, so the timer may tick several times first.
     */
    public void handleOffer(final String callID, String remoteName, final String sdp) {

        Log.d(TAG, "handleOffer: callID= " + callID + " remoteParty=" + remoteName + " sdp=" + sdp);

        handleOfferWithPostRingingCallback(callID, remoteName, sdp, new SetupHandler() {

            public void handleSetup(CallImpl call) {

                Log.v(TAG, "handleOffer: handleSetup " + call);
                if (call != null) {
                    sendRinging(call);
                    // The remote description is applied after RINGING has gone out, so the caller
                    // hears ringing before local SDP processing.
                    call.getPeerConnectionClient().setRemoteDescription("OFFER", sdp);
                    call.setStatus(CallStatus.ALERTING);
                    call.onAlerting();
                }
            }
        });

        // Handle the display name.
        if (mQueuedRemoteNameChange != null) {
            Log.d(TAG, "About to set display name of caller on call. RemoteDisplayName: " + mQueuedRemoteNameChange);

            Timer displayNameTimer = new Timer("handleDisplayNameTimer");
            displayNameTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The lookup is repeated on each tick because the call may not have been
                    // created yet.
                    CallImpl call = getCallImplWithID(callID);
                    if (call == null) {
                        Log.d(TAG, "Call not created yet, waiting little while before trying again...");
                    } else {
                        doHandleDisplayName(call, mQueuedRemoteNameChange);
                        mQueuedRemoteNameChange = null;
                        Log.d(TAG, "Display name has been set");
                        // Only this task is cancelled, and only once the name has been applied to
                        // an existing call.
                        cancel();
                    }
                }
            }, 0, 500);
        } else {
            Log.d(TAG, "No display name to set on call");
        }
    }

    /**
     * Handles a re-offer during an established call, such as hold, resume or a media change. The
     * remote SDP is applied first, and then an answer is requested. When that answer has been
     * created, sendAnswer(call) sends it to the server.
     */
    private void handleUpdatedOffer(final CallImpl call, final String sdp) {
        Log.d(TAG, "handleUpdatedOffer");

        Log.d(TAG, "Offer during call.  SDP was: " + sdp);

        call.getPeerConnectionClient().setRemoteDescription("OFFER", sdp);

        SdpObserver sdpObserver = new SdpObserver() {
            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onSetFailure(String s) {
            }

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                sendAnswer(call);
            }

            @Override
            public void onCreateFailure(String s) {
            }
        };

       /*
        * While the call is locally held, an offer that is not itself a hold
        * offer is answered with a forced hold answer.
        */
        if (call.isLocalHeld() && !isHoldOffer(sdp)) {
            call.getPeerConnectionClient().createForcedHoldAnswer(sdpObserver);
        } else {
            call.getPeerConnectionClient().createAnswer(sdpObserver);
        }
    }

    /**
     * The remote side wants us to send an offer. The call is found or created with video
     * requested, and the SDP state is marked OFFERING. An existing call past SETUP gets a fresh
     * offer right away, and that offer is a hold offer if the call is locally held. A new call
     * only alerts and rings; its offer comes later from processIncomingCall.
     */
    public void handleOfferRequest(String callID, String remotePartyName) {
        Log.d(TAG, "handleOfferRequest");

        final CallImpl call = getOrCreateCall(callID, true);

        call.setRemoteAddress(remotePartyName);

        call.setSDPState(SDPState.OFFERING); // for processIncomingCall

        // Relies on the declaration order of CallStatus: any status declared after SETUP counts as
        // an existing call.
        if (call.getCallStatus().ordinal() > CallStatus.SETUP.ordinal()) {
            // Offer Request applies to both answer glare and resume calls.
            // We only care about hold here.
            if (call.isLocalHeld()) {
                createAndSendHoldOffer(call);
            } else {
                createAndSendOffer(call);
            }
        } else {
            call.onAlerting();
            sendRinging(call);
        }
    }

    private void handleOfferWithPostRingingCallback(String callID, String remotePartyName, final String sdp, SetupHandler setupHandler) {
        // The strategy is recomputed from swiftVersion on every incoming offer, and the result
        // applies to all calls.
        trickleIceStrategy = adoptTrickleIceStrategy();
        Log.d(TAG, "handleOfferWithPostRingingCallback " + trickleIceStrategy);
        if (trickleIceStrategy) {
            handleOfferWithPostRingingCallbackTrickleIce(callID, remotePartyName, sdp, setupHandler);
        } else {
            // Standard SDK ICE calling.
            handleOfferWithPostRingingCallbackStandard(callID, remotePartyName, sdp, setupHandler);
        }
    }

    private void handleOfferWithPostRingingCallbackStandard(String callID, String remotePartyName, final String sdp, SetupHandler setupHandler) {
        Log.d(TAG, "handleOfferWithPostRingingCallbackStandard mOutboundOfferPending=" + mOutboundOfferPending);

        // Fixed to true, so every call created from an incoming offer asks for video.
        final boolean containsVideo = true;
        Log.v(TAG, "OFFER " + (containsVideo ? "contains" : "does not contain") + " video");

        CallImpl call = getOrCreateCall(callID, containsVideo);

        // IN_CALL and MEDIA_PENDING mean a re-offer or glare, and UNINITIALIZED means a new call
        // to alert. Any other state only logs, and the offer is dropped.
        switch (call.getCallStatus()) {
            case IN_CALL:
            case MEDIA_PENDING:
                if (mOutboundOfferPending) {
                    handleGlare();
                } else {
                    // Only concerned with hold here since we have sent ANSWER back.
                    // If video upgrade, we need to create an ANSWER accepting.
                    handleUpdatedOffer(call, sdp);
                }
                break;
            case UNINITIALIZED:
                Log.v(TAG, "Current(new) call state is UNINITIALIZED " + call);
                call.setRemoteAddress(remotePartyName);
                // Start alert state.
                setupHandler.handleSetup(call);
                break;
            default:
                Log.w(TAG, "Received OFFER in wrong state");
                break;
        }
    }

    /**
     * All work runs on a new thread, so the message handler returns at once. The thread waits up
     * to about 10 seconds for this call's ICE configuration and then finds or creates the call
     * with it. A call in MEDIA_PENDING is handed to a second thread, which waits for IN_CALL
     * before treating the offer as a re-offer.
     */
    private void handleOfferWithPostRingingCallbackTrickleIce(final String callID, String remotePartyName, final String sdp, final SetupHandler setupHandler) {
        Log.d(TAG, "handleOfferWithPostRingingCallbackTrickleIce mOutboundOfferPending=" + mOutboundOfferPending);

        final boolean containsVideo = true;
        Log.v(TAG, "OFFER " + (containsVideo ? "contains" : "does not contain") + " video");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 4 * 10 = 40 polls of 250 ms each, which is about 10 seconds.
                final int outOfCounter = (CALL_CONFIG_RETRIES_PER_SECOND * 10);
                int counter = 0;
                // The loop ends as soon as the configuration is present, or after the 40th sleep.
                while (iceServers.get(callID) == null && counter != outOfCounter) {
                    if (counter % CALL_CONFIG_RETRIES_PER_SECOND == 0) {
                        Log.d(TAG, "Waiting for call configuration...");
                    }
                    counter++;
                    try {
                        Thread.sleep(1000 / CALL_CONFIG_RETRIES_PER_SECOND);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }
                // Giving up drops the offer entirely: no call is created, and no reply is sent.
                if (iceServers.get(callID) == null) {
                    Log.w(TAG, "No call configuration recieved after 10 seconds... ");
                    return;
                }

                // This runs only after the configuration exists, so the trickle branch in
                // getOrCreateCall builds the peer connection with a non-null server list.
                CallImpl call = getOrCreateCall(callID, containsVideo);

                switch (call.getCallStatus()) {
                    case IN_CALL:
                        Log.v(TAG, "Current call state is IN_CALL");
                        if (mOutboundOfferPending) {
                            handleGlare();
                        } else {
                            // Only concerned with hold here since we have sent ANSWER back.
                            // If video upgrade, we need to create an ANSWER accepting.
                            handleUpdatedOffer(call, sdp);
                        }
                        break;
                    case MEDIA_PENDING:
                        Log.i(TAG, "Current call state is MEDIA_PENDING and we have received an OFFER");

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // block until call status reaches IN_CALL or later
                                int counter = 0;
                                CallStatus callStatus = call.getCallStatus();
                                // Polls every 250 ms with no limit, and ends on any status
                                // declared at or after IN_CALL.
                                while (callStatus.ordinal() < CallStatus.IN_CALL.ordinal()) {
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException e) {
                                        // do nothing
                                    }
                                    // 250 ms × 4 means the waiting message is logged about once a
                                    // second.
                                    if (counter % 4 == 0) {
                                        Log.d(TAG, "Waiting for call status of IN_CALL before handling OFFER " +
                                                "(currently " + callStatus + ")");
                                    }
                                    counter++;
                                    callStatus = call.getCallStatus();
                                }
                                // Only exactly IN_CALL proceeds. A call that has moved on to a
                                // later status, such as ENDED, drops the offer.
                                if (call.getCallStatus() == CallStatus.IN_CALL) {
                                    // now handle OFFER as normal as we are IN_CALL
                                    Log.i(TAG, "Call status now IN_CALL therefore handling OFFER");
                                    // The standard handler looks the call up again, now sees
                                    // IN_CALL, and takes the glare or updated-offer path.
                                    handleOfferWithPostRingingCallbackStandard(callID, remotePartyName, sdp, setupHandler);
                                } else {
                                    Log.w(TAG, "Call status now " + callStatus + "therefore NOT handling OFFER");
                                }
                            }
                        }).start();
                        break;
                    case UNINITIALIZED:
                        Log.v(TAG, "Current(new) call state is UNINITIALIZED " + call);
                        call.setRemoteAddress(remotePartyName);
                        // Start alert state.
                        setupHandler.handleSetup(call);
                        break;
                    default:
                        Log.w(TAG, "Received OFFER in wrong state");
                        break;
                }
            }
        }).start();
    }

    /**
     * Treats the SDP as a hold offer only when neither "sendrecv" nor "recvonly" appears anywhere
     * in it. For example, SDP whose media lines carry only "a=sendonly" returns true, while one
     * "a=sendrecv" line in any section returns false. This is a plain substring match over the
     * whole text.
     */
    private boolean isHoldOffer(String sdp) {
        // Check if the incoming content has 'sendrecv'
        if (sdp.contains("sendrecv")) {
            return false;
        }

        // Check if the content has recvonly.
        if (sdp.contains("recvonly")) {
            return false;
        }

        return true;
    }

    /**
     * An answer is accepted only after our offer went out (OFFERED). Accepting it applies the
     * remote SDP, marks the call ANSWERED, recomputes status, sends OK and clears the glare flag.
     * In any other state a callee just repeats OK, while a caller reports an error on the call. An
     * unknown call ID is ignored.
     */
    public void handleAnswer(String callID, String sdp) {
        Log.d(TAG, "handleAnswer");

        CallImpl call = getCallImplWithID(callID);

        if (call != null) {
            if (call.getSDPState() == SDPState.OFFERED) {
                call.getPeerConnectionClient().setRemoteDescription("ANSWER", sdp);

                // We have already sent the local offer, and we have now
                // processed the response, so we are good to go.
                call.setSDPState(SDPState.ANSWERED);

                call.updateStatusAndCallback();
                sendOK(call);

                mOutboundOfferPending = false;
            } else {
                if (!call.mIsCaller) {
                    sendOK(call);
                } else {
                    call.onError("FAILED", "Received ANSWER in wrong state", null);
                }
            }
        }
    }

    /**
     * For an unknown call, a BUSY with the exact "Call Terminated by Callee" reason is logged as a
     * rejection and anything else as an error; nothing else happens. A known call gets its
     * listener callback first and is then ended, which sends END and tears it down.
     */
    public void handleError(String callId, String errorType, String reason) {
        Log.d(TAG, "handleError");

        Call call = getCallImplWithID(callId);
        if (call == null) {
            if ("BUSY".equals(errorType) && "Call Terminated by Callee".equals(reason)) {
                Log.i(TAG, "Call rejected");
            } else {
                Log.e(TAG, "[Current call is null] The reason is, '" + reason + "'");
            }
        } else {
            handleErrorsInCall(call, errorType, reason);
            endCall(call);
        }
    }

    /**
     * BUSY, TIMEOUT, NOTFOUND and MEDIA_UNAVAILABLE report at once and cancel any pending general
     * error. MEDIA_UNAVAILABLE is not the ERROR status, so without that cancel a delayed FAILED
     * could still fire for it. FAILED, NOMATCH and unrecognised types go through the delayed
     * generalCallError.
     */
    private void handleErrorsInCall(Call call, String errorType, String reason) {

        // Errors reported through generalCallError are delayed briefly and
        // ignored once the call is already in the ERROR state.

        CallImpl ci = (CallImpl) call;

        if ("FAILED".equals(errorType)) {
            generalCallError(ci, "FAILED", "Failed error message retrieved.", reason);

        } else if ("BUSY".equals(errorType)) {
            ci.setStatus(CallStatus.ERROR);
            clearErrorTimer();
            ci.onBusy();

        } else if ("TIMEOUT".equals(errorType)) {
            ci.setStatus(CallStatus.ERROR);
            clearErrorTimer();
            ci.onTimeout();

        } else if ("NOTFOUND".equals(errorType)) {
            ci.setStatus(CallStatus.ERROR);
            clearErrorTimer();
            ci.onNotFound();

        } else if ("NOMATCH".equals(errorType)) {
            // For NOMATCH, the raw error type and reason are folded into the reason text passed to
            // the call's error callback.
            generalCallError(ci, "NOMATCH", "Call failed", "Invalid offer received by the server: " + errorType + " " + reason);
        } else if ("MEDIA_UNAVAILABLE".equals(errorType)) {
            ci.setStatus(CallStatus.MEDIA_UNAVAILABLE);
            clearErrorTimer();
            ci.onMediaUnavailable();
        } else {
            generalCallError(ci, "FAILED", "The call failed with an unknown error type.", reason);
        }
    }

    /**
     * Affects only a call that is still dialling. It records RINGING and lets the call recompute
     * its status and notify listeners.
     */
    public void handleRinging(String callID) {
        Log.d(TAG, "handleRinging");

        CallImpl call = getCallImplWithID(callID);

        if (call != null && call.isDialling()) {
            call.setConnectedness(CallImpl.Connectedness.RINGING);
            call.updateStatusAndCallback();
        }
    }

    /**
     * Records the server's confirmation that the call is connected. A SendIceCandidateTimerTask
     * checks isConnected before sending trickle candidates.
     */
    public void handleEstablished(String callID) {
        Log.d(TAG, "handleEstablished");

        CallImpl call = getCallImplWithID(callID);

        if (call != null) {
            call.setConnectedness(CallImpl.Connectedness.CONNECTED);
            call.updateStatusAndCallback();
        }
    }

    /**
     * A remote END sets ENDED before teardown and does not send END back, unlike endCall.
     */
    public void handleEnd(String callID) {
        Log.d(TAG, "handleEnd");

        Call call = getCallImplWithID(callID);
        if (call != null) {
            ((CallImpl) call).setStatus(CallStatus.ENDED);
            doEndCall(call);
        }
    }

    /**
     * Closes the call's peer connection, removes the call from the list and drops its ICE
     * configuration. A null call fails the JUnit assertion with an AssertionFailedError.
     */
    private void doEndCall(Call call) {
        Assert.assertNotNull(call);

        ((CallImpl) call).getPeerConnectionClient().closePeerConnection();

        // In multi-calling, only remove this call from the call manager
        mCurrentCalls.remove(call);
        iceServers.remove(call.getCallId());

        Log.i(TAG, "call ended");
    }

    /**
     * A call created here has no remote address, and its ID is set right after creation. Under
     * trickle ICE it also gets its peer connection here, using the stored servers for that ID;
     * iceServers.get returns null if no CALL_CONFIG has arrived, as can happen on the
     * OFFER_REQUEST path.
     */
    private CallImpl getOrCreateCall(String callID, boolean contains_video) {

        CallImpl call = getCallImplWithID(callID);

        if (call == null) {
            // Can either be inbound or outbound call.

            Log.w(TAG, "No current call exists, so let's create one now.");
            call = createNewCall(null, contains_video);
            call.setID(callID);
            if (trickleIceStrategy) {
                // Trickle ICE
                call.getPeerConnectionClient().createPeerConnection(contains_video, call, iceServers.get(call.getCallId()));
            }
        }

        return call;
    }

    /**
     * Stores the name on the call and then fires the call's change callback.
     */
    protected void doHandleDisplayName(CallImpl call, String remoteName) {

        Assert.assertNotNull(call);

        call.setRemoteDisplayName(remoteName);
        call.onRemoteDisplayNameChanged();
    }

    /**
     * If the call is unknown, the name is parked in the single queued slot. Only handleOffer's
     * timer consumes it later.
     */
    public void handleDisplayName(String callID, String remoteName) {
        Log.d(TAG, "handleDisplayName");

        CallImpl call = getCallImplWithID(callID);

        if (call != null) {
            doHandleDisplayName(call, remoteName);
        } else {
            Log.w(TAG, "We don't have a call object yet, so schedule this name update for later");
            mQueuedRemoteNameChange = remoteName;
        }
    }

    public void handleRemoteHeld(String callID) {
        // Invoke onRemoteHeld on target listener
        CallImpl call = getCallImplWithID(callID);
        if (call != null) {
            call.onRemoteHeld();
        }
    }

    public void handleRemoteUnheld(String callID) {
        // Invoke onRemoteUnheld on target listener
        CallImpl call = getCallImplWithID(callID);
        if (call != null) {
            call.onRemoteUnheld();
        }
    }

    /**
     * The return value is always true; whether the offer was actually created and sent shows up
     * only later.
     */
    private boolean sendResume(final CallImpl call) {
        Log.d(TAG, "sendResume");

        return createAndSendOffer(call);
    }

    /**
     * The OFFER is sent asynchronously once the client has created the description. Creation and
     * set failures are ignored, and true is returned immediately.
     */
    private boolean createAndSendOffer(final CallImpl call) {

        Log.d(TAG, "createAndSendOffer ");

        call.getPeerConnectionClient().createOffer(new SdpObserver() {

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onSetFailure(String s) {
            }

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                sendOffer(call);
            }

            @Override
            public void onCreateFailure(String s) {
            }
        });

        return true;
    }

    /**
     * Same flow as createAndSendOffer, except the client builds a hold offer instead.
     */
    private boolean createAndSendHoldOffer(final CallImpl call) {

        call.getPeerConnectionClient().createHoldOffer(new SdpObserver() {
            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onSetFailure(String s) {
            }

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                sendOffer(call);
            }

            @Override
            public void onCreateFailure(String s) {
            }
        });

        return true;
    }


    /**
     * Sends nothing, and leaves the SDP state alone, when no non-loopback local address exists.
     * After sending, the call is marked OFFERED so handleAnswer will accept the reply. A call in
     * SETUP recomputes its status, and the pending flag arms glare detection.
     */
    private void sendOffer(final CallImpl call) {

        Log.d(TAG, "sendOffer");

        String hostAddress = getLocalIpAddress();
        if (!TextUtils.isEmpty(hostAddress)) {

            final String sdpToSend = getSdpToSend(call);
            sendServerMessage(CallServerMessageBuilder.createOfferMessage(call.getCallId(), sdpToSend));
            Log.d(TAG, "SDP = " + sdpToSend);

            // Make sure we have this before sending ANSWER in sendAnswer
            call.setSDPState(SDPState.OFFERED);

            if (call.getCallStatus() == CallStatus.SETUP) {
                call.updateStatusAndCallback();
            }

            mOutboundOfferPending = true;
        }
    }

    /**
     * Sends the client's current local description, with an imageattr line added only when the
     * call has local video.
     */
    private String getSdpToSend(CallImpl call) {
        return call.hasLocalVideo() ?
                addImageAttrToSdp(call.getPeerConnectionClient().getLocalDescription()) :
                call.getPeerConnectionClient().getLocalDescription();
    }

    /**
     * Adds a send size taken from the closest supported capture resolution and a fixed 640x480
     * receive size. For example, if 640x480 is supported, "a=imageattr:* send [x=640,y=480] recv
     * [x=640,y=480]\r\n" is added after the last line of the SDP.
     */
    private String addImageAttrToSdp(String oldSdp) {
        PhoneVideoCaptureResolution preferredRes = getClosestSupportedResolutionToPreferred();
        String width = String.valueOf(preferredRes.getWidth());
        String height = String.valueOf(preferredRes.getHeight());

        String sdpLine = "a=imageattr:* send [x=" + width + ",y=" + height + "] recv [x=640,y=480]\r\n";

        return oldSdp + sdpLine;
    }

    /**
     * Ignores a call that has already ENDED. Otherwise it sends ANSWER, marks the SDP ANSWERED and
     * lets the call recompute its status.
     */
    private void sendAnswer(final CallImpl call, final String sdp) {

        Log.d(TAG, "sendAnswer");

        CallStatus callStatus = call.getCallStatus();
        if (callStatus == CallStatus.ENDED) {
            Log.w(TAG, "Call already ended");
            return;
        }

        sendServerMessage(CallServerMessageBuilder.createAnswerMessage(call.getCallId(), sdp));

        call.setSDPState(SDPState.ANSWERED);
        call.updateStatusAndCallback();
    }

    /**
     * When the client reports success, the message carries the client's local description as read
     * through getSdpToSend, not the SessionDescription object passed to the callback. Failures
     * send nothing.
     */
    private void sendAnswer(final CallImpl call) {
        call.getPeerConnectionClient().createAnswer(new SdpObserver() {

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onSetFailure(String s) {
            }

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                final String sdp = getSdpToSend(call);
                sendAnswer(call, sdp);
            }

            @Override
            public void onCreateFailure(String s) {
            }
        });
    }

    /**
     * Sending OK moves a ringing incoming call (ALERTING) to MEDIA_PENDING. Calls in any other
     * status keep it.
     */
    private void sendOK(CallImpl call) {

        Log.d(TAG, "sendOK");

        sendServerMessage(CallServerMessageBuilder.createOkMessage(call.getCallId()));
        if (call.getCallStatus() == CallStatus.ALERTING) {
            call.setStatus(CallStatus.MEDIA_PENDING);
        }
    }

    protected void sendRinging(Call call) {

        Log.d(TAG, "sendRinging");

        sendServerMessage(CallServerMessageBuilder.createRingingMessage(call.getCallId()));
    }

    public void sendDTMFCode(Call call, String dtmfCode) {

        Log.d(TAG, "sendDTMFCode");

        // The DTMF string is passed through as given, with no check of its characters.
        sendServerMessage(CallServerMessageBuilder.createDtmfMessage(call.getCallId(), dtmfCode));
    }

    /**
     * Returns the first non-loopback address found, in the order the interfaces and addresses are
     * listed, which may be IPv4 or IPv6. It returns null when there is none or a SocketException
     * occurs. Here it serves only as a connectivity check in sendOffer.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // If this is not the loopback address, it wil be our local IP address.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Delivers the error after 100 ms on a new Timer. In that time a specific error can cancel it
     * through clearErrorTimer, or the call can reach ERROR, and the delayed error is then skipped.
     */
    private void generalCallError(final CallImpl call, final String error, final String message, final String reason) {
        Log.v(TAG, "generalCallError. " + error + ", " + message + ", " + reason);

        mGeneralErrorTimer = new Timer();

        mGeneralErrorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "[generalCallError] " + message + ":" + reason);
                // The field is cleared before the callback, so a later clearErrorTimer does not
                // touch a timer that has already fired.
                PhoneImpl.this.mGeneralErrorTimer = null;

                if (call != null) {
                    if (call.getCallStatus() != CallStatus.ERROR) {
                        call.onError(error, message, reason);
                    } else {
                        Log.v(TAG, "Ignoring this error because we're already in the ERROR state");
                    }
                } else {
                    Log.w(TAG, "current call is null");
                }
            }
        }, 100); // Milliseconds
    }

    /**
     * Cancels and forgets the pending general error, if there is one; with none it does nothing.
     */
    private void clearErrorTimer() {
        if (mGeneralErrorTimer != null) {
            mGeneralErrorTimer.cancel();
            mGeneralErrorTimer.purge();
            mGeneralErrorTimer = null;
        }
    }

    /***********************************************************************
     * setters / getters
     ***********************************************************************/

    @Override
    public void addListener(PhoneListener listener) {
        // The contains check keeps a listener from being registered twice and so notified twice.
        if (mListeners != null) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(PhoneListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    @Override
    public List<Call> getCurrentCalls() {
        // Returns the live list, so callers see later additions and removals.
        return mCurrentCalls;
    }

    /**
     * Gives the same result as getCurrentCallImpl (index 0, or null) but without logging.
     */
    private CallImpl getActiveCall() {
        CallImpl activeCall = null;
        if (mCurrentCalls != null && mCurrentCalls.size() > 0) {
            activeCall = (CallImpl) mCurrentCalls.get(0);
        }
        return activeCall;
    }

    @Override
    public void setPreviewView(VideoSurface previewView) {
        // Stores the view and also hands it to the shared LocalMediaManager, which renders the
        // local preview.
        mPreviewView = previewView;
        LocalMediaManager.getInstance().setLocalVideoView(previewView);
    }

    public void setVideoOrientation(int orientation) {
        mOrientation = orientation;
        LocalMediaManager.getInstance().setVideoOrientation(orientation);
    }

    /**
     * With an active call, it updates that call's client and switches the running capture
     * instance. Either way the index is stored for later calls and lookups.
     */
    public void setCamera(int camera) {
        Log.d(TAG, "setCamera() called with cameraIdz: " + camera);
        CallImpl call = getActiveCall();
        if (call != null) {
            PeerConnectionClient pcc = call.getPeerConnectionClient();
            if (pcc != null) {
                pcc.setCameraIndex(camera);
            }

            VideoCaptureAndroid videoCaptureInst = VideoCaptureAndroid.getInstance();
            if(videoCaptureInst != null) {
                videoCaptureInst.changeCamera(camera);
            } else {
                Log.d(TAG, "Could not find Video capture instance - cannot set Camera");
            }
        }
        mCamera = camera;
    }

    public int getCamera(){
        return mCamera;
    }

    /**
     * Only an empty list allows a new call; calls that are still ending count as existing.
     */
    private boolean isValidToCreateNewCall() {
        return mCurrentCalls.isEmpty();
    }

    /**
     * Checks run in this order: an existing call, then camera availability (only for video), then
     * the microphone. The first failure throws with its own CallCreationError. The strategy is
     * fixed only after all checks pass.
     */
    public Call createCall(String remoteAddress, boolean startWithAudio, boolean startWithVideo, CallListener listener) throws CallCreationWithErrorException {

        if (!isValidToCreateNewCall()) {
            throw new CallCreationWithErrorException(
                    "Cannot create new call as there is already an active call.",
                    CallCreationError.CALL_IN_PROGRESS
            );
        }

        // The camera probe is skipped when another IN_CALL call already sends video, because that
        // call holding the camera would make the probe fail.
        if(startWithVideo &&
            !isCameraInUseOnAnotherCall() &&
                !cameraAnalyser.isCameraAvailable(mCamera)) {
            throw new CallCreationWithErrorException(
                    "Cannot get device camera, it may be in use by another application",
                    CallCreationError.CAMERA_UNAVAILABLE
            );
        }


        // The microphone probe is skipped when another call is IN_CALL and already holds the
        // microphone.
        if(!isMicrophoneInUseOnAnotherCall() &&
                MicrophoneAnalyser.isMicrophoneInUse()) {
            throw new CallCreationWithErrorException(
                    "Cannot use Microphone, it may be in use by another application",
                    CallCreationError.MICROPHONE_UNAVAILABLE
            );
        }


        trickleIceStrategy = adoptTrickleIceStrategy();

        Call call;

        if (trickleIceStrategy) {
            Log.i(TAG, "Adopting Trickle ICE call strategy.");
            call = createCallTrickleIce(remoteAddress, startWithAudio, startWithVideo, listener);
        } else {
            Log.i(TAG, "Adopting standard call strategy.");
            call = createCallStandard(remoteAddress, startWithAudio, startWithVideo, listener);
        }

        return call;
    }

    private boolean isMicrophoneInUseOnAnotherCall() {
        boolean microphoneInUseOnAnotherCall = false;

        for(Call curCall : mCurrentCalls) {
            if(curCall.getCallStatus() == CallStatus.IN_CALL) {
                microphoneInUseOnAnotherCall = true;
                break;
            }
        }

        return microphoneInUseOnAnotherCall;
    }

    private boolean isCameraInUseOnAnotherCall() {
        boolean cameraInUseOnAnotherCall = false;

        for(Call curCall : mCurrentCalls) {
            if(curCall.getCallStatus() == CallStatus.IN_CALL &&
                curCall.hasLocalVideo()) {
                cameraInUseOnAnotherCall = true;
                break;
            }
        }

        return cameraInUseOnAnotherCall;
    }

    /**
     * For example, the default version 0 or 1 gives standard ICE, and 2 or higher gives trickle
     * ICE.
     */
    private boolean adoptTrickleIceStrategy() {
        Log.i(TAG, "adoptTrickleIceStrategy SWIFT version=" + swiftVersion);
        return (swiftVersion >= 2);
    }

    /**
     * Returns the call at once while a "Connecting" thread does the work. If setup succeeds, the
     * thread marks the call dialling, sends CONNECT, starts an offer and hands over to
     * processCall. processCall sends OFFER only after gathering completes. If setup fails, nothing
     * is sent and the call stays in the list.
     */
    public Call createCallStandard(String remoteAddress, final boolean startWithAudio, final boolean startWithVideo, CallListener listener)
            throws CallCreationWithErrorException {
        Log.d(TAG, "createCall standard");

        Call call = createNewCall(remoteAddress, startWithVideo, listener);
        if (call != null) {
            final String address = remoteAddress;
            final CallImpl impl = (CallImpl) call;

            Thread connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (impl.setup(startWithAudio, startWithVideo)) {
                        Log.d(TAG, "connectCall");

                        // By this point, we have passed setup, so now we can dial.
                        impl.setConnectedness(CallImpl.Connectedness.DIALLING);
                        sendServerMessage(CallServerMessageBuilder.createConnectMessage(impl.getCallId(), address));

                        impl.getPeerConnectionClient().createOffer();

                        // Re-use logic.. used by both outbound and inbound calls.
                        impl.getPeerConnectionClient().candidatesComplete = false;
                        processCall(impl);

                    }
                }
            }, "Connecting");

            connectThread.start();
        }
        return call;
    }

    /**
     * Unlike the standard path, CONNECT is sent on the caller's thread straight away. The
     * "Connecting" thread then waits for this call's CALL_CONFIG, and only after that builds the
     * peer connection with those servers, runs setup and sends the offer through processCall.
     */
    public Call createCallTrickleIce(String remoteAddress, final boolean startWithAudio, final boolean startWithVideo, CallListener listener)
            throws CallCreationWithErrorException {
        Log.d(TAG, "createCall Trickle ICE");

        CallImpl call = createNewCall(remoteAddress, startWithVideo, listener);
        if (call != null) {
            Log.d(TAG, "connectCall");

            call.setConnectedness(CallImpl.Connectedness.DIALLING);
            sendServerMessage(CallServerMessageBuilder.createConnectMessage(call.getCallId(), remoteAddress));

            final CallImpl impl = call;

            Thread connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int counter = 0;

                    // There is no timeout here: the wait continues until configuration arrives or
                    // the call starts ending or is ENDED.
                    while (iceServers.get(impl.getCallId()) == null) {
                        if (impl.isEnding() || impl.getCallStatus() == CallStatus.ENDED) {
                            break;
                        }
                        if (counter % CALL_CONFIG_RETRIES_PER_SECOND == 0) {
                            Log.d(TAG, "Waiting for call configuration...");
                        }
                        counter++;
                        try {
                            Thread.sleep(1000 / CALL_CONFIG_RETRIES_PER_SECOND);
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                    }

                    // The call is checked again because it may have been ended during the wait. It
                    // is checked once more after the peer connection is built, before setup.
                    if (!impl.isEnding() && impl.getCallStatus() != CallStatus.ENDED) {
                        boolean peerIsOkay = impl.getPeerConnectionClient().createPeerConnection(
                                startWithVideo, impl, iceServers.get(impl.getCallId()));

                        if (peerIsOkay && !impl.isEnding() &&
                                impl.getCallStatus() != CallStatus.ENDED) {
                            if (impl.setup(startWithAudio, startWithVideo)) {
                                impl.getPeerConnectionClient().createOffer();
                                processCall(impl);
                            }
                        }
                    } else {
                        Log.d(TAG, "Outgoing call has been cancelled whilst waiting for call configuration.");
                    }
                }
            }, "Connecting");

            connectThread.start();
        }
        return call;
    }

    /**
     * With no cameras it returns an empty list. With exactly one camera it uses key 0 whatever
     * mCamera is. Otherwise it uses the entry for mCamera, which is null if no settings exist
     * under that key.
     */
    public List<PhoneVideoCaptureSetting> getRecommendedCaptureSettings() {
        Map<Integer, List<PhoneVideoCaptureSetting>> supportedCameraSettings = cameraAnalyser.getSupportedCameraSettings();
        List<PhoneVideoCaptureSetting> settings;

        if (supportedCameraSettings.size() == 0) {
            Log.w(TAG, "Could not find any camera capture settings");
            settings = new ArrayList<PhoneVideoCaptureSetting>();
        } else if (supportedCameraSettings.entrySet().size() == 1) {
            settings = supportedCameraSettings.get(0);
        } else {
            settings = supportedCameraSettings.get(mCamera);
        }

        return settings;
    }

    public List<PhoneVideoCaptureSetting> getRecommendedCaptureSettings(int camera) {
        Map<Integer, List<PhoneVideoCaptureSetting>> supportedCameraSettings = cameraAnalyser.getSupportedCameraSettings();
        List<PhoneVideoCaptureSetting> settings;

        // The check treats the map keys as 0 to size-1. For example, with two cameras, a request
        // for camera 2 gets an empty list.
        if (supportedCameraSettings.size() <= camera) {
            Log.w(TAG, "Details requested for unknown camera: " + camera);
            settings = new ArrayList<PhoneVideoCaptureSetting>();
        } else {
            settings = supportedCameraSettings.get(camera);
        }

        return settings;
    }

    /**
     * Neither setter checks its value; the preferences are applied only when the closest supported
     * value is computed.
     */
    public void setPreferredCaptureResolution(PhoneVideoCaptureResolution preferredResolution) {
        mPreferredCaptureResolution = preferredResolution;
    }

    public void setPreferredCaptureFrameRate(int preferredFrameRate) {
        mPreferredFramerate = preferredFrameRate;
    }

    public PhoneVideoCaptureResolution getPreferredCaptureResolution() {
        return mPreferredCaptureResolution;
    }

    public int getPreferredCaptureFrameRate() {
        return mPreferredFramerate;
    }

    /**
     * An exact width and height match wins immediately. Otherwise it picks the setting whose area
     * is closest to the preferred area, and ties keep the earlier entry. Example: preferred
     * 640x480 = 307200; 320x240 (76800, difference 230400) beats 1280x720 (921600, difference
     * 614400).
     */
    public PhoneVideoCaptureResolution getClosestSupportedResolutionToPreferred() {
        PhoneVideoCaptureResolution preferred = getPreferredCaptureResolution();
        Log.i(TAG, "Preferred  capture resolution - width=" + preferred.getWidth() + " height=" + preferred.getHeight());

        long preferredArea = preferred.getWidth() * preferred.getHeight();
        PhoneVideoCaptureResolution closest = null;
        long closestDistanceFromPreferred = -1;
        for(PhoneVideoCaptureSetting curSetting : getRecommendedCaptureSettings()) {
            int curWidth = curSetting.getResolution().getWidth();
            int curHeight = curSetting.getResolution().getHeight();

            if(curWidth == preferred.getWidth() && curHeight == preferred.getHeight()) {
                closest = curSetting.getResolution();
                break;
            }

            long curDistanceFromPref = Math.abs((curWidth * curHeight) - preferredArea);
            if(null == closest || closestDistanceFromPreferred > curDistanceFromPref) {
                closest = curSetting.getResolution();
                closestDistanceFromPreferred = curDistanceFromPref;
            }
        }

        Log.i(TAG, "Closest supported capture resolution: width=" + closest.getWidth() +" height=" + closest.getHeight());
        return closest;
    }

    /**
     * The choice is limited to the framerate ranges the analyser recorded for the current camera
     * index.
     */
    public Integer getClosestSupportedFramerateToPreferred() {
        Map<Integer, List<int[]>> frameratesMap = cameraAnalyser.getSupportedCameraFramerates();
        return cameraAnalyser.getClosestSupportedFramerate(getPreferredCaptureFrameRate(),
                frameratesMap.get(mCamera));
    }


    /**
     * Both toggles go to the shared LocalMediaManager rather than to any particular call.
     */
    public void enableLocalAudio(boolean enabled) {
        LocalMediaManager.getInstance().enableLocalAudio(enabled);
    }

    public void enableLocalVideo(boolean enabled) {
        LocalMediaManager.getInstance().enableLocalVideo(enabled);
    }

    /**
     * Listeners hear only about a new stream, not about a repeat of the same one. Setting the
     * stream is what lets considerState send SDP on its next run.
     */
    void setLocalMediaStream(MediaStream stream) {
        if (mLocalMediaStream != stream) {
            mLocalMediaStream = stream;
            for (PhoneListener pl : mListeners) {
                if (pl != null) {
                    pl.onLocalMediaStream();
                }
            }
        }
    }

    MediaStream getLocalMediaStream() {
        return mLocalMediaStream;
    }

    /**
     * Under trickle ICE, each local candidate gets a repeating task that starts after 500 ms and
     * runs every 250 ms until it can send or the call is over. Under standard ICE nothing happens,
     * because the candidates travel inside the SDP.
     */
    public void onIceCandidate(CallImpl call, IceCandidate candidate) {

        String callID = call.getCallId();

        Log.d(TAG, "onIceCandidate " + callID + " " + trickleIceStrategy + " " + candidate);

        if (trickleIceStrategy) {
            // Trickle ICE strategy.
            trickleIceTimer.scheduleAtFixedRate(new SendIceCandidateTimerTask(call, candidate, this), 500, 250);
        } else {
            // Standard SDK ICE calling - all candidates will be sent with the OFFER.
        }
    }

    /**
     * Under standard ICE remote candidates are ignored. Under trickle ICE they are applied only to
     * a known call whose status is not declared after IN_CALL.
     */
    public void handleIceCandidate(String callID, IceCandidate candidate) {
        Log.d(TAG, "handleIceCandidate " + callID + " " + trickleIceStrategy + " " + candidate);

        if (trickleIceStrategy) {
            CallImpl call = getCallImplWithID(callID);
            // Candidates for a call not created yet or already removed are ignored.
            if (call == null) {
                Log.d(TAG, "No call " + callID + " for the remote ICE candidate.");
                return;
            }
            CallStatus callStatus = call.getCallStatus();
            if (callStatus.ordinal() > CallStatus.IN_CALL.ordinal()) {
                Log.d(TAG, "Call has been terminated so no need to set remote ICE candidate.");
            } else {
                call.getPeerConnectionClient().onRemoteIceCandidate(candidate);
            }
        }
    }

    /**
     * One task per local candidate. It sends the candidate once the call is connected, or cancels
     * itself once the call has moved past IN_CALL. While waiting it logs on every fifth tick,
     * which is about every 1.25 s at the 250 ms period.
     */
    static class SendIceCandidateTimerTask extends TimerTask {

        private static final int iceLogFraction = 4;

        private CallImpl call;
        private IceCandidate candidate;
        private int waitingToSendIceCounter = 0;
        private PhoneImpl phone;

        SendIceCandidateTimerTask(final CallImpl call, final IceCandidate candidate, PhoneImpl phone) {
            this.call = call;
            this.candidate = candidate;
            this.phone = phone;
        }

        public void run() {
            CallStatus callStatus = call.getCallStatus();

            Log.d(TAG, String.format("SendIceCandidateTimerTask call status %s(%d)",
                    callStatus, callStatus.ordinal()));

            if (callStatus.ordinal() > CallStatus.IN_CALL.ordinal()) {
                Log.d(TAG, "Call has been terminated so no need to send ICE candidate.");

                cancel();

            } else if (call.isConnected()) {
                Log.d(TAG, "SendIceCandidateTimerTask sending " + call.getCallId() + " " + candidate);

                phone.sendServerMessage(CallServerMessageBuilder.createIceCandidateMessage(call.getCallId(), candidate));

                cancel();
            } else {
                waitingToSendIceCounter++;
                // The counter must exceed 4, so the log fires on the fifth wait and then the
                // counter starts again.
                if (waitingToSendIceCounter > iceLogFraction) {
                    Log.d(TAG, "SendIceCandidateTimerTask waiting for call establishment before sending ICE candidate " + call.getCallId() + " " + candidate);
                    waitingToSendIceCounter = 0;
                }
            }
        }
    }

    /**
     * Stores or replaces the ICE servers for the call ID. Its presence is what releases the
     * trickle-ICE wait loops in createCallTrickleIce and the incoming-offer thread.
     */
    public void handleCallConfig(String callID, List<PeerConnection.IceServer> ice) {
        iceServers.put(callID, ice);
        Log.d(TAG, "handleCallConfig " + callID + " " + ice);
    }

    public void setSwiftVersion(int group) {
        Log.d(TAG, "setSwiftVersion:" + group);
        // Only affects calls created or offers handled after this point, because the strategy is
        // read at those moments.
        this.swiftVersion = group;
    }

    public AudioDeviceManager getAudioDeviceManager() {
        return mAudioDeviceManager;
    }
}
