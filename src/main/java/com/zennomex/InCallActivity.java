/*
 * Runs a single outgoing call screen with local video on top of a unified-communications session,
 * and alongside it a co-browsing support session. onCreate reads the callee and session details
 * from the launching Intent, starts the UC session to obtain the Phone, places the call, builds
 * the remote and local video surfaces through InCallManager, and starts the Assist support
 * session. The activity registers itself as the listener for the UC session, the Phone, its calls,
 * the audio device manager and the video surfaces, so SDK callbacks drive call status, surface
 * sizing and teardown; onDestroy removes those listeners again. InCallManager holds the shared
 * list of calls and video surfaces that many methods read or update. A floating-window service can
 * be bound to keep showing remote video while the task is in the background.
 */
package com.zennomex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthEvent;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthListener;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.fcsdk.android.phone.AudioDeviceManager;
import com.mivotor.fcsdk.android.phone.AudioDeviceManager.AudioDevice;
import com.mivotor.fcsdk.android.phone.AudioDeviceManagerListener;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallCreationWithErrorException;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.CallStatusInfo;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureSetting;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;
import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCFactory;
import com.mivotor.fcsdk.android.uc.UCListener;
import com.zennomex.fsm.appstore.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Each listener interface is implemented by the activity itself, so every callback below works on
 * this instance's fields; several of them hop to the UI thread with runOnUiThread before touching
 * views.
 */
public class InCallActivity extends Activity implements PhoneListener, CallListener, UCListener, VideoSurfaceListener, AudioDeviceManagerListener, View.OnClickListener {
    /**
     * Intent extra keys; onCreate reads the session id and the callee address from this group.
     */
    public static final String DATA_KEY_ADDRESS = "_address";
    public static final String DATA_SELECTED_RESOLUTION = "_selected_resolution";
    public static final String DATA_SELECTED_CAMERA = "_selected_camera";
    public static final String DATA_KEY_SESSION_ID = "_session_id";
    public static final String DATA_LOGOUT_URL = "_logout_url";

    public static final String DATA_UC_USE_COOKIES = "_uc_use_cookies";
    public static final String DATA_UC_INITIALIZED = "_uc_initialized";
    public static final String DATA_SESSION_KEY = "_session_key";
    public static final String DATA_RECOMMENDED_SETTINGS = "_recommended_settings";


    /**
     * Extra keys for the Assist connection; onCreate reads all six, with serverPort defaulting to
     * 0 and connectSecurely to false when the extra is absent.
     */
    public static final String DATA_UUI = "uui";
    public static final String DATA_CORRELATIONID = "correlationId";
    public static final String DATA_SESSION_TOKEN = "session-token";
    public static final String DATA_SERVERHOST = "serverHost";
    public static final String DATA_SERVERPORT = "serverPort";
    public static final String DATA_CONNECTSECURELY = "connectSecurely";

    /**
     * Base divisor for the local preview size in getLocalVideoViewSize; each extra remote view
     * adds 2, so one view gives a quarter of the container and two give a sixth.
     */
    private static final int PREVIEW_WINDOW_SIZE_RATIO = 4;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onRestoreInstanceState; the
     * audio device is stored by its enum name.
     */
    private static final String SAVED_STATE_KEY_AUDIO_DEVICE = "_audio_device";
    private static final String SAVED_STATE_KEY_AUDIO_MUTED = "_audio_muted";
    private static final String SAVED_STATE_KEY_VIDEO_MUTED = "_video_muted";
    private static final String SAVED_STATE_KEY_FRONT_CAMERA_ACTIVE = "_front_camera_active";
    private static final String SAVED_STATE_KEY_KEYPAD_VISIBLE = "_keypad_visible";
    private static final String SAVED_STATE_KEY_LOCAL_VIDEO = "_local_video";
    private static final String SAVED_STATE_KEY_REMOTE_VIDEO = "_remote_video";


    /**
     * Message.what codes handled by MsgHandler: MSG_ERROR carries a String in obj to toast,
     * MSG_INCOMING carries nothing.
     */
    protected static final int MSG_ERROR = -1;
    protected static final int MSG_INCOMING = 0;
    private String TAG = InCallActivity.class.getSimpleName();

    /**
     * Ringback player; non-null only between playRingback and stopRingback, and both are
     * synchronized on the activity so a start and a stop from different threads cannot interleave.
     */
    private MediaPlayer mediaPlayer;

    private RelativeLayout mVideoContainer;
    private RelativeLayout mLocalVideoContainer;
    /**
     * Local camera preview surface, recreated by each createVideoComponents call and registered
     * with the Phone as its preview view.
     */
    private VideoSurface mPreviewView;
    private boolean mIsKeypadVisible;
    private boolean mIsAudioMuted;
    private boolean mIsVideoMuted;
    private boolean mIsSpeakerActive;
    private boolean mIsFrontCameraActive;
    /**
     * Display rotation captured when the video components were last built, compared against the
     * current one in onSaveInstanceState.
     */
    private int mDisplayRotation;
    /**
     * Last status reported to onStatusChanged; it stays null until the first report, and onRestart
     * refreshes video only once it is set.
     */
    private CallStatus mCallStatus;
    /**
     * Icon states for the mute and video buttons; they flip on each tap independently of
     * mIsAudioMuted and mIsVideoMuted, which muteAudio and muteVideo maintain.
     */
    private boolean mMuteState = false;
    private boolean mVideoState = false;
    private String mCalleeAddress;
    private MsgHandler mMsgHandler;
    private boolean mCallOutgoing;
    private Context mContext;
    private InCallManager mInCallManager;
    private String mSessionKey = "";
    /**
     * Passed to createCall as the video flag, so calls start with local video unless a restored
     * state says otherwise.
     */
    private boolean mLocalVideo = true;
    /**
     * Whether the remote side sends video, updated on IN_CALL and on media change requests and
     * carried across recreation.
     */
    private boolean mRemoteVideo;
    private Bundle mSavedInstanceState;
    private boolean mInitial = false;
    private UC mUC;

    /**
     * Phone obtained from the UC session in startUCSession; cleared in onDestroy after its
     * listeners are removed.
     */
    public Phone mCallManager;


    private ImageView mute_switch_img;
    private ImageView video_switch_img;
    private ImageView ceamer_switch_img;
    private RelativeLayout call_End_Relative;
    /**
     * True until the first IN_CALL status starts the camera; once false, onRestart rebuilds the
     * camera and video components when the user comes back to the activity.
     */
    private boolean mNeedToSetupVideoWhenCallEstablished = true;
    private String uui;
    private String mCorrelationId;
    private String mSessionToken;
    private String serverHost;
    private int serverPort;
    private boolean connectSecurely;

