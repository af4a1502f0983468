package com.mivotor.fcsdk.android.phone.impl;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.CallStatusInfo;
import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.phone.VideoSurface;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.acbrtc.MediaStream;
import org.acbrtc.StatsReport;

/**
 * CallImpl - represents a Call
 */
public class CallImpl implements Call, CallStatisticsListener {

    /*
     *********************************************************
     * Static constants
     *********************************************************
     */

    protected static final String TAG = "CallImpl";
    /**
     * This is the length in milliseconds of each locally played tone. It is shorter than
     * DTMF_PAUSE_DURATION, so consecutive tones do not overlap.
     */
    static protected final int DTMF_TONE_DURATION = 200;

    /**
     * DTMF queue. Each item in the queue will be played as a tone when
     * {@code DTMFTask} is executed.
     */
    static protected ArrayBlockingQueue<String> mDTMFQueue = new ArrayBlockingQueue<String>(20);

    /**
     * Timer for the playing of the DTMF tones, shared by all calls.
     */
    static protected Timer mDTMFTimer = null;

    /**
     * These are matched case-insensitively against the reason given to onError to pick a more
     * specific CallStatus for the listener.
     */
    private static final String REASON_NO_MEDIA_BROKERS_AVAILABLE = "No Media Brokers available";
    private static final String REASON_REQUEST_TERMINATED = "Request Terminated";
    private static final String REASON_TEMPORARILY_UNAVAILABLE = "Temporarily Unavailable";

    /*
     *********************************************************
     * Types
     *********************************************************
     */

    public enum SDPState {
        NONE,
        OFFERING,
        OFFERED,
        ANSWERED
    }

    /**
     * This tracks signalling progress apart from CallStatus; updateStatusAndCallback turns only
     * RINGING and CONNECTED into status changes.
     */
    public enum Connectedness {
        UNKNOWN, DIALLING, RINGING, CONNECTED
    }

    public boolean mIsCaller;
    private final CallQualityCalculator callQualityCalculator;

    /*
     *********************************************************
     * Private instance fields
     *********************************************************
     */

    private CallListener mListener;
    private String mRemoteAddress;
    private String mRemoteDisplayName;
    private String mID;
    private CallStatus mStatus = CallStatus.UNINITIALIZED;
    /**
     * This field is volatile so that a state written on one thread is seen by
     * updateStatusAndCallback on another.
     */
    private volatile SDPState mSDPState;
    private final PhoneImpl mCallManager;
    private PeerConnectionClient mPeerConnClient;

    /**
     * Is the call audio enabled?
     */
    private boolean mAudio = true;

    /**
     * Is the call video enabled?
     */
    private boolean mVideo = false;

    /*
     * Does the remote have audio?
     */
    private boolean mRemoteAudio = false;

    /*
     * Does the remote have video?
     */
    private boolean mRemoteVideo = false;
    private boolean mEnding = false; // are we ending the call ourselves?
    private Connectedness mConnectednessState = Connectedness.UNKNOWN;
    private boolean mIceConnected = false;
    /**
     * This starts at 0, so a first computed quality of 0 is not reported to the listener.
     */
    private int mLastCallQuality;
    private boolean mRemoteHeld = false;
    private boolean mLocalHeld = false;

    public CallImpl(String id,
                    String remoteAddress,
                    PhoneImpl callManager,
                    PeerConnectionClient peerConnClient) {
        super();

        this.mRemoteAddress = remoteAddress;

        // A null id makes a local one: "CL-" plus 36 UUID-shaped characters, 39 in all.
        if (id == null) {
            // Random v4 UUID, format 8-4-4-4-12: version digit = 4,
            // variant digit limited to the range [8-b].
            char[] s = new char[36];
            String hexDigits = "0123456789abcdef";
            for (int i = 0; i < 36; ++i) {
                // Math.random() is in [0, 1), so the index runs from 0 to 15.
                s[i] = hexDigits.charAt((int) Math.floor(Math.random() * 0x10));
            }
            s[14] = '4';
            // This uses the character's code, not its hex value. For '9' (code 57), 57 & 3 = 1 and
            // 1 | 8 = 9, giving '9'. The result is always 8 to 11, so the digit is '8', '9', 'a'
            // or 'b'.
            s[19] = hexDigits.charAt((s[19] & 3) | 8);
            // Dashes overwrite random digits at 8, 13, 18 and 23, giving groups of 8-4-4-4-12.
            s[23] = '-';
            s[18] = '-';
            s[13] = '-';
            s[8] = '-';
            id = "CL-" + String.valueOf(s);
        }

        this.mID = id;

        this.mCallManager = callManager;
        setStatus(CallStatus.UNINITIALIZED);
        setSDPState(SDPState.NONE);

        this.mPeerConnClient = peerConnClient;

        callQualityCalculator = new CallQualityCalculator();
    }

