/*
 * Runs one UC session: it passes session start and stop and transport settings to the shared
 * server message manager, creates the phone and AED managers on demand, and passes server and
 * transport events on to the registered listeners. The constructor registers four handlers that
 * map incoming message types to the on... callbacks here. On INITIALISATION_SUCCESS the handler
 * stores the server's SWIFT version with setSwiftVersion before onSessionStarted tells listeners
 * and sends capabilities. That version is kept in a field, so a phone manager created later still
 * receives it. A transport failure ends every current call before listeners get onConnectionLost,
 * and stopSession destroys the phone manager and drops both managers, so the next getPhone or
 * getAED builds fresh ones.
 */
package com.mivotor.fcsdk.android.uc.impl;

import android.content.Context;
import android.util.Log;

import com.mivotor.fcsdk.android.aed.AED;
import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.impl.ServerMessageListenerTargetImpl;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;
import com.mivotor.fcsdk.android.impl.TransportFailureHandler;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.impl.CallImpl;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;
import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCListener;
import com.mivotor.fcsdk.android.uc.impl.handler.GenericErrorHandler;
import com.mivotor.fcsdk.android.uc.impl.handler.InitialisationFailureHandler;
import com.mivotor.fcsdk.android.uc.impl.handler.InitialisationSuccessHandler;
import com.mivotor.fcsdk.android.uc.impl.handler.SystemFailureHandler;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * Implementation of the {@link UC} interface.
 * 
 */