    private ImageView screen_switch_img;
    /**
     * Enables the button that moves the call into the floating window; it becomes true only when
     * the first remote frame size is reported.
     */
    private boolean mIsShowSmallVisible;

    /**
     * Order matters here: InCallManager must exist before startUCSession registers it,
     * startUCSession must set mCallManager before startCall and startLocalCamera use it, and the
     * views must be looked up before listeners are attached to them.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csico_incall);
        // Kept so InCallManager can read any state saved before a recreation.
        mSavedInstanceState = savedInstanceState;
        mContext = getBaseContext();
        mInitial = true;

        // getStringExtra returns null when a key is missing, so the session id and callee address
        // can be null here.
        mSessionKey = getIntent().getStringExtra(DATA_KEY_SESSION_ID);
        mCalleeAddress = getIntent().getStringExtra(DATA_KEY_ADDRESS);

        uui = getIntent().getStringExtra(DATA_UUI);
        mCorrelationId = getIntent().getStringExtra(DATA_CORRELATIONID);
        mSessionToken = getIntent().getStringExtra(DATA_SESSION_TOKEN);
        serverHost = getIntent().getStringExtra(DATA_SERVERHOST);
        serverPort = getIntent().getIntExtra(DATA_SERVERPORT, 0);
        connectSecurely = getIntent().getBooleanExtra(DATA_CONNECTSECURELY, false);
        // Create a messagehandler for controlling the app if its in the background...
        mMsgHandler = new MsgHandler(this);


        // Toggle flags start cleared on every creation; a later onRestoreInstanceState overwrites
        // the audio and video ones through muteAudio and muteVideo.
        mIsAudioMuted = false;
        mIsVideoMuted = false;
        mIsSpeakerActive = false;
        mIsKeypadVisible = false;
        mCallOutgoing = false;
        mIsShowSmallVisible = false;

        // video
        mInCallManager = new InCallManager(this, mSavedInstanceState);
        //start UC Session
        startUCSession();

        initVideoView();
        initVideoListener();
        updateCallsList();
        // Establish the call
        startCall();

        // true counts the outgoing call as one more on-screen call when the remote views are
        // sized.
        createVideoComponents(true);


        // Re-selects the first camera facing the same way as the Phone's current one and applies
        // the display orientation to it.
        startLocalCamera();
        // Assist start-up also installs a process-wide default TLS socket factory, see initTLS.
        initAssist();
    }

    /**
     * Looks up the control buttons and both video containers; onClick and the sizing code rely on
     * these fields being set before any callback arrives.
     */
    private void initVideoView() {
        //屏幕分享开关
        screen_switch_img = (ImageView) findViewById(R.id.screen_switch_btn);
        // 音频开关
        mute_switch_img = (ImageView) findViewById(R.id.mute_switch_img);
        // 视频开关
        video_switch_img = (ImageView) findViewById(R.id.video_switch_img);
        // 切换前后置摄像头
        ceamer_switch_img = (ImageView) findViewById(R.id.ceamer_switch_img);
        // 结束通话
        call_End_Relative = (RelativeLayout) findViewById(R.id.call_end_relative);

        mVideoContainer = (RelativeLayout) findViewById(R.id.remote_video);
        mLocalVideoContainer = (RelativeLayout) findViewById(R.id.local_video);

        screen_switch_img.setEnabled(mIsShowSmallVisible);

    }