    /*
     * Util methods
     */

    void setStatus(CallStatus status) {
        Log.d(TAG, "Call status changing from " + mStatus + " to " + status);
        this.mStatus = status;
        // Every move to ENDED passes through here, and onEnded reports it to the listener. Callers
        // must not notify ENDED themselves, or the listener hears it twice.
        if (status == CallStatus.ENDED) {
            onEnded();
        }

    }

    void setSDPState(SDPState sdpState) {
        this.mSDPState = sdpState;
    }

    SDPState getSDPState() {
        return this.mSDPState;
    }

    void setIceConnected(boolean isConnected) {
        this.mIceConnected = isConnected;
    }

    boolean isIceConnected() {
        return this.mIceConnected;
    }

    public void setID(String callId) {
        this.mID = callId;
    }

    /**
     * @return the remote address of the call
     */
    @Override
    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.mRemoteAddress = remoteAddress;
    }

    public void setRemoteDisplayName(String displayName) {
        this.mRemoteDisplayName = displayName;
    }

    @Override
    public String getRemoteDisplayName() {
        return mRemoteDisplayName;
    }

    /**
     * @return boolean
     */
    public boolean setup(boolean audio, boolean video) {
        Log.d(TAG, "setup");

        boolean success = true;

        mAudio = audio;
        mVideo = video;

        // An empty address fails with only a log and no listener callback. mIsCaller is set before
        // the media check, so it stays true even when setup fails on missing media.
        if (!TextUtils.isEmpty(mRemoteAddress)) {
            mIsCaller = true;

            // We check that media is available before we proceed.
            if (mCallManager.getLocalMediaStream() != null) {
                setStatus(CallStatus.SETUP);
            } else {
                success = false;
                final String errMess = "Call setup failed: media has not been authorized yet";
                Log.e(TAG, errMess);
                if (mListener != null) {
                    mListener.onCallFailed(this, errMess, CallStatus.ERROR);
                }
            }
        } else {
            success = false;
            Log.w(TAG, "remote address is null or empty");
        }

        return success;
    }

    @Override
    public void answer(boolean audio, boolean video) {
        Log.d(TAG, "answer");

        mAudio = audio;
        mVideo = video;

        this.mCallManager.processIncomingCall(this);
    }

    @Override
    public void end() {
        Log.d(TAG, "end");

        // The flag is set before endCall so the manager can tell through isEnding that this side
        // is ending the call. ENDED is set only after endCall returns, so the listener hears ENDED
        // after teardown.
        mEnding = true;
        mCallManager.endCall(this);
        setStatus(CallStatus.ENDED);
    }

    /**
     * ends the call if the disconnection is sensed
     */
    public void endOnDisconnect() {
        Log.d(TAG, "endOnDisconnect");

        // This follows the same order as end(), so a sensed disconnect is treated as a local end.
        mEnding = true;
        mCallManager.endCall(this);
        setStatus(CallStatus.ENDED);
    }

    @Override
    public void hold() {
        Log.d(TAG, "hold");

        // The flag is set before the manager acts, so isLocalHeld already reads true during
        // holdCall.
        mLocalHeld = true;
        mCallManager.holdCall(this);
    }

    @Override
    public void resume() {
        Log.d(TAG, "resume");

        mLocalHeld = false;
        mCallManager.resumeCall(this);
    }

    /*
     *********************************************************
     * Internal methods
     *********************************************************
     */

    boolean remoteMediaChanged(boolean remoteAudio, boolean remoteVideo) {
        Log.d(TAG, "mediaChanged, audio(" + remoteAudio + "), video(" + remoteVideo + ")");

        boolean success = true;

        this.mRemoteAudio = remoteAudio;
        this.mRemoteVideo = remoteVideo;

        // A caller that set up without video refuses remote video: it returns false and the
        // listener is not asked. The remote flags above are stored either way.
        if (mIsCaller && !mVideo && remoteVideo) {
            success = false;
        } else {
            if (mListener != null) {
                mListener.onMediaChangeRequested(this, mRemoteAudio, mRemoteVideo);
            }
        }

        return success;

    }

    public boolean isRinging() {
        return this.mConnectednessState == Connectedness.RINGING;
    }

    public boolean isDialling(){
        return this.mConnectednessState == Connectedness.DIALLING;
    }

    public boolean isConnected() {
        return this.mConnectednessState == Connectedness.CONNECTED;
    }

    public void setConnectedness(Connectedness state) {
        this.mConnectednessState = state;
    }

    public void updateStatusAndCallback() {

        // Only RINGING and CONNECTED have effects; UNKNOWN and DIALLING leave the status
        // unchanged.
        switch (mConnectednessState) {
            case RINGING: {
                Log.d(TAG, "updateStatusAndCallback. mConnectednessState: RINGING");

                // This guard stops repeated RINGING updates from notifying the listener again.
                if (getCallStatus() != CallStatus.RINGING) {
                    setStatus(CallStatus.RINGING);
                    Log.i(TAG, "Ringing: " + mRemoteAddress);
                    if (mListener != null) {
                        mListener.onStatusChanged(this, CallStatus.RINGING);
                    }
                }
                break;
            }

            case CONNECTED: {
                Log.d(TAG, "updateStatusAndCallback. mConnectednessState: CONNECTED");

                boolean sdpAnswered = (getSDPState() == SDPState.ANSWERED);
                boolean iceConnected = isIceConnected();
                boolean inCall = (getCallStatus() == CallStatus.IN_CALL);

                Log.d(TAG, String.format("updateStatusAndCallback: isSdpAnswered:%b isIceConnected:%b isInCall:%b", sdpAnswered, iceConnected, inCall));

                // IN_CALL needs both an answered SDP and ICE connectivity, and is entered only
                // once. With SDP answered but ICE not yet up, the status becomes MEDIA_PENDING and
                // the listener is not told.
                if (sdpAnswered && iceConnected && !inCall) {
                    onInCall();
                } else if (sdpAnswered && !iceConnected && !inCall) {
                    setStatus(CallStatus.MEDIA_PENDING);
                    Log.i(TAG, "Pending: " + mRemoteAddress);
                }
                break;
            }
        }
    }

    void onAlerting() {
        Log.d(TAG, "Alerting: " + mRemoteAddress);

        setStatus(CallStatus.ALERTING);
        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.ALERTING);
        }

        // Every phone-level listener hears of the incoming call after the call's own listener gets
        // ALERTING.
        if (this.mCallManager.mListeners != null) {
            for (PhoneListener pl : this.mCallManager.mListeners) {
                pl.onIncomingCall(this);
            }
        }
    }

    public void onError(String error, String message, String reason) {
        CallStatusInfo.Builder b = new CallStatusInfo.Builder();
        b.isError(true).message(message).reason(reason);

        Log.e(TAG, error + " - " + message + " - " + reason);
        // Status becomes ERROR even when the listener is given a more specific status below, so
        // getCallStatus still reports ERROR.
        setStatus(CallStatus.ERROR); // This is the default

        // We assume that no error callback will be made if the listener is null
        if (null != mListener) {
            // A null reason and an unrecognised reason both map to ERROR. Known reasons are
            // matched case-insensitively.
            if (null == reason) {
                // The default error
                mListener.onStatusChanged(this, b.build(CallStatus.ERROR));
            } else if (reason.equalsIgnoreCase(REASON_NO_MEDIA_BROKERS_AVAILABLE)) {
                // No Media Broker capacity
                mListener.onStatusChanged(this, b.build(CallStatus.NO_MB_CAPACITY));
            } else if (reason.equalsIgnoreCase(REASON_REQUEST_TERMINATED)) {
                mListener.onStatusChanged(this, b.build(CallStatus.REQUEST_TERMINATED));
            } else if (reason.equalsIgnoreCase(REASON_TEMPORARILY_UNAVAILABLE)) {
                mListener.onStatusChanged(this, b.build(CallStatus.TEMPORARILY_UNAVAILABLE));
            } else {
                // The default error
                mListener.onStatusChanged(this, b.build(CallStatus.ERROR));
            }
        }
    }

    void onMediaUnavailable() {
        Log.e(TAG, "Media unavailable");
        setStatus(CallStatus.MEDIA_UNAVAILABLE);
        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.MEDIA_UNAVAILABLE);
        }
    }

    private void onInCall() {
        Log.d(TAG, "In-call: " + mRemoteAddress);
        setStatus(CallStatus.IN_CALL);
        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.IN_CALL);
        }
    }

    private void onEnded() {
        Log.d(TAG, "Ended: " + mRemoteAddress);
        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.ENDED);
        }
    }

    /**
     * onBusy, onNotFound and onTimeout report through onDialFailed and leave mStatus unchanged.
     */
    void onBusy() {
        Log.d(TAG, "Busy: " + mRemoteAddress);
        if (mListener != null) {
            mListener.onDialFailed(this, "The callee (" + mRemoteAddress + ") is busy", CallStatus.BUSY);
        }
    }

    void onNotFound() {
        Log.d(TAG, "Unreachable: " + mRemoteAddress);
        if (mListener != null) {
            mListener.onDialFailed(this, "The callee (" + mRemoteAddress + ") is unreachable",
                CallStatus.NOT_FOUND);
        }
    }

    public void onRemoteDisplayNameChanged() {
        Log.d(TAG, "Remote display name updated: " + mRemoteDisplayName);
        if (mListener != null) {
            mListener.onRemoteDisplayNameChanged(this, mRemoteDisplayName);
        }
    }

    public void onRemoteHeld() {
        Log.d(TAG, "Remote held: " + mRemoteAddress);
        mRemoteHeld = true;
        if (mListener != null) {
            mListener.onRemoteHeld(this);
        }
    }

    public void onRemoteUnheld() {
        Log.d(TAG, "Remote unheld: " + mRemoteAddress);
        mRemoteHeld = false;
        if (mListener != null) {
            mListener.onRemoteUnheld(this);
        }
    }

    void onTimeout() {
        Log.d(TAG, "Timeout: " + mRemoteAddress);
        if (mListener != null) {
            mListener.onDialFailed(this, "The call (" + mRemoteAddress + ") timed out", CallStatus.TIMED_OUT);
        }
    }

    /*
     *********************************************************
     * Public methods
     *********************************************************
     */

    /* (non-Javadoc)
     * @see com.mivotor.fcsdk.android.phone.Call#addListener(com.mivotor.fcsdk.android.phone.CallListener)
     */
    @Override
    public void addListener(CallListener listener) {
        // Only one listener is held; adding one replaces the previous one.
        mListener = listener;
    }

    /* (non-Javadoc)
     * @see com.mivotor.fcsdk.android.phone.Call#removeListener(com.mivotor.fcsdk.android.phone.CallListener)
     */
    @Override
    public void removeListener(CallListener listener) {
        // The listener is cleared whatever argument is passed.
        mListener = null;
    }

    /* (non-Javadoc)
     * @see com.mivotor.fcsdk.android.phone.Call#getCallId()
     */
    @Override
    public String getCallId() {
        return mID;
    }

    /* (non-Javadoc)
     * @see com.mivotor.fcsdk.android.phone.Call#getCallStatus()
     */
    @Override
    public CallStatus getCallStatus() {
        return mStatus;
    }

    /* (non-Javadoc)
     * @see com.mivotor.fcsdk.android.phone.Call#hasLocalAudio()
     */
    @Override
    public boolean hasLocalAudio() {
        return mAudio;
    }

    /* (non-Javadoc)
     * @see com.mivotor.fcsdk.android.phone.Call#hasLocalVideo()
     */
    @Override
    public boolean hasLocalVideo() {
        return mVideo;
    }

    /**
     * Sets the mVideo flag on the call to the passed value.
     *
     * @param hasLocalVideo Boolean to indicate if the call has video
     */
    public void setHasLocalVideo(boolean hasLocalVideo) {
        this.mVideo = hasLocalVideo;
    }

    /* (non-Javadoc)
     * @see com.mivotor.fcsdk.android.phone.Call#hasRemoteAudio()
     */
    @Override
    public boolean hasRemoteAudio() {
        return mRemoteAudio;
    }

    /* (non-Javadoc)
     * @see com.mivotor.fcsdk.android.phone.Call#hasRemoteVideo()
     */
    @Override
    public boolean hasRemoteVideo() {
        return mRemoteVideo;
    }

    /* (non-Javadoc)
     * @see com.mivotor.fcsdk.android.phone.Call#setVideoView(com.mivotor.fcsdk.android.phone.VideoSurface)
     */
    @Override
    public void setVideoView(VideoSurface videoView) {
        this.mPeerConnClient.setRemoteVideoView(videoView);
    }

    /**
     * Queues the DTMF code to be sent to the remote party and, if requested,
     * played locally.
     */
    @Override
    public void playDTMFCode(String dtmfCode, boolean localPlayback) {
        if (null != dtmfCode) {
            // An empty code only logs. Nothing is queued, though a task may still be scheduled and
            // then finish at once.
            if (dtmfCode.isEmpty()) {
                Log.i(TAG, "No DTMF code specified");
            }

            // Add each digit to its own position in the DTMF queue so that a
            // "burst" tone can be realised. This method will return immediately
            // so as not to block the caller. So long as there is enough space in
            // the queue, the code is guaranteed to be played in full. However,
            // if there is no more space for a given code then that code (and
            // any codes after it) will not be played.
            int length = dtmfCode.length();
            for (int i = 0; i < length; i++) {
                try {
                    // Capacity is 20. Starting from an empty queue, a 25-digit code queues its
                    // first 20 digits and drops the last 5.
                    mDTMFQueue.add(dtmfCode.substring(i, i + 1));
                } catch (IllegalStateException e) {
                    Log.w(TAG, "The DTMF queue is full, we can't add any more codes to the queue, so" +
                            "wait for it to empty a bit.");
                    break;
                }
            }

            // One timer is shared by all calls. While a task runs, new digits join its queue
            // instead of scheduling another task. The localPlayback choice and the call of the
            // task that is running then apply to those digits.
            synchronized (CallImpl.class) {
                if (null == mDTMFTimer) {
                    Log.v(TAG, "Schedule a new TimerTask to play the DTMF tone(s)");
                    mDTMFTimer = new Timer("DTMF timer");
                    // A delay of 0 runs the task at once on the timer's thread, so this method returns
                    // without waiting for the tones.
                    mDTMFTimer.schedule(new DTMFTask(localPlayback), 0);
                }
            }
        } else {
            Log.e(TAG, "The DTMF code is null");
        }
    }

    void setRemoteMediaStream(MediaStream ms) {
        if (null != mListener) {
            mListener.onRemoteMediaStream(this);
        }
    }

    /**
     * @return whether the call has been held locally
     */
    public boolean isLocalHeld() {
        return mLocalHeld;
    }

    /**
     * @return whether the call is being ended locally
     */
    boolean isEnding() {
        return mEnding;
    }

    public PeerConnectionClient getPeerConnectionClient() {
        return mPeerConnClient;
    }

    @Override
    public void onCallStatisticsData(StatsReport[] audioReports, StatsReport[] videoReports) {
        Log.i(TAG, "onCallStatisticsData " + audioReports + " - " + videoReports);

        int quality = callQualityCalculator.calculateQuality(audioReports, videoReports);
        // The listener hears only changes; an unchanged quality is only logged.
        if (quality != mLastCallQuality) {
            mLastCallQuality = quality;

            if (mListener != null) {
                mListener.onInboundQualityChanged(this, quality);
            }
        } else {
            Log.i(TAG, "onCallStatisticsData call quality un-changed " + mLastCallQuality);
        }
    }

    @Override
    public boolean isHeld() {
        return mRemoteHeld;
    }

    /*
     *********************************************************
     * TimerTask used to play DTMF tone(s)
     *********************************************************
     */
    private class DTMFTask extends TimerTask {

        /**
         * This is the sleep after each played digit. startTone returns at once, so with 200 ms
         * tones about 50 ms of silence separates consecutive tones.
         */
        private static final long DTMF_PAUSE_DURATION = 250;
        private static final String NEXUS_7_ANDROID_OS_BUILD_DEVICE = "flo";

        private final boolean mPlayback;
        private final ToneGenerator mToneGenerator;

        public DTMFTask(boolean playback) {
            this.mPlayback = playback;
            // Tone generator with a fixed volume.
            this.mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
        }

        @Override
        public void run() {
            // The state is captured before the first mute, so the restore at the end puts back the
            // earlier per-stream state instead of simply turning audio on.
            Map<String, Boolean> audioStates = LocalMediaManager.getInstance().getLocalAudioEnabledState();

            // Play the next item on the queue. Keep going until the queue is
            // empty.
            while (!mDTMFQueue.isEmpty()) {
                // Turn local audio off while the tones are played. This will
                // be reset at the end of this method.
                LocalMediaManager.getInstance().enableLocalAudio(false);

                String item;
                // poll returns null once the queue is empty. The outer loop then re-checks, so
                // digits added during the grace wait are played without a new task.
                while ((item = mDTMFQueue.poll()) != null) {
                    // Play tone
                    if (playDTMFDigit(item)) {
                        // At least one tone was played so wait a little before
                        // playing the next.
                        try {
                            Thread.sleep(DTMF_PAUSE_DURATION);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // On this device, the queue is checked every 10 ms for up to 250 ms, and the wait
                // ends early when a digit arrives.
                if (NEXUS_7_ANDROID_OS_BUILD_DEVICE.equals(Build.DEVICE)) {
                    // On a Nexus 7, wait briefly for further digits before
                    // restoring the local audio state.
                    //noinspection BusyWait
                    final long end = System.currentTimeMillis() + DTMF_PAUSE_DURATION;
                    do {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (System.currentTimeMillis() < end && mDTMFQueue.isEmpty());
                }
            }

            // Audio stays muted for the whole burst, not per digit, and is restored once the queue
            // stays empty.
            LocalMediaManager.getInstance().restoreLocalAudioEnabledState(audioStates);

            // The tone generator is released and the timer cancelled and nulled, so the next
            // playDTMFCode builds a new timer and tone generator. A cancelled Timer cannot
            // schedule again.
            // Digits queued after the last check get a new task here.
            this.mToneGenerator.release();
            synchronized (CallImpl.class) {
                mDTMFTimer.cancel();
                mDTMFTimer.purge();
                mDTMFTimer = null;
                if (!mDTMFQueue.isEmpty()) {
                    mDTMFTimer = new Timer("DTMF timer");
                    mDTMFTimer.schedule(new DTMFTask(mPlayback), 0);
                }
            }
        }

        /**
         * Play a DTMF tone for the given digit.
         *
         * @param digit
         *            The digit, which should denote a valid DTMF tone.
         * @return True if a tone was played, otherwise false.
         */
        private boolean playDTMFDigit(String digit) {
            boolean played = false;

            // Each item is a single character. Only 0-9, uppercase A-D, * and # are sent and
            // played. Anything else, including lowercase a-d, is skipped with no pause.
            if (digit.matches("[0-9A-D]|\\*|\\#")) {
                // Play DTMF by sending it down the wire.
                mCallManager.sendDTMFCode(CallImpl.this, digit);
                // Play DTMF by playing the tone locally
                if (this.mPlayback) {
                    int tone;
                    switch (digit.charAt(0)) {
                        case '1':
                            tone = ToneGenerator.TONE_DTMF_1;
                            break;
                        case '2':
                            tone = ToneGenerator.TONE_DTMF_2;
                            break;
                        case '3':
                            tone = ToneGenerator.TONE_DTMF_3;
                            break;
                        case '4':
                            tone = ToneGenerator.TONE_DTMF_4;
                            break;
                        case '5':
                            tone = ToneGenerator.TONE_DTMF_5;
                            break;
                        case '6':
                            tone = ToneGenerator.TONE_DTMF_6;
                            break;
                        case '7':
                            tone = ToneGenerator.TONE_DTMF_7;
                            break;
                        case '8':
                            tone = ToneGenerator.TONE_DTMF_8;
                            break;
                        case '9':
                            tone = ToneGenerator.TONE_DTMF_9;
                            break;
                        case '0':
                            tone = ToneGenerator.TONE_DTMF_0;
                            break;
                        case '*':
                            tone = ToneGenerator.TONE_DTMF_S;
                            break;
                        case '#':
                            tone = ToneGenerator.TONE_DTMF_P;
                            break;

                        case 'A':
                            tone = ToneGenerator.TONE_DTMF_A;
                            break;
                        case 'B':
                            tone = ToneGenerator.TONE_DTMF_B;
                            break;
                        case 'C':
                            tone = ToneGenerator.TONE_DTMF_C;
                            break;
                        case 'D':
                            tone = ToneGenerator.TONE_DTMF_D;
                            break;

                        // This is not reached, because the pattern check admits only the cases
                        // above.
                        default:
                            // That's not a DTMF tone!...
                            tone = 0;
                            break;
                    }

                    mToneGenerator.startTone(tone, DTMF_TONE_DURATION);
                }

                played = true;
            }

            return played;
        }
    }
}