public class UCImpl extends ServerMessageListenerTargetImpl<UCListener>
    implements UC, TransportFailureHandler {

    private static final String TAG = "UCImpl";
    private final Context mApplicationContext;
    /**
     * Created on the first getAED call and set back to null by stopSession.
     */
    private AEDManager mAedManager;
    /**
     * Created on the first getPhone call, destroyed and set to null by stopSession; the other
     * methods skip their call handling while it is null.
     */
    private PhoneImpl mCallManager;
    private final ServerMessageManager mServerMessageManager;

    /**
     * Zero means no version has been received yet; getPhone passes only non-zero values to the
     * phone manager.
     */
    private int swiftVersion = 0;

    /**
     * Held only while getPhone checks for and creates the phone manager, so two concurrent first
     * calls build just one PhoneImpl.
     */
    private final Object lock = new Object();

    /**
     * Create a UCImpl instance.
     * 
     * @param serverMessageManager Server Message Manager.
     * @param context Application context.
     * @param stunServers Collection of ICE STUN servers.
     * @param listener Listener for UC events.
     */
    public UCImpl(ServerMessageManager serverMessageManager, Context context,
        List<String> stunServers, UCListener listener) {
        super(serverMessageManager);
        Log.d(TAG, "Constructor");
        addListener(listener);
        setupHandlers();
        mServerMessageManager = serverMessageManager;
        mApplicationContext = context;
    }

    /**
     * Setup UC message handlers.
     */
    private void setupHandlers() {
        InitialisationSuccessHandler successHandler = new InitialisationSuccessHandler(
            this);
        InitialisationFailureHandler failureHandler = new InitialisationFailureHandler(
            this);
        SystemFailureHandler systemFailureHandler = new SystemFailureHandler(
            this);
        GenericErrorHandler genericErrorHandler = new GenericErrorHandler(
            this);

        // Each key is a message type constant from UCServerMessageBuilder, and each handler calls
        // back into this instance for its type.
        addHandler(UCServerMessageBuilder.MESSAGE_TYPE_INITIALISATION_SUCCESS,
            successHandler);
        addHandler(UCServerMessageBuilder.MESSAGE_TYPE_INITIALISATION_ERROR,
            failureHandler);
        addHandler(UCServerMessageBuilder.MESSAGE_TYPE_SYSTEM_FAILURE,
            systemFailureHandler);
        addHandler(UCServerMessageBuilder.MESSAGE_TYPE_GENERIC_ERROR,
            genericErrorHandler);
    }

    @Override
    public Phone getPhone() {
        synchronized (lock) {
            // Built once and reused by later calls until stopSession clears it.
            if (mCallManager == null) {
                mCallManager = new PhoneImpl(mApplicationContext,
                    mServerMessageManager);
            }
        }

        // The stored version is applied on every call, so a phone created after
        // INITIALISATION_SUCCESS still gets it; zero is skipped, which leaves PhoneImpl's own
        // setting untouched.
        if (swiftVersion != 0) {
            mCallManager.setSwiftVersion(swiftVersion);
        }
        return mCallManager;
    }

    @Override
    public AED getAED() {
        // Built on the first call and reused by later calls until stopSession clears it.
        if (mAedManager == null) {
            mAedManager = new AEDManager(mServerMessageManager);
        }

        return mAedManager;
    }

    @Override
    public void startSession() {
        JSONObject json = UCServerMessageBuilder.createInitialisationMessage();

        // The reply comes back as one of the message types registered in setupHandlers, which ends
        // in onSessionStarted or onSessionNotStarted.
        getServerMessageManager().startWithServerMessage(this, json);
    }

    /**
     * Stop this UC Session.
     */
    @Override
    public void stopSession() {
        Log.d(TAG, "stopSession");
        
        // The transport is stopped before the phone manager is destroyed.
        getServerMessageManager().stop();
        
        if (mCallManager != null) {
            mCallManager.destroy();
        }
        
        // After these are cleared, the next getPhone or getAED builds a new manager; swiftVersion
        // is kept and is applied again to the new phone.
        mAedManager = null;
        mCallManager = null;
    }

    @Override
    public void setNetworkReachable(boolean reachable) {
        // End any calls that are still being set up immediately.
        if (!reachable && mCallManager != null) {
            // The loop runs over a copy, so ending calls does not touch the list being iterated.
            List<Call> calls = new ArrayList<Call>(mCallManager.getCurrentCalls());

            CallImpl thisCall;
            for (Call aCall : calls) {
                // Only calls in one of these five setup states are ended; for example, a call in
                // any other status is skipped here and left to the transport handling.
                if (aCall.getCallStatus() != CallStatus.UNINITIALIZED
                    && aCall.getCallStatus() != CallStatus.SETUP
                    && aCall.getCallStatus() != CallStatus.ALERTING
                    && aCall.getCallStatus() != CallStatus.RINGING
                    && aCall.getCallStatus() != CallStatus.MEDIA_PENDING) {
                    continue;
                }
                thisCall = (CallImpl) aCall;
                thisCall.endOnDisconnect();
            }
        }
        // Reachability is passed on whether or not any calls were ended.
        getServerMessageManager().setNetworkReachable(reachable);
    }

    @Override
    public void setTrustManager(TrustManager trustManager) {
        getServerMessageManager().setTrustManager(trustManager);
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        getServerMessageManager().setHostnameVerifier(hostnameVerifier);
    }

    /**
     * Handle a "transport failure" event.
     */
    @Override
    public void handleTransportFailure() {
        Log.v(TAG, "handleTransportFailure");
        
        // Disconnect any active calls
        if (mCallManager != null) {
            // Unlike setNetworkReachable, every current call is ended here, whatever its status.
            List<Call> calls = new ArrayList<Call>(mCallManager.getCurrentCalls());

            CallImpl thisCall;
            for (Call aCall : calls) {
                thisCall = (CallImpl) aCall;
                thisCall.endOnDisconnect();
            }
        }
        // Notify listeners!
        for (UCListener aListener : listeners()) {
            // Listeners are notified only after all calls have been ended.
            aListener.onConnectionLost();
        }
    }

    /**
     * Called by the message handler once session startup is confirmed.
     */
    public void onSessionStarted() {
        // Listeners hear about the start before the capabilities message goes out on the newly
        // started session.
        for (UCListener aListener : listeners()) {
            aListener.onSessionStarted();
        }

        // Send our capabilities.
        JSONObject json = UCServerMessageBuilder.createCapabilitiesMessage();
        getServerMessageManager().sendServerMessage(json);
    }

    /**
     * Called by the message handler if session initialisation failed.
     */
    public void onSessionNotStarted() {
        for (UCListener aListener : listeners()) {
            aListener.onSessionNotStarted();
        }
    }

    /**
     * Called by the message handler when a system failure is reported.
     */
    public void onSystemFailure() {
        for (UCListener aListener : listeners()) {
            aListener.onSystemFailure();
        }
    }

    /**
     * Called by the message handler when a generic error is reported.
     */
    public void onGenericError(String error, String reason) {
        // error and reason come from the message's errorType and reasonPhrase fields.
        for (UCListener aListener : listeners()) {
            aListener.onGenericError(error, reason);
        }
    }

    @Override
    public void handleTransportRetry(final int attemptNumber,
        final long delayUntilNextAttempt) {
        // The attempt number and delay are passed to each listener unchanged.
        for (UCListener aListener : listeners()) {
            aListener.onConnectionRetry(attemptNumber, delayUntilNextAttempt);
        }
    }

    @Override
    public void handleTransportReestablished() {
        for (UCListener aListener : listeners()) {
            aListener.onConnectionReestablished();
        }
    }
    
    @Override
    public void setUseCookies(boolean useCookies) {
        mServerMessageManager.setUseCookies(useCookies);
    }

    /**
     * Sets the version of the SWIFT protocol used by the server.
     * 
     * @param version SWIFT version.
     */
    public void setSwiftVersion(int version) {
        // The version is stored for phone managers created later, and a phone that already exists
        // gets it at once.
        swiftVersion = version;
        if (mCallManager != null) {
            mCallManager.setSwiftVersion(version);
        }
    }

}
