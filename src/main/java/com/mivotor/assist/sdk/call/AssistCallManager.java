/*
 * Runs one audio or video call to an agent. startCall stores the settings and creates the UC
 * session, which is started on a background thread. The onSessionStarted callback gets the Phone
 * and places the call. Call status changes are posted to the main thread and reported to the
 * AssistCallListener. The activeCall flag is read in these callbacks, so an endCall that comes
 * before the session starts, or before the call reaches IN_CALL, still tears everything down.
 * endCall and cleanUpUCSession release the call and the session.
 */
package com.mivotor.assist.sdk.call;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.core.AssistCallListener;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallCreationException;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.CallStatusInfo;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;
import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCFactory;
import com.mivotor.fcsdk.android.uc.UCListener;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public final class AssistCallManager implements UCListener, CallListener, VideoSurfaceListener {
    private static final String TAG = AssistCallManager.class.getSimpleName();

    private HostnameVerifier hostnameVerifier;
    private TrustManager trustManager;
    private String sessionKey;
    private UC uc;
    private Phone phone;

    /**
     * Set by startCall and cleared by endCall or by a final call status. The session and status
     * callbacks check it to decide whether to go on or tear down.
     */
    private boolean activeCall = false;

    private AssistCallListener callListener;
    private boolean videoEnabled;
    private CameraOrientationListener cameraOrientationListener;
    private Context context;
    /**
     * Audio mute state for toggleMuteCurrentCall; false means audio is being sent.
     */
    private boolean isMuted = false;
    /**
     * True while outgoing video is held off, either by the media mode at start or by
     * toggleMuteVideoToAgent. When true, toggleMuteCurrentCall leaves video alone.
     */
    private boolean isLocalVideoMuted = false;
    private boolean localVideoEnabled;
    private AssistMediaMode mediaMode;
    private VideoSurface videoSurface;
    private int displayRotation;
    private String userToCall;
    private Call call;

    public AssistCallManager(Context context) {
        this.context = context;
    }

    /**
     * Resets per-call state from the config before createUC, because the UC callbacks read these
     * fields once the session starts. Local video is off and marked muted unless the mode is
     * TWO_WAY_VOICE_AND_VIDEO. Video as a whole is off only for TWO_WAY_VOICE_ONLY.
     */
    public void startCall(AssistConfig config, final AssistCallListener callListener) {
        activeCall = true;
        isMuted = false;
        userToCall = config.getAgentName();
        mediaMode = config.getMediaMode();
        hostnameVerifier = config.getHostnameVerifier();
        trustManager = config.getTrustManager();
        localVideoEnabled = isLocalVideoEnabled();
        isLocalVideoMuted = !localVideoEnabled;
        videoEnabled = isVideoEnabled();
        this.callListener = callListener;
        this.sessionKey = config.getSessionToken();
        createUC();
    }

    private boolean isLocalVideoEnabled() {
        return mediaMode == AssistMediaMode.TWO_WAY_VOICE_AND_VIDEO;
    }

    private boolean isVideoEnabled() {
        return mediaMode != AssistMediaMode.TWO_WAY_VOICE_ONLY;
    }

    /**
     * The surface is stored and attached only while a call exists. The orientation listener is
     * always rebuilt, and any earlier one is destroyed first, so only one stays enabled.
     */
    public void setVideoView(VideoSurface videoSurface) {
        if(call != null) {
            this.videoSurface = videoSurface;
            call.setVideoView(videoSurface);
        }

        if (cameraOrientationListener != null) {
            cameraOrientationListener.destroy();
        }
        cameraOrientationListener = new CameraOrientationListener(context, this);
        cameraOrientationListener.enable();
    }

    public Phone getPhone() {
        return phone;
    }

    /**
     * Ends the call and releases the session. If no call exists yet, activeCall is still cleared,
     * so onSessionStarted will release the session instead of dialing.
     */
    public void endCall() {
        Log.i(TAG, "Consumer has requested to end call...");
        activeCall = false;

        // The orientation listener only exists once a video view has been set
        if (cameraOrientationListener != null) {
            cameraOrientationListener.destroy();
            cameraOrientationListener = null;
        }

        if (call != null) {
            call.end();
            cleanUpUCSession();
        } else {
            Log.e(TAG, "Call is null - Ouch!");
        }
    }

    /**
     * Drops the call reference before stopping the session, so isCallActive and the mute toggles
     * see no call from here on.
     */
    public void cleanUpUCSession() {
        call = null;
        if (uc != null) {
            uc.stopSession();
        }
        uc = null;
    }

    /**
     * Does nothing until onSessionStarted has set phone. It uses the first front-facing camera, or
     * if there is none, the last camera listed.
     */
    public void setCameraOrientation() {
        if (phone != null) {
            Camera.CameraInfo camInfo = null;
            WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display mDisplay = mWindowManager.getDefaultDisplay();
            displayRotation = mDisplay.getRotation();

            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                Camera.getCameraInfo(i, cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Log.i(TAG, "Got front facing camera");
                    camInfo = cameraInfo;
                    break;
                }

                camInfo = cameraInfo;
            }

            // getRotation returns a quarter-turn index from 0 to 3, so it is scaled to degrees.
            // Example: a front camera at 270 with rotation index 1 gives (270 + 90) % 360 = 0.
            int rotationInDegrees = displayRotation*90;

            if (camInfo != null) {
                phone.setVideoOrientation((camInfo.orientation + rotationInDegrees) % 360);
            }
        }
    }

    public void removeUCListener() {
        if (uc != null) {
            uc.removeListener(this);
        } else {
            Log.e(TAG, "Failed to remove UC listener because UC object was null");
        }
    }

    public void setUCListener() {
        if(uc != null) {
            uc.addListener(this);
        } else {
            Log.e(TAG, "Failed to add UC listener because UC object was null");
        }
    }

    @Override
    public void onConnectionLost() {
        Log.e(TAG, "Got UCListener::onConnectionLost() callback - serious problems - check log files as nothing is passed back in the callback :-(");
    }

    @Override
    public void onConnectionReestablished() {
        Log.i(TAG, "Received UCListener::onConnectionReestablished() callback. Connection restored.");
    }

    @Override
    public void onConnectionRetry(int attemptNumber, long delayUntilNextAttempt) {
        Log.w(TAG, "Received UCListener::onConnectionRetry() callback. attemptNumber: " + attemptNumber + " delayUntilNextAttempt: " + delayUntilNextAttempt);
    }

    /**
     * Session-level errors are passed straight to the listener on the thread that delivers the
     * callback. Status changes, by contrast, are posted to the main thread.
     */
    @Override
    public void onGenericError(String error, String reason) {
        Log.e(TAG, "Received UCListener::onGenericError() callback. Error: " + error + " Reason: " + reason);
        callListener.onCallError(AssistErrorListener.AssistError.CALL_ERROR, reason);
    }

    @Override
    public void onSessionNotStarted() {
        Log.e(TAG, "Got UCListener::onSessionNotStarted() callback - serious problems - check log files as nothing is passed back in the callback :-(");
        callListener.onCallError(AssistErrorListener.AssistError.CALL_SESSION_NOT_STARTED, "Session not started successfully.");
    }

    @Override
    public void onSessionStarted() {
        Log.i(TAG, "Got UCListener::onSessionStarted() callback - about to make call..");
        this.phone = uc.getPhone();

        // The media mode is re-read here so the local video setting matches the config given to
        // startCall.
        localVideoEnabled = isLocalVideoEnabled();
        videoEnabled = isVideoEnabled();
        phone.enableLocalVideo(localVideoEnabled);

        // If endCall ran before the session started, no call is placed and the session is released.
        if (activeCall) {
            try {
                // The boolean arguments are passed as given, with videoEnabled saying whether the
                // call carries video. This object receives the call's status events.
                call = phone.createCall(userToCall, true, videoEnabled, this);
                call.setVideoView(videoSurface);

            } catch (CallCreationException e) {
                Log.e(TAG, "Failed to create call from UCListener::onSessionStarted() callback.", e);
                callListener.onCallError(AssistErrorListener.AssistError.CALL_CREATION_FAILED, "Failed to create call");
            }
        } else {
            cleanUpUCSession();
        }
    }

    @Override
    public void onSystemFailure() {
        Log.e(TAG, "Got UCListener::onSystemFailure() callback - serious problems - check log files as nothing is passed back in the callback :-(");
    }

    /**
     * Each status is handled on the callback thread only to update activeCall. All listener work
     * is posted to the main looper. Statuses with no case here are ignored.
     */
    @Override
    public void onStatusChanged(final Call call, CallStatus callStatus) {
        Handler handler = new Handler(Looper.getMainLooper());
        switch (callStatus) {
            case IN_CALL: {
                if (activeCall) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Local video is turned off again here for modes without outgoing
                            // video, once the call is up.
                            if (!localVideoEnabled) {
                                AssistCallManager.this.phone.enableLocalVideo(false);
                            }
                            setCameraOrientation();
                            callListener.onCallEstablished();
                        }
                    });
                } else {
                    // An IN_CALL that arrives after endCall ends the call at once, so it is never
                    // reported as established.
                    call.end();
                    this.cleanUpUCSession();
                }
                break;
            }

            case ENDED: {
                // Each final status clears activeCall before notifying, so isCallActive and the
                // mute toggles stop acting on this call.
                activeCall = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callListener.onCallEnded();
                    }
                });
                break;
            }

            case NOT_FOUND: {
                activeCall = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callListener.onCallError(AssistErrorListener.AssistError.CALLEE_NOT_FOUND, "No available agent");
                    }
                });
                break;
            }

            case TIMED_OUT: {
                activeCall = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callListener.onCallError(AssistErrorListener.AssistError.CALL_TIMEOUT, "Call to agent timed out");
                    }
                });
                break;
            }

            case ERROR: {
                activeCall = false;
                Log.e(TAG, "There was an error starting support");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callListener.onCallError(AssistErrorListener.AssistError.CALL_ERROR, "There was an error starting support");
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onStatusChanged(Call call, CallStatusInfo callStatusInfo) {
        onStatusChanged(call, callStatusInfo.getCallStatus());
    }

    @Override
    public void onCallFailed(Call call, String message, CallStatus callStatus) {
        Log.e(TAG, "Received CallListener::onCallFailed() callback. Call: " + call + " Message: " + message + " callStatus: " + callStatus);
        callListener.onCallError(AssistErrorListener.AssistError.CALL_FAILED, message);
    }

    @Override
    public void onDialFailed(Call call, String message, CallStatus callStatus) {
        Log.e(TAG, "Received CallListener::onDialFailed() callback. Call: " + call + " Message: " + message + " callStatus: " + callStatus);
        callListener.onCallError(AssistErrorListener.AssistError.CALL_DIAL_FAILED, message);
    }

    @Override
    public void onInboundQualityChanged(Call call, int inboundQuality) {
        Log.w(TAG, "Received CallListener::onInboundQualityChanged() callback. Call: " + call + " inboundQuality: " + inboundQuality);
    }

    @Override
    public void onMediaChangeRequested(Call call, boolean remoteAudio, boolean remoteVideo) {

    }

    @Override
    public void onRemoteDisplayNameChanged(Call call, String displayName) {

    }

    @Override
    public void onRemoteMediaStream(Call call) {

    }

    /**
     * The trust manager and hostname verifier are applied only when the config supplies them, and
     * before the session starts. startSession then runs on an AsyncTask thread.
     */
    private void createUC() {
        uc = UCFactory.createUc(context, sessionKey, AssistCallManager.this);
        if (trustManager != null) {
            uc.setTrustManager(trustManager);
        }
        if (hostnameVerifier != null) {
            uc.setHostnameVerifier(hostnameVerifier);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.v(TAG, "starting the UC");

                // uc can be cleared by cleanUpUCSession before the background task runs. In that
                // case the session is not started.
                if (uc != null) {
                    uc.setNetworkReachable(true);
                    uc.startSession();
                }
                return null;
            }
        }.execute();

    }

    /**
     * True only while the call was not ended locally and its own status is neither ENDED nor
     * ERROR.
     */
    public boolean isCallActive() {

        return activeCall && call != null && call.getCallStatus() != CallStatus.ENDED && call.getCallStatus() != CallStatus.ERROR;
    }

    /**
     * enableLocalAudio receives the old mute state. Example: isMuted false gives
     * enableLocalAudio(false), muting the call, and isMuted becomes true; the next toggle
     * re-enables audio. Video follows audio unless it is muted on its own.
     */
    public void toggleMuteCurrentCall() {
        if(activeCall && call != null) {
            phone.enableLocalAudio(isMuted);

            if (!isLocalVideoMuted) {
                phone.enableLocalVideo(isMuted);
            }

            isMuted = !isMuted;
        }
    }

    /**
     * Inverts the outgoing video state. In TWO_WAY_VOICE_AND_VIDEO the first toggle turns video
     * off. In the other modes it starts out muted, so the first toggle turns it on.
     */
    public void toggleMuteVideoToAgent() {
        if(activeCall && call != null) {
            phone.enableLocalVideo(isLocalVideoMuted);
            isLocalVideoMuted = !isLocalVideoMuted;
        }
    }

    @Override
    public void onRemoteHeld(Call call) {

    }

    @Override
    public void onRemoteUnheld(Call call) {

    }

    /**
     * Once frames arrive, the black background set by CallComponent is cleared to fully
     * transparent (0x0) on the main thread.
     */
    @Override
    public void onFrameSizeChanged(int width, int height, VideoSurface.Endpoint endpoint, VideoSurface videoSurface) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AssistCallManager.this.videoSurface.setBackgroundColor(0x0);
            }

        });
    }

    @Override
    public void onSurfaceRenderingStarted(VideoSurface videosurface) {
        setVideoView(videosurface);
    }
}