    /**
     * All five buttons share onClick, which dispatches on the view id.
     */
    private void initVideoListener() {
        mute_switch_img.setOnClickListener(this);
        video_switch_img.setOnClickListener(this);
        ceamer_switch_img.setOnClickListener(this);
        call_End_Relative.setOnClickListener(this);
        screen_switch_img.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.screen_switch_btn:
                // Sends the whole task to the background before binding the floating window
                // service, which then shows the remote video in a small window.
                moveTaskToBack(true);
                showSmallVideoView();
                break;
            case R.id.mute_switch_img:
                if (mMuteState) {
                    mMuteState = false;
                    mute_switch_img.setImageResource(R.drawable.ic_in_call_mute_on);
                } else {

                    mMuteState = true;
                    mute_switch_img.setImageResource(R.drawable.ic_in_call_mute);
                }
                // Passing the current flag alternates the Phone's local audio: with mIsAudioMuted
                // false, the first tap calls enableLocalAudio(false) and sets the flag true, and
                // the next tap calls enableLocalAudio(true) and sets it false.
                muteAudio(mIsAudioMuted);
                break;
            case R.id.video_switch_img:
                if (mVideoState) {
                    mVideoState = false;
                    video_switch_img.setImageResource(R.drawable.ic_video_call);
                } else {

                    mVideoState = true;
                    video_switch_img.setImageResource(R.drawable.ic_in_call_disable_video);
                }
                // Same alternation as for audio, applied to local video through enableLocalVideo.
                muteVideo(mIsVideoMuted);
                break;
            case R.id.ceamer_switch_img:
                // Both toggle directions flip between front and rear, so true here simply switches
                // the camera and shows a toast.
                toggleCamera(true, true);
                break;
            case R.id.call_end_relative:
                endCall();
                break;
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed; the remote view is handed to it
     * in mVideoServiceConnection once the connection is made.
     */
    private void showSmallVideoView() {
        //启动悬浮窗播放
        Log.i(TAG, "showSmallVideoView");

        Intent mIntent = new Intent(mContext, FloatVideoWindowService.class);
        // bindService returns false when the bind fails; the flag gates every later unbindService,
        // which throws for a connection that is not bound.
        mVideoServiceBound = bindService(mIntent, mVideoServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        return super.moveTaskToBack(nonRoot);
    }

    /**
     * Runs when the activity comes back after being stopped, for example from the floating window:
     * the window service is released first so the full-screen views can take the video back.
     */
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");

        if (mVideoServiceBound) {
            unbindService(mVideoServiceConnection);
            mVideoServiceBound = false;
            mFloatVideoWindowService = null;
        }

        // The switch has only a default branch, so any known status reaches the refresh; a null
        // status, before the first status callback, skips it.
        if (mCallStatus != null) switch (mCallStatus) {
            default:
                // If we're resuming back into a call, then we need to see if it already has video assigned to it
                if (!mNeedToSetupVideoWhenCallEstablished) {
                    // Refresh the video and camera components
                    startLocalCamera();
                    createVideoComponents(false);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Re-registers the activity with InCallManager on every resume, including the first one
        // after onCreate.
        mInCallManager.setCallListener(this);
        // mInitial is true only between onCreate and the first onResume.
        mInitial = false;


    }

    /**
     * Pausing both the call surfaces and the local preview stops rendering while the activity is
     * hidden; setupCallAndVideoViews holds the matching resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");

        if (mInCallManager != null) {
            // When the activity is paused, we'll pause any video components
            mInCallManager.pauseVideoSurfaces();
        }

        // Pause the local video
        if (mPreviewView != null) {
            mPreviewView.onPause();
        }
    }

    /**
     * Teardown order: detach listeners from the UC session, the Phone, each current call and the
     * audio device manager, drop the preview, let InCallManager release its surfaces, then unbind
     * the window service and release the ringback player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Listeners are removed so the UC session, phone, its current calls and audio device
        // manager stop calling into this destroyed activity.
        mUC.removeListener(this);
        if (mCallManager != null) {
            mCallManager.removeListener(this);
            for (Call call : mCallManager.getCurrentCalls()) {
                call.removeListener(this);
            }
            // Unsets the Phone's preview so it no longer renders into a surface owned by this
            // activity.
            mCallManager.setPreviewView(null);
            if (mCallManager.getAudioDeviceManager() != null) {
                Log.i(TAG, "remove listener==getAudioDeviceManager");
                mCallManager.getAudioDeviceManager().removeListener(this);
            }
        }
        mInCallManager.destroy();
        // Nulling mCallManager makes updateCallsList do nothing if it is reached afterwards.
        mCallManager = null;
        if (mVideoServiceBound) {
            unbindService(mVideoServiceConnection);
            mVideoServiceBound = false;
            mFloatVideoWindowService = null;
        }
        stopRingback();
    }


    @Override
    public void onIncomingCall(Call call) {
        call.addListener(this);
        Log.i(TAG, "onIncomingCall");
        call.addListener(this);
        getBaseContext();
        // The call list is refreshed on the UI thread, where terminate and startCall also change
        // it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateCallsList();

            }
        });
        // The handler runs on the main looper, so the incoming-call toast shows on the UI thread
        // whatever thread this callback arrives on.
        mMsgHandler.sendEmptyMessage(MSG_INCOMING);
    }

    @Override
    public void onCaptureSettingChange(PhoneVideoCaptureSetting phoneVideoCaptureSetting, int i) {
        Log.i(TAG, "onCaptureSettingChange");

    }

    @Override
    public void onLocalMediaStream() {
        Log.i(TAG, "onLocalMediaStream");

    }

    @Override
    public void onDialFailed(Call call, String s, CallStatus callStatus) {
        Log.i(TAG, "onDialFailed");
        // Only calls that InCallManager tracks are torn down; failures reported for other calls
        // are just logged.
        if (mInCallManager.contains(call)) {
            terminate(call, s);
        }
    }

    @Override
    public void onCallFailed(Call call, String s, CallStatus callStatus) {
        Log.i(TAG, "onCallFailed");
        if (mInCallManager.contains(call)) {
            terminate(call, s);
        }
    }

    @Override
    public void onMediaChangeRequested(Call call, boolean hasAudio, boolean hasVideo) {
        Log.i(TAG, "onMediaChangeRequested");

        Log.v(TAG, "onMediaChangeRequested:audio=" + hasAudio + ",video=" + hasVideo);
        // Only a change in video is recorded; the audio flag is logged but not stored.
        if (hasVideo != mRemoteVideo) {
            Log.i(TAG, "The video stream has been added/removed/refused");
            mRemoteVideo = hasVideo;
        }
    }

    /**
     * Maps each call status to an action after storing it: IN_CALL stops the ringback and starts
     * the camera once, and ENDED, ERROR, BUSY, NOT_FOUND and TIMED_OUT each end the call through
     * terminate with a reason that is toasted; RINGING, SETUP and MEDIA_PENDING change no state
     * here.
     */
    @Override
    public void onStatusChanged(Call call, CallStatus status) {
        Log.i(TAG, "onStatusChanged");
        Log.i(TAG, "status===" + status);
        mCallStatus = status;
        switch (status) {
            case RINGING:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case IN_CALL:
                stopRingback();
                // Taken when the call connects, and saved by onSaveInstanceState.
                mRemoteVideo = call.hasRemoteVideo();
                Log.d(TAG, "Remote video: " + mRemoteVideo);

                // If we need to setup the video and start the Camera images, then do so
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag makes this run once per activity instance; later IN_CALL
                        // reports leave the camera alone.
                        if (mNeedToSetupVideoWhenCallEstablished) {
                            Log.d(TAG, "IN_CALL: Setting up video");
                            startLocalCamera();
                            mNeedToSetupVideoWhenCallEstablished = false;
                        }
                    }
                });
                break;
            case ENDED:
                // Finish activity
                terminate(call, "Call ended");
                break;
            case ERROR:
                // ERROR shows both the generic error toast from the handler and the Call errored
                // toast from terminate.
                mMsgHandler.obtainMessage(MSG_ERROR, "An error has occured, so the call has ended").sendToTarget();
                terminate(call, "Call errored");
                break;
            case BUSY:
                // Finish activity
                terminate(call, "Callee is busy");
                break;
            case MEDIA_PENDING:
                break;
            case NOT_FOUND:
                terminate(call, "User not found");
                break;
            case SETUP:
                break;
            case TIMED_OUT:
                // Finish activity
                terminate(call, "Call timed out");
                break;
            default:
                // Nothing to see here...
                break;
        }
    }

    /**
     * Unwraps the status and reuses the handler above, so both overloads behave the same.
     */
    @Override
    public void onStatusChanged(Call call, CallStatusInfo callStatusInfo) {
        Log.i(TAG, "onStatusChanged");
        onStatusChanged(call, callStatusInfo.getCallStatus());
    }

    @Override
    public void onRemoteDisplayNameChanged(Call call, String s) {
        Log.i(TAG, "onRemoteDisplayNameChanged");
    }

    @Override
    public void onRemoteMediaStream(Call call) {
        Log.i(TAG, "onRemoteMediaStream");

    }

    @Override
    public void onInboundQualityChanged(Call call, int i) {
        Log.i(TAG, "onInboundQualityChanged");

    }

    @Override
    public void onRemoteHeld(Call call) {
        Log.i(TAG, "onRemoteHeld");

    }

    @Override
    public void onRemoteUnheld(Call call) {
        Log.i(TAG, "onRemoteUnheld");

    }

    @Override
    public void onSessionStarted() {
        Log.i(TAG, "onSessionStarted");

    }

    @Override
    public void onSessionNotStarted() {
        Log.i(TAG, "onSessionNotStarted");

    }

    @Override
    public void onSystemFailure() {
        Log.i(TAG, "onSystemFailure");

    }

    @Override
    public void onConnectionLost() {
        Log.i(TAG, "onConnectionLost");
        // Only a toast; the call is not ended here, so later status reports decide the outcome.
        mMsgHandler.obtainMessage(MSG_ERROR, "Connection lost").sendToTarget();
    }

    @Override
    public void onConnectionRetry(int i, long l) {
        Log.i(TAG, "onConnectionRetry");

    }

