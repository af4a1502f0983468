/*
 * Runs an assist session for the whole application. startSupport either uses the given session
 * token or posts a login to a background HandlerThread, then hands the new config back to the main
 * looper, where startAssistanceSession registers WebViews, starts correlation-mode screen sharing
 * or a call, shows overlays and marks the session active. A lifecycle callback tracks the current
 * activity and counts resumed activities, hiding overlays and telling internal listeners when the
 * app goes to the background or comes back. endSupport ends the call if there is one and calls
 * stopAssist, which undoes the session state step by step.
 */
package com.mivotor.assist.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.mivotor.assist.sdk.aed.AssistAEDListener;
import com.mivotor.assist.sdk.aed.impl.AssistAEDManager;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.call.CallComponent;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.config.impl.AssistConfigImpl;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;
import com.mivotor.assist.sdk.window.SharedWindowController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AssistCoreImpl implements AssistAEDListener, AssistCore {

    private static final String TAG = AssistCoreImpl.class.getSimpleName();

    private Application application;

    private WindowManager windowManager;

    /**
     * Bound to the main looper; the login result is posted through it so that
     * startAssistanceSession runs on the main thread.
     */
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Config of the most recent session; stopAssist does not clear it, so lifecycle callbacks and
     * later stops still read it after a session ends.
     */
    private AssistConfig lastAssistanceConfig;

    /**
     * True from a completed startAssistanceSession until stopAssist; while true, further starts
     * are refused.
     */
    private boolean isAssistanceActive = false;

    // Added on the socket thread as a session starts, walked on the main thread on activity resume.
    private List<AssistInternalListener> internalListeners = new CopyOnWriteArrayList<>();

    private AssistOverlayManager overlayManager;

    private CallComponent callComponent;

    private WebViewInputElementsListenerManager webViewListenerManager = WebViewInputElementsListenerManager.getInstance();

    private Activity currentActivity;

    /**
     * Set false when the last running activity has paused for 100 ms, and true on any resume.
     */
    private boolean isApplicationActive = true;

    /**
     * True only while endSupport is tearing down; stopAssist sets it back to false as its last
     * step.
     */
    private boolean assistStopping = false;

    // Handler for tasks that must run off the UI thread (e.g. logging in)
    private Handler nonUIThreadHandler;

    /**
     * Wrapper of the listener for the current or pending session; startSupport replaces it only
     * when no session is active.
     */
    private AssistListenerWrapper listener;

    private final LayoutAdjustPanWatcher layoutPanWatcher = new LayoutAdjustPanWatcher();

    private final AssistDocumentShareManagerImpl documentShareManager = new AssistDocumentShareManagerImpl();

    /**
     * Created by each startScreenSharing and set to null in stopAssist; while null, the cobrowse
     * controls only log an error.
     */
    private AssistAEDManager aedManager;

    /**
     * Registers the lifecycle callbacks before anything else, so the current activity is only
     * known for activities created or resumed after this object exists.
     */
    public AssistCoreImpl(Application app) {
        this.application = app;

        application.registerActivityLifecycleCallbacks(new AssistAcitivityLifecycleCallbackHandler());

        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

        Point screenSize = new Point();
        // The display size is read once here and given to the overlay manager.
        windowManager.getDefaultDisplay().getSize(screenSize);

        overlayManager = new AssistOverlayManager(app.getApplicationContext(), screenSize);

        // Login runs on this thread's looper rather than the main thread.
        HandlerThread nonUIThread = new HandlerThread("AssistApplicationThread");
        nonUIThread.start();
        this.nonUIThreadHandler = new Handler(nonUIThread.getLooper());
    }

    @Override
    public boolean isApplicationStopping() {
        return assistStopping;
    }

    @Override
    public void terminate() {
        // Called when the application is terminated; hides the overlays
        overlayManager.dismissOverlays();
    }

    /**
     * Each step is guarded or works on objects created in the constructor, so this can run with no
     * session; the cobrowse listener call comes first, before overlays are dismissed and the
     * connection is closed.
     */
    @Override
    public void stopAssist() {
        // needs to cleanup everything
        Log.i(TAG, "stopAssist() - ending the Assist support.");

        // Notify the AssistCobrowseListener that cobrowse is inactive
        if (lastAssistanceConfig != null) {
            // Because lastAssistanceConfig outlives the session, this also fires on later stops;
            // the default cobrowse listener ignores calls while cobrowse is already inactive.
            lastAssistanceConfig.getCobrowseListener().onCobrowseInactive();
        }

        // clear all the overlays
        overlayManager.dismissOverlays();

        // destroy all annotation draw visitors and clears annotations
        overlayManager.clearAnnotations();

        // Only set after startScreenSharing, so the screen sharing service, connection and
        // document sharing are torn down only in that case.
        if (aedManager != null) {
            aedManager.getAedScreenManager().stopScreenSharingService();
            if(aedManager.hasConnection()){
                aedManager.closeConnection();
            }
            documentShareManager.destroy();
            aedManager = null;
        }

        // Also drops the spotlight overlay added by startAssistanceSession; the next
        // onActivityCreated adds it again.
        internalListeners.clear();
        // Reset the webview listeners
        WebViewInputElementsListenerManager.getInstance().clearWebViewListeners();

        // remove the annotation context from the application
        if (lastAssistanceConfig != null) {
            endAnnotationContext();
        }

        isAssistanceActive = false;

        assistStopping = false;
    }

    /**
     * Destroys the annotation context at once, then reports it ended on the main thread, so the
     * listener receives an already destroyed context; nothing happens when there is no annotation
     * listener or context.
     */
    private void endAnnotationContext() {
        AssistAnnotationOverlay annotationOverlay = overlayManager.getAnnotationsOverlay();

        final AssistAnnotationListener assistAnnotationListener = lastAssistanceConfig.getAnnotationListener();

        if (assistAnnotationListener != null) {
            final AnnotationContextImpl annotationContext = annotationOverlay.getAnnotationContext();
            if (annotationContext != null) {
                annotationContext.destroy();

                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "annotationContext ended callback");
                        assistAnnotationListener.annotationContextEnded(annotationContext);
                    }
                });
            }
        }
    }

    /**
     * The list keeps duplicates: the spotlight overlay is added on every activity creation and on
     * every session start.
     */
    public void addInternalListener(AssistInternalListener listener){
        internalListeners.add(listener);
    }

    /**
     * List.remove(Object) drops only the first matching entry.
     */
    public void removeInternalListener(AssistInternalListener listener){
        internalListeners.remove(listener);
    }

    /**
     * Serialises the map as a JSON object with exactly the keys username and password; their order
     * follows the HashMap and is not fixed.
     */
    private String getAssistLoginCredentials() {
        HashMap<String, String> credentials = new HashMap<>();

        // These are currently not used, but the format needs to be sent
        credentials.put("username", "user_not_used");
        credentials.put("password", "password_not_used");

        return new JSONObject(credentials).toString();
    }

    @Override
    public AssistDocumentShareManagerImpl getDocumentShareManager() {
        return documentShareManager;
    }

    /**
     * This object is passed twice as it is both the AssistCore and the AssistAEDListener; the
     * correlation id is the connection topic, which after a login is the user id returned by it.
     */
    @Override
    public void startScreenSharing(AssistConfig config,List<SharedWindowController> sharedWindowControllers) {
        aedManager = new AssistAEDManager(this, this, config, listener);
        documentShareManager.setAedManager(aedManager);
        String topicId = config.getCorrelationId();
        aedManager.connect(topicId, sharedWindowControllers);
    }

    private boolean isCorrelationMode(AssistConfig config){
        // A null or empty agent name means correlation mode (screen sharing only); any non-empty
        // name means a call is started.
        return config.getAgentName() == null || config.getAgentName().isEmpty();
    }

    /**
     * Runs on the main thread when reached through login, otherwise on the caller's thread; it
     * needs currentActivity, which is set by the lifecycle callbacks.
     */
    private void startAssistanceSession(AssistConfig config, AssistListenerWrapper startListener) {
        // A second start during an active session is reported as SESSION_IN_PROGRESS to its own
        // listener and changes no session state.
        if (isAssistanceActive) {
            // If we are already in assistance, report an error
            startListener.onSupportError(AssistErrorListener.AssistError.SESSION_IN_PROGRESS);

        } else {
            this.listener = startListener;
            // Register the WebViews of the current content view
            View contentView = ScreenHelper.getContentView(currentActivity);
            // Every WebView below the content view is registered, so input elements in pages shown
            // before the first resume of the session are covered.
            if (contentView instanceof ViewGroup) {
                List<View> views = new ArrayList<>();
                ScreenHelper.getChildrenOfView((ViewGroup) contentView, views);
                for (View view : views) {
                    if (view instanceof WebView) {
                        WebView webView = (WebView) view;
                        this.webViewListenerManager.addSupportedWebView(webView);
                    }
                }
            }

            boolean isCorrelationMode= isCorrelationMode(config);
            if(isCorrelationMode){
                startScreenSharing(config, new ArrayList<SharedWindowController>());
            }else{
                // The call component gets lifecycle callbacks too; endSupport unregisters it, but
                // only when the session is in call mode.
                this.callComponent = new CallComponent(application.getApplicationContext(), this);
                application.registerActivityLifecycleCallbacks(callComponent);
                this.callComponent.startCall(config, this.overlayManager, this.listener);
            }

            overlayManager.showOverlays();
            if (overlayManager.getSpotlightOverlay() != null) {
                // Lets the spotlight overlay receive leave, return and activity change events.
                addInternalListener(overlayManager.getSpotlightOverlay());
            }
            // Both are set only after the session has started, so a failure reported earlier in
            // this method leaves the core inactive.
            lastAssistanceConfig = config;
            isAssistanceActive = true;
        }
    }

    @Override
    public void startSupport(final AssistConfig config, AssistListener listener) {
        final AssistListenerWrapper startListener = new AssistListenerWrapper(config, listener);
        // A running session keeps its own listener; this one takes over when its session starts.
        if (!isAssistanceActive) {
            this.listener = startListener;
        }

        // Without a session token the login runs first; with one, the session starts at once on
        // the calling thread.
        if (config.getSessionToken() == null) {
            // If the token is not there, we have to generate an Assist session before starting the call
            nonUIThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    AssistLoginManager.login(config, getAssistLoginCredentials(), new AssistLoginListener() {
                        @Override
                        public void onLoginSuccess(String token, String userId) {
                            // Builds a new config from the given one, so the caller's config keeps
                            // a null token and only the copy gets the token and correlation id.
                            AssistConfigBuilder configBuilder = new AssistConfigBuilder(getApplicationContext(), config);
                            final AssistConfigImpl modifiedConfig = (AssistConfigImpl) configBuilder.build();
                            modifiedConfig.setSessionToken(token);
                            modifiedConfig.setCorrelationId(userId);

                            // At this point we have a token which we can use to continue starting support
                            uiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startAssistanceSession(modifiedConfig, startListener);
                                }
                            });
                        }

                        @Override
                        public void onLoginFailure(String errorMessage) {
                            Log.e(TAG, "Failed to create consumer session [" + errorMessage + "]");
                            // Reported on the thread that delivers the login callback, without
                            // touching any session state.
                            startListener.onSupportError(AssistErrorListener.AssistError.SESSION_CREATION_FAILURE);
                        }
                    });
                }
            });

        } else {
            // If here we already have config parameters, we can start immediately
            startAssistanceSession(config, startListener);
        }
    }

    @Override
    public void endSupport() {

        assistStopping = true;

        // isAssistanceActive is tested first, so lastAssistanceConfig is non-null when
        // isCorrelationMode reads it.
        if(this.isAssistanceActive && !isCorrelationMode(lastAssistanceConfig)) {
            this.callComponent.endCall();
            application.unregisterActivityLifecycleCallbacks(callComponent);
        }

        stopAssist();

        // Reported even when no session was active, once a listener has been given.
        if (listener != null) {
            // The listener stays set after stopAssist, so every later endSupport reports
            // onSupportEnded(true) again.
            listener.onSupportEnded(true);
        }
    }

    @Override
    public Class getAssistServiceClass() {
        return AssistService.class;
    }

    @Override
    public AssistOverlayManager getOverlayManager() {
        return overlayManager;
    }

    @Override
    public WindowManager getWindowManager() {
        return windowManager;
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public Context getApplicationContext() {
        return application.getApplicationContext();
    }


    /**
     * numOfRunning counts resumed activities: it rises at once on resume and falls 100 ms after
     * pause. Example: A resumed (0 to 1); A pauses and B resumes within 100 ms, so B sees 1 and
     * raises it to 2, and the delayed pause of A then sees 2 and leaves it at 1 with no leave
     * event. Pressing home pauses B, and 100 ms later the count is 1, so overlays hide,
     * onApplicationLeft fires and the count falls to 0.
     */
    private final class AssistAcitivityLifecycleCallbackHandler implements Application.ActivityLifecycleCallbacks {
        int numOfRunning = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // Setting the activity on creation gives startAssistanceSession a content view even
            // before the first resume.
            currentActivity = activity;
            Log.i(TAG, "onActivityCreated()");

            // If agent cobrowse dialog is still displayed, restore it (e.g., orientation change)
            if (lastAssistanceConfig != null) {
                // Only the default listener implementation has its dialog shown again for the new
                // activity.
                AssistAgentCobrowseListener listener = lastAssistanceConfig.getAgentCobrowseListener();
                if (listener instanceof AssistAgentCobrowseListenerDefaultImpl) {
                    ((AssistAgentCobrowseListenerDefaultImpl)listener).showDialog();
                }
            }

            // ensures that this is called with the new activity
            overlayManager.init();

            // Paired with the removal in onActivityDestroyed.
            addInternalListener(overlayManager.getSpotlightOverlay());

            // The watcher follows the latest created activity and provides
            // getKeyboardAdjustPanYOffset.
            layoutPanWatcher.setupLayoutPannedWatcher(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            layoutPanWatcher.endWatch();

            // The handler uses the looper of the thread running the callback and runs the work 100
            // ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (numOfRunning ==0 ) {
                        // Application here becomes invisible
                    }

                    // clear all the drawings
                    if (isAssistanceActive) {
                        // destroy all annotation draw visitors and clears annotations
                        overlayManager.clearAnnotations();
                    }

                    // Unregister the listener
                    if( overlayManager.getSpotlightOverlay() != null) {
                        // Removes a single entry per destroyed activity.
                        removeInternalListener(overlayManager.getSpotlightOverlay());
                    }
                }
            }, 100);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The 100 ms delay lets the next activity's resume raise the count first, so switching
            // activities inside the app is not taken for leaving it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A count of 1 after the delay means no other activity was resumed meanwhile,
                    // so the app is in the background.
                    if(numOfRunning == 1) {
                        overlayManager.hideOverlays();

                        // we're in a background
                        isApplicationActive = false;

                        for (AssistInternalListener listener : internalListeners) {
                            listener.onApplicationLeft();
                        }
                    }
                    numOfRunning--;
                }
            }, 100);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, "onActivityResumed");
            currentActivity = activity;
            isApplicationActive = true;

            View contentView = ScreenHelper.getContentView(currentActivity);

            // All WebViews are cleared and only those of the resumed content view are registered
            // again.
            webViewListenerManager.clearWebViewsAndListeners();
            if (contentView instanceof ViewGroup) {
                List<View> views = new ArrayList<>();
                ScreenHelper.getChildrenOfView((ViewGroup) contentView, views);
                for (View view : views) {
                    if (view instanceof WebView) {
                        WebView webView = (WebView) view;
                        webViewListenerManager.addSupportedWebView(webView);
                    }
                }
            }

            if (isAssistanceActive) {
                // The count is read before the increment below, so 0 means the first resume or a
                // return from the background.
                final int active = numOfRunning;
                if (active == 0) {
                    overlayManager.showOverlays();
                    for (AssistInternalListener listener : internalListeners) {
                        listener.onApplicationReturned();
                    }
                }
                // Annotations are cleared on every resume while a session is active, including
                // moves between activities.
                overlayManager.clearAnnotations();
            }

            // Every internal listener hears of each resumed activity, whether or not a session is
            // active.
            for (AssistInternalListener listener : internalListeners) {
                listener.onActivityChanged(currentActivity);
            }

            // Count the resumed activity as running
            numOfRunning++;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
    }


    @Override
    public void onOpened() {
        Log.e(TAG, "AssistTransportObserverImpl::onTransportOpened called.");
    }

    @Override
    public void onAssistMessage(byte[] message) {
        Log.i(TAG, "AssistTransportObserverImpl::onAssistMessage called.");
    }

    @Override
    public boolean isApplicationActive() {
        return isApplicationActive;
    }

    @Override
    public int getKeyboardAdjustPanYOffset() {
        return layoutPanWatcher.getLayoutPannedYOffset();
    }

    /**
     * The cobrowse controls act only while an AED manager with a screen manager exists; otherwise
     * they log an error and do nothing.
     */
    @Override
    public void allowCobrowseForAgent(Agent agent) {
        AssistAEDScreenManager screenManager = getAedScreenManager();
        if (screenManager != null) {
            screenManager.allowCobrowseForAgent(agent);
        } else {
            Log.e(TAG, "Unable to allow Agent for cobrowse - Not in session");
        }
    }

    @Override
    public void disallowCobrowseForAgent(Agent agent) {
        AssistAEDScreenManager screenManager = getAedScreenManager();
        if(screenManager != null) {
            screenManager.disallowCobrowseForAgent(agent);
        } else {
            Log.e(TAG, "Unable to disallow Agent for cobrowse - Not in session");
        }
    }

    @Override
    public void pauseCobrowse() {
        AssistAEDScreenManager screenManager = getAedScreenManager();
        if(screenManager != null) {
            screenManager.pauseCobrowse();
        } else {
            Log.e(TAG, "Unable to pause cobrowse - Not in session");
        }
    }

    @Override
    public void resumeCobrowse() {
        AssistAEDScreenManager screenManager = getAedScreenManager();
        if(screenManager != null) {
            screenManager.resumeCobrowse();
        } else {
            Log.e(TAG, "Unable to pause cobrowse - Not in session");
        }
    }

    @Override
    public void sendConsumerEndSupport() {
        // Outside screen sharing this does nothing and logs nothing.
        if (aedManager != null) {
            aedManager.sendConsumerEndSupportMessage();
        }
    }

    /**
     * Returns null when either the AED manager or its screen manager is missing, logging which
     * one.
     */
    private AssistAEDScreenManager getAedScreenManager() {
        AssistAEDScreenManager aedScreenManager = null;
        if (aedManager == null) {
            Log.e(TAG, "AED manager is null");
        } else {
            aedScreenManager = aedManager.getAedScreenManager();

            if (aedScreenManager == null) {
                Log.e(TAG, "AED screen manager is null");
            }
        }

        return aedScreenManager;
    }
}