    @Override
    public void onConnectionReestablished() {
        Log.i(TAG, "onConnectionReestablished");

    }

    @Override
    public void onGenericError(String s, String s1) {
        Log.i(TAG, "onGenericError");

    }

    @Override
    public void onDeviceListChanged(Set<AudioDeviceManager.AudioDevice> audioDevices, AudioDeviceManager.AudioDevice audioDevice) {
        Log.i(TAG, "onDeviceListChanged");

    }

    /**
     * Sizes a surface when its frame size changes. The local preview always gets the small size
     * computed from a fixed 288 by 352 base; remote video gets that same small size while the
     * floating window is showing, and otherwise the size InCallManager derives from the real frame
     * size.
     */
    @Override
    public void onFrameSizeChanged(final int width, final int height, final VideoSurface.Endpoint endpoint, final VideoSurface videoView) {
        Log.v(TAG, "onFrameSizeChanged, " + endpoint.name() + ": " + width + ", " + height);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Fixed base used for both small-size cases, portrait shaped so
                // getLocalVideoViewSize takes its height-based branch: in a 1080 by 1920 container
                // with one view the result is 480 by 586.
                final int smallwidth = 288, smallheight = 352;
                final int numberOfVideoViews = mInCallManager.getNumberOfVideoSurfaces();
                // Local VIDEO
                if (endpoint == VideoSurface.Endpoint.LOCAL) {
                    // Update the preview window to make it smaller
                    videoView.setDimensions(getLocalVideoViewSize(smallwidth, smallheight, numberOfVideoViews, mVideoContainer));
                } else {
                    if (endpoint == VideoSurface.Endpoint.REMOTE) {
                        // Remote video
                        mIsShowSmallVisible = true;
                        // The floating-window button becomes usable only once remote video frames
                        // exist to show.
                        screen_switch_img.setEnabled(mIsShowSmallVisible);
                        // Only resize when there are video streams to display
                        if (numberOfVideoViews > 0) {
                            // mFloatVideoWindowService is non-null only while the service is
                            // bound, so the null check covers the unbound case.
                            if (mFloatVideoWindowService != null && mFloatVideoWindowService.isShow()) {
                                Log.i(TAG, "remoto size===" + width + " " + height);
                                videoView.setDimensions(getLocalVideoViewSize(smallwidth, smallheight, numberOfVideoViews, mVideoContainer));
                            } else {
                                // The remote size follows the reported width and height, scaled
                                // for the number of views on screen.
                                videoView.setDimensions(mInCallManager.getRemoteVideoViewSize(mVideoContainer, width, height, null, numberOfVideoViews));
                            }
                        }
                    }
                }
                // Make the video surface fully opaque
                videoView.setAlpha(1.0f);
            }
        });
    }

    @Override
    public void onSurfaceRenderingStarted(VideoSurface videoSurface) {
        Log.i(TAG, "onSurfaceRenderingStarted");
    }

    /**
     * Creates the UC session only once, then sets reachability, certificate and host name checks
     * before startSession, registers listeners, and takes the Phone from the session.
     */
    private void startUCSession() {
        if (mUC == null) {
            // Initialise UC
            mUC = UCFactory.createUc(mContext, mSessionKey, this);
        }

        // If UCFactory returns null, none of the setup below runs and mCallManager stays unset.
        if (mUC != null) {
            // Make sure we are connected to the network
            mUC.setNetworkReachable(true);
            // Validate server certificates with the platform's default trust manager.
            mUC.setTrustManager(getDefaultTrustManager());
            // You can set the HostNameVerifier for trusted certificates
            mUC.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            // Start the UC session
            mUC.startSession();
            // Add a listener to listen for UC
            mUC.addListener(this);

            // Get the Phone Manager form UC
            mCallManager = mUC.getPhone();
            mCallManager.addListener(this);

            // Listen for audio device changes and default to the speaker phone
            mCallManager.getAudioDeviceManager().addListener(this);
            // Speaker phone becomes the default output before any call is placed.
            mCallManager.getAudioDeviceManager().setDefaultAudioDevice(AudioDeviceManager.AudioDevice.SPEAKER_PHONE);
            // Registers with InCallManager here as well as in onResume, so callbacks flow before
            // the first resume.
            mInCallManager.setCallListener(this);
        }
    }

    /**
     * Ends the current call from the end button. Its video surface is removed first and the
     * preview paused when it is the last call; if calls remain and the ended one had a surface,
     * the views are rebuilt for the rest, and with none left the activity finishes.
     */
    protected void endCall() {
        // Get the current call
        Call currentCall = mInCallManager.getCurrentCall();
        // No current call means nothing to end, so the screen simply closes.
        if (currentCall == null) {
            Log.w(TAG, "Trying to end a call that no longer exists, something has gone amiss.");

            finish();
        } else {
            // Pause the local preview if this is the last active call
            if (mPreviewView != null) {
                // Checked before end() and the list refresh, so a count of 1 means this is the
                // only call.
                if (mInCallManager.getNumberOfActiveCalls() == 1) {
                    mPreviewView.onPause();
                }
            }

            // Attempt to remove the video components for this call
            boolean doesEndedCallHaveAView = mInCallManager.removeVideoSurfaceForCall(currentCall);


            // Just end the call, and we'll action it in the callback from the call manager
            currentCall.end();

            // remove listener, no longer need it
            currentCall.removeListener(this);

            // Refresh the list of active calls
            updateCallsList();

            // If no calls are left, close the activity
            if (mInCallManager.getNumberOfActiveCalls() == 0) {
                finish();
            } else {
                // If the call WAS one with video, we should refresh the video components as we've now ended the call
                if (doesEndedCallHaveAView) {
                    refreshVideoViews();
                }
            }
        }
    }

    /**
     * Picks the index of the first camera whose facing equals the requested Camera.CameraInfo
     * direction, falling back to index 0, then hands it to the Phone and reapplies the
     * orientation. For example, with a rear camera at 0 and a front camera at 1, asking for the
     * front gives 1.
     */
    protected void setCameraToUse(final int cameraDirectionSelected) {
        Log.d(TAG, "setCameraToUse() - cameraDirectionSelected: " + cameraDirectionSelected);

        // Set the camera index that we are going to use
        int cameraIdxToUse = 0;

        int numberOfCameras = Camera.getNumberOfCameras();
        // With a single camera there is nothing to choose, so index 0 is used whatever direction
        // was asked for.
        if (numberOfCameras == 1) {
            Log.d(TAG, "setCameraToUse() - Only 1 camera on device, defaulting to idx 0");
        } else {
            Log.d(TAG, "setCameraToUse() - More than 1 camera on device, using the first camera facing the selected direction...");

            boolean cameraFound = false;
            for (int loop = 0; loop < numberOfCameras; loop++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(loop, cameraInfo);
                if (cameraInfo.facing == cameraDirectionSelected) {
                    cameraIdxToUse = loop;
                    Log.d(TAG, "Using camera at idx: " + loop);
                    cameraFound = true;
                    break;
                }
            }

            if (!cameraFound) {
                Log.w(TAG, "setCameraToUse() - Failed to find camera facing the direction selected - defaulting to idx 0");
            }
        }

        // Set the camera to use
        if (mCallManager != null) {
            mCallManager.setCamera(cameraIdxToUse);

            // The new camera may be mounted at a different angle, so the orientation is recomputed
            // for it.
            setCameraOrientation();
        }
    }

    /**
     * Reads the facing of the camera the Phone currently uses, records it in mIsFrontCameraActive
     * and reselects by that facing, which also refreshes the orientation; on a device with two
     * front cameras this settles on the first of them.
     */
    private void startLocalCamera() {
        int cameraIdxBeingUsed = mCallManager.getCamera();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIdxBeingUsed, cameraInfo);

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Log.d(TAG, "onCreate() - using front camera");
            mIsFrontCameraActive = true;
            setCameraToUse(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            Log.d(TAG, "onCreate() - using rear camera");
            mIsFrontCameraActive = false;
            setCameraToUse(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
    }

    /**
     * Computes the rotation to apply to captured video from the camera's mounting angle and the
     * display rotation, mirrored for the front camera, and passes it to the Phone.
     */
    private void setCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCallManager.getCamera(), info);

        // The Surface.ROTATION_* constants are mapped to degrees below; any other value leaves 0.
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Log.d(TAG, "Using FRONT camera");
            // Front camera example: mounting angle 270 with the display at 90 degrees gives (270 +
            // 90) % 360 = 0.
            result = (info.orientation + degrees) % 360;
        } else {
            Log.d(TAG, "Using BACK camera");
            // Back camera example: mounting angle 90 with the display at 270 gives (90 - 270 +
            // 360) % 360 = 180; adding 360 keeps the value non-negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
        }

        Log.i(TAG, "DEBUG: rotation: " + rotation);
        Log.i(TAG, "DEBUG: info.orientation: " + info.orientation);
        Log.i(TAG, "DEBUG: degrees: " + degrees);
        Log.i(TAG, "DEBUG: result: " + result);
        Log.i(TAG, "DEBUG: mPreviewView: " + mPreviewView);

        mCallManager.setVideoOrientation(result);
    }

    /**
     * Nothing happens when no audio manager exists or the speaker is not among its devices;
     * turning the speaker off only acts when it is the device in use, and then selects NONE.
     */
    protected void setSpeakerphoneOn(boolean on) {
        // Using the AudioDeviceManager directly here as this selects the audio device specifically, rather than asking due
        // to the user toggling the speaker phone button (i.e. we don't want to change our priority list, just choose the device now)

        AudioDeviceManager audioManager = mCallManager.getAudioDeviceManager();

        if (audioManager != null) {
            if (audioManager.getAudioDevices().contains(AudioDevice.SPEAKER_PHONE)) {
                Log.v(TAG, "Set speaker phone " + (on ? "ON" : "OFF"));
                if (on) {
                    if (audioManager.getSelectedAudioDevice() != AudioDevice.SPEAKER_PHONE) {
                        audioManager.setAudioDevice(AudioDevice.SPEAKER_PHONE);
                    }
                } else {
                    if (audioManager.getSelectedAudioDevice() == AudioDevice.SPEAKER_PHONE) {
                        audioManager.setAudioDevice(AudioDevice.NONE);
                    }
                }

            }
        }
    }

    /**
     * Places the outgoing call on the calling thread: creates it with this activity as listener,
     * sets the capture resolution, starts the ringback and gives the call a video surface if it
     * lacks one. On a creation error it posts the error toast and finishes the activity.
     */
    public void startCall() {
        try {
            // Initiate Call
            mCallManager.createCall(mCalleeAddress, true, mLocalVideo, this);
            // List the call at once: a busy or unknown callee may end it before this method returns
            updateCallsList();
            // You can set the preferred resolution for capture for this call to be any of
            // the PhoneVideoCaptureResolution resolution sizes
            setResolution();


            // The ringback keeps playing until IN_CALL, terminate or onDestroy stops it.
            playRingback();
            // Allocate a Video Surface for the selected call
            if (!mInCallManager.hasVideoBeenAssignedToCurrentCall()) {

                Log.d(TAG, "CreateOutgoingCallTaskVideo::onPostExecute() - Video Surface has not been assigned to call yet - doing it now.");
                VideoSurface selectedCallVideoSurface = mInCallManager.getVideoSurfaceForSelectedCall();
                mInCallManager.assignVideoSurfaceToCall(selectedCallVideoSurface);
            } else {
                Log.d(TAG, "CreateOutgoingCallTaskVideo::onPostExecute() - Video Surface has already been assigned to call.");
            }

        } catch (CallCreationWithErrorException e) {
            Log.e(TAG, "Unable to create call", e);
            mMsgHandler.obtainMessage(MSG_ERROR, "Unable to create new call - " + e.getCallCreationError().name()).sendToTarget();
            finish();
        }
        // Runs on both paths, so the call list is refreshed even after a failed creation.
        updateCallsList();

    }


    /**
     * Flips the active camera between front and rear; toggledForward changes only the log text,
     * since both of its branches switch to the other facing. With shouldToast false it returns
     * without touching the camera.
     */
    protected void toggleCamera(boolean toggledForward, boolean shouldToast) {
        Log.d(TAG, "toggleCamera() - toggledForward: " + toggledForward
                + " mIsFrontCameraActive: " + mIsFrontCameraActive
                + " shouldToast: " + shouldToast);

        if (!shouldToast) {
            // Called while restoring instance state, so the camera is left as it is.
            Log.d(TAG, "toggleCamera() not been asked to toast - called from restoreInstsanceState() - nothing to do");
        } else {
            int cameraSelected = Camera.CameraInfo.CAMERA_FACING_BACK;

            if (toggledForward) {
                if (mIsFrontCameraActive) {
                    Log.d(TAG, "Camera choice toggled forward - currently using front camera - switching to rear");
                    cameraSelected = Camera.CameraInfo.CAMERA_FACING_BACK;
                    mIsFrontCameraActive = false;
                } else {
                    Log.d(TAG, "Camera choice toggled forward - currently using rear camera - switching to front");
                    cameraSelected = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    mIsFrontCameraActive = true;
                }
            } else {
                if (mIsFrontCameraActive) {
                    Log.d(TAG, "Camera choice toggled backward - currently using front camera - switching to rear");
                    cameraSelected = Camera.CameraInfo.CAMERA_FACING_BACK;
                    mIsFrontCameraActive = false;
                } else {
                    Log.d(TAG, "Camera choice toggled backward - currently using rear camera - switching to front");
                    cameraSelected = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    mIsFrontCameraActive = true;
                }
            }

            // setCameraToUse maps the facing to an index and applies the camera and its
            // orientation to the Phone.
            setCameraToUse(cameraSelected);

            setCameraOrientation();

            if (shouldToast) {
                Utils.logAndToast(this, TAG, Log.INFO, mIsFrontCameraActive ? getString(R.string.camera_toggle_front) : getString(R.string.camera_toggle_back), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Rebuilds the video area: clears the remote container, asks InCallManager for remote views
     * sized for the expected call count, then creates a fresh local preview surface, registers it
     * with the Phone and places it in the local container. Used at start-up, after returning from
     * the background and after a call ends while others remain.
     */
    private void createVideoComponents(boolean outgoingCallPending) {
        // We need to store our display rotation at this time in order to determine on saveInstanceState
        // if the rotation hasn't changed whilst the activity was in the background.
        mDisplayRotation = mInCallManager.getDisplay(mContext).getRotation();

        // Remove any views from our container before adding.
        mVideoContainer.removeAllViews();

        // Size the video components by how many calls we expect to see on screen
        int numberOfCurrentCalls = mInCallManager.getNumberOfActiveCalls();

        // During start-up the outgoing call is counted ahead, so with no active calls the views
        // are sized for one.
        if (outgoingCallPending) {
            numberOfCurrentCalls++;
        }

        // 视频显示
        // Setup the remote video component
        Log.v(TAG, "Creating remote video component");
        // The activity is passed as the surface listener, so onFrameSizeChanged resizes these
        // views later.
        mVideoContainer.addView(mInCallManager.generateRemoteVideoViews(mCallManager, mVideoContainer, this, numberOfCurrentCalls));
        Log.v(TAG, "Creating local video component");
        // Create the local preview with a placeholder size; it is resized once frames arrive.
        Point previewSize = new Point(1, 1);
        mPreviewView = mCallManager.createVideoSurface(this, previewSize, this);
        // Draws the preview above the remote video surface so the overlapping surfaces do not hide
        // it.
        mPreviewView.setZOrderOnTop(true);
        mCallManager.setPreviewView(mPreviewView);

        // Add the local preview to its container
        mLocalVideoContainer.addView(mPreviewView);

        // Keep the screen on whilst the activity is visible
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Pushes the Phone's current calls into InCallManager, which tracks the active calls; does
     * nothing once mCallManager is null.
     */
    private void updateCallsList() {
        if (mCallManager != null) {
            mInCallManager.updateActiveCalls(mCallManager.getCurrentCalls());
        }
    }

    /**
     * Shared end-of-call path for the status and failure callbacks. On the UI thread it shows the
     * reason, stops the ringback, pauses the preview if this was the only call, drops the call
     * from InCallManager and then either finishes or rebuilds the views for the calls left.
     */
    private void terminate(final Call call, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    Log.i(TAG, message);
                    // Show the reason to the user
                    Toast.makeText(InCallActivity.this, message, Toast.LENGTH_SHORT).show();
                }

                // The call is over, so any ringback still playing is stopped.
                stopRingback();
                // Before we finish, pause the video surface from making calls against a preview that no longer exists.
                int numberOfCalls = mInCallManager.getNumberOfActiveCalls();
                // Example: with no active call, or one that is this call, the preview is paused;
                // with two calls it keeps running for the other one.
                if (numberOfCalls == 0 ||
                        (numberOfCalls == 1 && mInCallManager.getCurrentCall() == call)) {
                    // Only the one call, so we can pause the local video
                    if (mPreviewView != null) {
                        mPreviewView.onPause();
                    }
                }
                // Remove the listener to the call
                call.removeListener(InCallActivity.this);
                // Removal comes before the count check, so the last call's end brings the count to
                // 0 and finishes the activity.
                mInCallManager.removeCall(call);

                if (mInCallManager.getNumberOfActiveCalls() == 0) {
                    // Just finish the Activity
                    finish();
                } else {
                    refreshVideoViews();
                }
            }
        });
    }

    /**
     * Fresh views sized for the remaining calls; false means no pending outgoing call is counted.
     */
    private void refreshVideoViews() {
        // Re-create the video components for the remaining calls
        createVideoComponents(false);

    }

    /**
     * Called right after createCall in both call paths, so the preference is in place while the
     * call sets up its video.
     */
    private void setResolution() {
        // You can set the preferred resolution for capture for this call to be any of
        // the PhoneVideoCaptureResolution resolution sizes

        mCallManager.setPreferredCaptureResolution(PhoneVideoCaptureResolution.RESOLUTION_352x288);
    }

    /**
     * Sets the camera orientation when the call has video, then either starts a new outgoing call
     * on CreateOutgoingCallTask or, for an existing current call, resumes the preview and
     * InCallManager's surfaces that onPause paused.
     */
    private void setupCallAndVideoViews(final boolean shouldCreateOutgoingCall) {
        // If this call contains video, then set up the camera orientation
        if (mLocalVideo) {
            Log.d(TAG, "Call has video, setup the video views, camera and orientation");

            // Set the camera orientation
            setCameraOrientation();
        }

        if (shouldCreateOutgoingCall) {
            new CreateOutgoingCallTask().execute();
        } else {
            Call currentCall = mInCallManager.getCurrentCall();
            if (currentCall != null) {
                // If we're setting up the call and video views as we're going back into the activity,
                // as opposed to initiating a call, then we need to resume the surfaces rather than
                // creating new surfaces.
                if (mLocalVideo) {
                    if (mPreviewView != null) {
                        mPreviewView.onResume();
                    }
                    mInCallManager.resumeVideoSurfaces();
                }
            }
        }
    }

    /**
     * Returns a small size that keeps the base image's aspect ratio: the container's width, for a
     * landscape base, or its height, for a portrait base, is divided by ratio, and the height
     * follows from the base proportions.
     */
    private Point getLocalVideoViewSize(int baseImageWidth, int baseImageHeight, int numberOfRemoteVideoViews, RelativeLayout videoContainer) {
        // Here we scale the preview window to be 1/4 of the container layout and maintain the aspect ratio. Also taking into consideration orientation.
        int localVideoSurfaceWidth;
        int localVideoSurfaceHeight;

        boolean landscapeVideo = (baseImageWidth > baseImageHeight);
        boolean landscapeOrientation = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        Point videoContainerSize = new Point(videoContainer.getWidth(), videoContainer.getHeight());
        // Only the portrait case is corrected: a wider-than-tall container while in portrait has
        // its sides swapped.
        if (!landscapeOrientation && videoContainer.getWidth() > videoContainer.getHeight()) {
            // The container may report swapped dimensions; reverse them to match the orientation in use.
            videoContainerSize = new Point(videoContainer.getHeight(), videoContainer.getWidth());
        }

        // Example: one remote view gives ratio 4, two give 6, three give 8; zero views would give
        // 2.
        int ratio = (numberOfRemoteVideoViews - 1) * 2 + PREVIEW_WINDOW_SIZE_RATIO;

        if (landscapeVideo) {
            localVideoSurfaceWidth = videoContainerSize.x / ratio;
        } else {
            // Portrait base: with a 1920 high container and ratio 6 the width is 320, and the
            // height is 352 * 320 / 288, truncated to 391.
            localVideoSurfaceWidth = videoContainerSize.y / ratio;
        }

        // Float division keeps the fraction until the product is truncated to int.
        localVideoSurfaceHeight = (int) (baseImageHeight * ((float) localVideoSurfaceWidth / baseImageWidth));

        return new Point(localVideoSurfaceWidth, localVideoSurfaceHeight);
    }

    /**
     * The argument goes straight to enableLocalAudio and the flag stores its negation, so
     * mIsAudioMuted is true exactly when local audio was last disabled.
     */
    protected void muteAudio(boolean mute) {
        mCallManager.enableLocalAudio(mute);
        mIsAudioMuted = !mute;
    }

    /**
     * Same convention as muteAudio: mIsVideoMuted is true when local video was last disabled.
     */
    protected void muteVideo(boolean mute) {
        mCallManager.enableLocalVideo(mute);
        mIsVideoMuted = !mute;
    }

    /**
     * Saves the toggle states, the selected audio device and InCallManager's own state so
     * onRestoreInstanceState can rebuild them after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "Save Instance State");

        // Compare the current rotation with the one stored when the video components were created.
        int displayRotation = mInCallManager.getDisplay(mContext).getRotation();

        // A rotation change is only logged; the saved values are the same either way.
        if (displayRotation != mDisplayRotation) {
            Log.d(TAG, "Device is rotating/rotated. current/new display orientation (" + displayRotation + ") doesn't match the previous/old rotation (" + mDisplayRotation + ")");
        }

        // Get the current audiodevice if we can, if we can't then default to NONE.
        AudioDeviceManager.AudioDevice mAudioDevice = AudioDeviceManager.AudioDevice.NONE;
        // Without an audio manager NONE is saved, and the restore then selects NONE.
        if (mCallManager.getAudioDeviceManager() != null) {
            mAudioDevice = mCallManager.getAudioDeviceManager().getSelectedAudioDevice();
        }
        outState.putBoolean(SAVED_STATE_KEY_AUDIO_MUTED, mIsAudioMuted);
        outState.putBoolean(SAVED_STATE_KEY_VIDEO_MUTED, mIsVideoMuted);
        outState.putBoolean(SAVED_STATE_KEY_FRONT_CAMERA_ACTIVE, mIsFrontCameraActive);
        outState.putString(SAVED_STATE_KEY_AUDIO_DEVICE, mAudioDevice.name());
        outState.putBoolean(SAVED_STATE_KEY_KEYPAD_VISIBLE, mIsKeypadVisible);
        outState.putBoolean(SAVED_STATE_KEY_LOCAL_VIDEO, mLocalVideo);
        outState.putBoolean(SAVED_STATE_KEY_REMOTE_VIDEO, mRemoteVideo);
        // InCallManager writes its own keys into the same bundle.
        mInCallManager.saveState(outState);
    }

    /**
     * Reapplies the saved mute states and audio device, lets InCallManager restore its part, then
     * reloads the two video flags.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState() called");

        // Restore the state - although we don't need to pause any surfaces, as we do that in onPause(), we need to re-create certain elements
        boolean savedState = savedInstanceState.getBoolean(SAVED_STATE_KEY_AUDIO_MUTED);
        // Negating fits muteAudio's convention: a saved true calls muteAudio(false), which
        // disables local audio and sets mIsAudioMuted back to true.
        muteAudio(!savedState);
        savedState = savedInstanceState.getBoolean(SAVED_STATE_KEY_VIDEO_MUTED);
        muteVideo(!savedState);
        savedState = savedInstanceState.getBoolean(SAVED_STATE_KEY_FRONT_CAMERA_ACTIVE);
        // shouldToast false makes toggleCamera return without switching, so the camera chosen
        // during onCreate stays.
        toggleCamera(savedState, false);
        // valueOf reads back the name stored by onSaveInstanceState; a missing or unknown name
        // would throw.
        AudioDeviceManager.AudioDevice device = AudioDeviceManager.AudioDevice.valueOf(savedInstanceState.getString(SAVED_STATE_KEY_AUDIO_DEVICE));
        mCallManager.getAudioDeviceManager().setAudioDevice(device);
        savedInstanceState.getBoolean(SAVED_STATE_KEY_KEYPAD_VISIBLE);

        mInCallManager.restoreState(savedInstanceState);

        mLocalVideo = savedInstanceState.getBoolean(SAVED_STATE_KEY_LOCAL_VIDEO);
        mRemoteVideo = savedInstanceState.getBoolean(SAVED_STATE_KEY_REMOTE_VIDEO);
    }

    /**
     * Plays the ringback from the app's assets, replacing any player already set up; an
     * IOException, for example when the asset cannot be opened, leaves no ringback playing.
     */
    private synchronized void playRingback() {
        try {
            // Releasing the old player first keeps at most one ringback alive.
            stopRingback();
            // openFd needs the asset stored uncompressed in the package.
            AssetFileDescriptor fd = getAssets().openFd("music/ringring.wav");
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
                // closed here, even when setDataSource throws.
                fd.close();
            }
            // prepare is synchronous, which suits a local file.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player and clears the field, so repeated calls are harmless and the next
     * playRingback starts fresh.
     */
    private synchronized void stopRingback() {
        // Calling stop only while playing avoids stopping a sound that never started or has
        // already stopped.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * Shows toasts on the thread whose looper it was created on; onCreate creates it on the UI
     * thread, so any thread can post to it.
     */
    private final class MsgHandler extends Handler {
        /**
         * Weak, so a queued message does not by itself keep the activity reachable.
         */
        private final WeakReference<InCallActivity> wrParent;

        public MsgHandler(final InCallActivity parent) {
            this.wrParent = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(final Message msg) {
            // get() returns null once the activity has been collected.
            final InCallActivity parent = this.wrParent.get();
            switch (msg.what) {
                case MSG_ERROR:
                    Utils.logAndToast(parent, TAG, Log.ERROR, (String) msg.obj);
                    break;
                case MSG_INCOMING:
                    Toast.makeText(parent, R.string.incoming_title, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    // 创建call
    private class CreateOutgoingCallTask extends AsyncTask<Void, Void, Call> {
        private boolean callFailed;

        /**
         * Creates the outgoing call on a background thread with the same steps as startCall;
         * onPostExecute, back on the UI thread, assigns a video surface when a call was returned.
         * On a creation error the result is null and the activity is finished.
         */
        @Override
        protected Call doInBackground(Void... params) {
            Call createdCall = null;

            Log.d(TAG, "InCallActivity" + " CreateOutgoingCallTask Setting preview and video view for call " + mPreviewView);
            Log.v(TAG, "Initiate an outgoing " + (mLocalVideo ? "VIDEO " : "") + "call");
            try {
                createdCall = mCallManager.createCall(mCalleeAddress, true, mLocalVideo, InCallActivity.this);
                // You can set the preferred resolution for capture for this call to be any of
                // the PhoneVideoCaptureResolution resolution sizes
                setResolution();
                playRingback();
            } catch (CallCreationWithErrorException e) {
                Log.e(TAG, "Unable to create call", e);
                mMsgHandler.obtainMessage(MSG_ERROR, "Unable to create new call - " + e.getCallCreationError().name()).sendToTarget();
                finish();
            }
            updateCallsList();
            return createdCall;
        }

        /**
         * Skipped when creation failed and the call is null.
         */
        @Override
        protected void onPostExecute(final Call createdCall) {
            if (createdCall != null) {
                if (!mInCallManager.hasVideoBeenAssignedToCurrentCall()) {
                    Log.d(TAG, "CreateOutgoingCallTaskVideo::onPostExecute() - Video Surface has not been assigned to call yet - doing it now.");
                    VideoSurface selectedCallVideoSurface = mInCallManager.getVideoSurfaceForSelectedCall();
                    mInCallManager.assignVideoSurfaceToCall(selectedCallVideoSurface);
                } else {
                    Log.d(TAG, "CreateOutgoingCallTaskVideo::onPostExecute() - Video Surface has already been assigned to call.");
                }
            }
        }
    }

    //================================================================================================================
    private void startAssist(AssistConfigBuilder builder){
        // The UUI has to be set before build(), which turns the builder into the config passed to
        // Assist.startSupport along with a listener broadcaster bound to the application.
        optionallySetUUI(builder);
        Log.e(TAG, "   startAssist:");
        // 启动Liveassist
        Assist.startSupport(builder.build(), getApplication(), new AssistListenerBroadcaster(getApplication()));
    }

    /**
     * 判断是否有UUI数据并且进行绑定
     * @param builder
     */
    private void optionallySetUUI(AssistConfigBuilder builder){
        // A null or empty UUI leaves the builder untouched.
        if (uui != null && !uui.isEmpty()) {
            // Encodes the UUI bytes as lowercase hex, read as one positive number: "AB" gives
            // bytes 0x41 0x42 and so "4142"; leading zero bytes produce no digits.
            String hexUui = String.format("%x", new BigInteger(1, uui.getBytes()));

            builder.setUUI(hexUui);

        }
    }

    /**
     * 初始化LiveAssist
     */
    public void initAssist(){
        // Builds the connection part first so its trust manager can be installed for TLS, then
        // adds the session values and the cobrowse listener and starts support with the same
        // builder.
        AssistConfigBuilder builder = new AssistConfigBuilder(this)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setTrustManager(getDefaultTrustManager())
                .setServerHost(serverHost)
                .setServerPort(serverPort)
                .setConnectSecurely(connectSecurely);

        // This first build only supplies getTrustManager for initTLS; startAssist builds again
        // from the completed builder.
        AssistConfig config = builder.build();
        initTLS(config.getTrustManager());


        // Correlation id and session token come from the Intent and are null if those extras were
        // absent.
        builder.setCorrelationId(mCorrelationId)
                .setSessionToken(mSessionToken)
                .setCobrowseAuthListener(getAssistCobrowseAuthListener());
        startAssist(builder);
    }

    /**
     * Returns the platform's default X509 trust manager.
     */
    private static X509TrustManager getDefaultTrustManager() {
        // Initialising the factory with a null KeyStore loads the system's default trusted
        // certificates; the first X509TrustManager it offers is returned.
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Reached only when the factory offers no X509 trust manager.
        throw new IllegalStateException("No default X509TrustManager available");
    }

    /**
     * Installs the given trust manager as the default for HTTPS connections.
     */
    private void initTLS(TrustManager trustManager) {
        // Builds a TLS context around the single given trust manager, with default key managers
        // and randomness, and makes its socket factory the default for every later
        // HttpsURLConnection in the process that does not set its own.
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = {trustManager};
            ctx.init(null, trustManagers, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            // Either failure leaves the previous default factory in place and shows the failure
            // dialog.
            e.printStackTrace();
            showInitFailedDialog();
        } catch (KeyManagementException e) {
            e.printStackTrace();
            showInitFailedDialog();
        }
    }

    /**
     * 初始化失败提示
     */
    private void showInitFailedDialog() {
        // Error dialog for a failed TLS setup; its only button cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());
        builder.setTitle("Error")
                .setIcon(android.R.drawable.stat_notify_error)
                .setMessage("Failed to initialise Live Assist.")
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Whenever a Cobrowse session is requested by an agent, this method is called with the {@link AssistCobrowseAuthEvent} object
     */
    private AssistCobrowseAuthListener assistCobrowseAuthListener = new AssistCobrowseAuthListener() {

        @Override
        public void onCobrowseRequested(AssistCobrowseAuthEvent event) {
            // The Cobrowse session is automatically accepted
            event.acceptCobrowse();
        }
    };

    /**
     * Returns the {@link AssistCobrowseAuthListener} for managing Cobrowse sessions
     */
    private AssistCobrowseAuthListener getAssistCobrowseAuthListener() {
        return this.assistCobrowseAuthListener;
    }

    //================================================================================================================

    private FloatVideoWindowService mFloatVideoWindowService;
    /**
     * True only between a successful bindService and the matching unbindService in onRestart or
     * onDestroy.
     */
    private boolean mVideoServiceBound;
    /**
     * Connection to the floating video window service
     */
    private ServiceConnection mVideoServiceConnection = new ServiceConnection() {

        // Runs on the main thread after the bind succeeds. The binder is cast to the service's own
        // MyBinder, which works only for a service in this process, and InCallManager builds a
        // small remote view inside the service's layout for the current number of calls, which the
        // service then starts showing.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");

            FloatVideoWindowService.MyBinder binder = (FloatVideoWindowService.MyBinder) service;
            mFloatVideoWindowService = binder.getService();

            int numberofCalls = mInCallManager.getNumberOfActiveCalls();
            View view = mInCallManager.getSmallRemoteView(mCallManager, mFloatVideoWindowService.getShowSmallLayout(),
                    InCallActivity.this, numberofCalls);
            mFloatVideoWindowService.onSurfaceRenderingStarted(view);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

}
