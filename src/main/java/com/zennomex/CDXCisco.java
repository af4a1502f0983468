/*
 * Exposes a Cordova action that starts a remote support session with an agent through the Assist
 * SDK. Each call stores the caller's parameters and fires a gateway session request and a two-step
 * short-code request, whose replies fill sessionId, correlationId and sessionToken. It then shows
 * a dialog whose two items either open InCallActivity or start co-browsing with the short code.
 * Permission and overlay checks run on pool threads and block on a shared CountDownLatch that the
 * UI-thread result callbacks release. The active flag marks a running session; startAssist sets it
 * and the end and error paths clear it.
 */
package com.zennomex;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthEvent;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthListener;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.core.AssistErrorEvent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDXCisco extends CordovaPlugin {

    /**
     * Bundle key under which onSaveInstanceState stores the active flag and
     * onRestoreStateForActivityResult reads it back.
     */
    private static final String SAVE_ACTIVE = "save_active";

    /**
     * Request code for the runtime permission request made in permissionGranted.
     */
    private static final int LIVE_ASSIST_PERMISSION_REQ_CODE = 1;
    /**
     * Request code for the overlay settings screen; onActivityResult acts only on this code.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 2;

    /**
     * The %s receives the comma-joined labels of the refused permissions, e.g. "Camera,
     * Microphone".
     */
    private static final String PERMISSION_DENIED_TOAST =
            "You didn't grant permission to %s that will be needed to continue the support session.";

    /**
     * Maps permission names to short labels for the refusal toast; filled once in the static block
     * at the end and read-only afterwards.
     */
    private static final Map<String, String> PERMISSION_LABELS;

    private String TAG = "CDXCisco";
    /**
     * Agent address from the caller's arguments; used as the agent name and as the in-call
     * screen's address.
     */
    private String destination;
    /**
     * Set asynchronously by getSession's reply; while it is empty, item 0 of the options dialog
     * stops with a toast.
     */
    private String sessionId;
    /**
     * Host from the arguments, used both for the gateway URL and for the Assist config, together
     * with the fixed port set in execute.
     */
    private String serverHost;
    private int serverPort;
    /**
     * First set from the arguments, then overwritten with the cid returned by the short-code
     * consumer request.
     */
    private String correlationId;
    /**
     * Filled only by the short-code consumer reply; item 1 of the dialog starts Assist only when
     * this is non-empty.
     */
    private String sessionToken;
    private String websiteAddress;
    /**
     * Raw user-to-user data from the arguments; hex-encoded in optionallySetUUI before it reaches
     * the SDK.
     */
    private String uui;
    /**
     * Parsed with Boolean.valueOf, so only a case-insensitive "true" turns the speakerphone on;
     * execute sets it to "true".
     */
    private String AUDIO_OUTPUT_KEY;
    /**
     * True while a support session runs; taps on the options dialog are ignored while it is set.
     */
    private AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Must match a constant name of AssistMediaMode, because mediaMode passes it to valueOf, which
     * throws on any other text.
     */
    private String MEDIA_MODE_KEY = "TWO_WAY_VOICE_AND_VIDEO";
    /**
     * Callback of the latest execute call; startAssist, the error listeners and the short-code
     * flow send their success or error to it.
     */
    public CallbackContext callbackContext;
    /**
     * The dialog currently on screen, either the options or the short code; several paths dismiss
     * it before showing something else.
     */
    private AlertDialog mAlertDialog;
    private boolean connectSecurely;
    private AudioManager audioManager;
    /**
     * Volley queue created lazily by sharedRequestQueue and stopped in onDestroy.
     */
    private RequestQueue mRequestQueue;

    // for Android 6.0
    private java.util.concurrent.CountDownLatch latch;
    /**
     * One-shot results written by the result callbacks just before they release the latch. The
     * waiting method resets each to false after reading a true, so every wait starts from a
     * refusal.
     */
    private boolean permissionGranted = false;
    private boolean overlayGranted = false;

    /**
     * Handles the two support broadcasts registered in initialize. An ended session reports who
     * ended it and clears active. An error reads the error type and message extras and shows a
     * toast.
     */
    private final BroadcastReceiver assistListenerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String aciton = intent.getAction();

            Log.i(TAG, "onReceive action: " + aciton);
            // The end extra defaults to false, so a broadcast without it is reported as ended by
            // the agent.
            if (aciton.equals("com.mivotor.assist.sample.SUPPORT_ENDED")) {
                boolean endInitiatedLocally = intent.getBooleanExtra("endIntiatedLocally", false);
                supportEnded(endInitiatedLocally);
            } else if (aciton.equals("com.mivotor.assist.sample.SUPPORT_ERROR")) {
                com.mivotor.assist.sdk.core.AssistError errorType =
                        (com.mivotor.assist.sdk.core.AssistError) intent.getSerializableExtra("ERROR_TYPE");
                String errorMessage = intent.getStringExtra("ERROR_MESSAGE");

                Log.i(TAG, "support error type: " + errorType.name() + ", error message: " + errorMessage);
                supportError(errorMessage);
            }
        }
    };

    /**
     * Filter for exactly the two actions onReceive handles; any other action never reaches it.
     */
    private static IntentFilter makeAssistListenerReceiverFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivotor.assist.sample.SUPPORT_ENDED");
        intentFilter.addAction("com.mivotor.assist.sample.SUPPORT_ERROR");

        return intentFilter;
    }

    /**
     * Registers the receiver on the activity for the plugin's lifetime; onDestroy unregisters it
     * from the same activity, so the two calls must stay paired.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.i(TAG, "  initialize");

        this.cordova.getActivity().registerReceiver(assistListenerReceiver, makeAssistListenerReceiverFilter());
    }

    /**
     * Entry point from JavaScript; the action name is not examined, so every action runs the same
     * flow. The first argument must be an object with destination, serverAddress, correlationId,
     * websiteAddress and uui strings; a missing key sends the JSON error to the callback and stops
     * before any dialog. Otherwise it fires the gateway and short-code requests, both
     * asynchronous, shows the options dialog on the UI thread and turns on the speakerphone. It
     * returns true on every path, so Cordova never treats the action as unknown.
     */
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) {

        this.callbackContext = callbackContext;
        Log.i(TAG, "execute");
        try {
            JSONObject json = args.getJSONObject(0);
            this.destination = json.getString("destination");
            this.serverHost = json.getString("serverAddress");
            this.correlationId = json.getString("correlationId");
            this.websiteAddress = json.getString("websiteAddress");
            this.serverPort = 8080;
            this.uui = json.getString("uui");

            String url = "http://" + serverHost + ":" + serverPort + "/gateway/sessions/session";
            JSONObject jsonObject = getJson();
            // Returns at once; sessionId is filled later by the reply.
            getSession(url, jsonObject);

            // Also asynchronous; the short-code flow fills correlationId and sessionToken when
            // both of its requests complete.
            startScreenShare();

            Log.i(TAG, "json:      " + json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
            return true;
        }


        // Must be set before setUpAudioOutput, because configureAudio reads it; "true" selects the
        // speakerphone.
        this.AUDIO_OUTPUT_KEY = "true";

        // The dialog must be built on the UI thread, and execute is not guaranteed to run there.
        cordova.getActivity().runOnUiThread(this::startSupport);

        setUpAudioOutput();

        return true;
    }

    /**
     * Set up the volume control stream
     */
    private void setUpAudioOutput() {
        // Routes the hardware volume keys to the voice-call stream while this activity is in
        // front.
        cordova.getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        configureAudio(true);
    }

    /**
     * Wrapper so that execute can hand a method reference to runOnUiThread.
     */
    private void startSupport() {

        showAssistOptions(this.correlationId, this.destination);
    }

    /**
     * Checks the permissions for the configured media mode and the overlay right on a pool thread,
     * because both checks may block on the latch until the UI thread delivers the result. Only
     * when both succeed does it start Assist on the UI thread with the given correlation id and
     * agent name.
     */
    private void startCall(final String correlationId, final String destination) {

        this.cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {

                if (permissionGranted(permissionsNeeded(mediaMode())) && overlayGranted()) {

                    CDXCisco.this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startAssist(getHostAwareBuilder()
                                    .setCorrelationId(correlationId)
                                    .setAgentName(destination));
                        }
                    });
                }
            }
        });
    }

    /**
     * Ends the SDK session first, then clears active; compareAndSet leaves the flag alone if it
     * was already false.
     */
    private void stopSupport() {

        Assist.endSupport();

        active.compareAndSet(true, false);
    }

    /**
     * Shows the two-item options dialog. Item 0 requests storage, camera, microphone and the
     * overlay right, then opens InCallActivity with the session data. Item 1 shows the short code
     * and starts Assist for co-browsing with the stored session token. Both items read fields that
     * execute's asynchronous requests fill, so an early tap finds them empty.
     */
    private void showAssistOptions(final String correlationId, final String destination) {

        String[] item = new String[]{"请求坐席支持，然后共享", "已经在通话中，现在共享"};

        mAlertDialog = new AlertDialog.Builder(this.cordova.getActivity())
                .setTitle("共享我的屏幕到坐席")
                .setItems(item, new DialogInterface.OnClickListener() {

                    // Starts the media-mode flow before dismissing the dialog; startCall returns
                    // at once because its work runs on the pool.
                    private void startCallDismissDialog(DialogInterface dialog) {

                        startCall(correlationId, destination);

                        dialog.dismiss();
                    }

                    public void onClick(DialogInterface dialog, int which) {

                        // While a session runs, taps do nothing, so a second session cannot start
                        // over the first.
                        if (!active.get()) {

                            switch (which) {
                                case 0:

                                    // Asking for a permission or the overlay right waits on a latch that the
                                    // UI thread releases, so only then does the request leave the UI thread.
                                    Runnable requestSupport = () -> {
                                    // Each check asks only for a permission still missing; one
                                    // already granted yields an empty array and passes without
                                    // waiting. Any refusal or a missing overlay right ends the
                                    // runnable without a message from here.
                                    if (permissionGranted(permissionsNeeded(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) &&
                                            permissionGranted(permissionsNeeded(android.Manifest.permission.CAMERA)) &&
                                            permissionGranted(permissionsNeeded(android.Manifest.permission.RECORD_AUDIO)) &&
                                            permissionGranted(permissionsNeeded(android.Manifest.permission.CAMERA)) && overlayGranted()) {
                                        Log.i("uui", " correlationId==" + correlationId);
                                        // sessionId comes from getSession and sessionToken from
                                        // the short-code flow. If either reply has not yet
                                        // arrived, or an argument was empty, a toast is posted to
                                        // the UI thread and nothing starts.
                                        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(destination) ||
                                                TextUtils.isEmpty(uui) ||
                                                TextUtils.isEmpty(correlationId) ||
                                                TextUtils.isEmpty(sessionToken)) {
                                            cordova.getActivity().runOnUiThread(() -> Toast.makeText(cordova.getActivity(), "sessionId或者用户名获取为空，请检查参数", Toast.LENGTH_SHORT).show());
                                            return;
                                        }

                                        // InCallActivity reads these extras under these exact
                                        // keys; the port is stored as an int.
                                        Intent i = new Intent(CDXCisco.this.cordova.getActivity(), InCallActivity.class);
                                        i.putExtra("_session_id", sessionId);        /* SessionID */
                                        i.putExtra("_address", destination); /* Agent ID */
                                        i.putExtra("uui", uui);
                                        i.putExtra("correlationId", correlationId);
                                        i.putExtra("session-token", sessionToken);
                                        i.putExtra("serverHost", serverHost);
                                        i.putExtra("serverPort", serverPort);
                                        i.putExtra("connectSecurely", connectSecurely);
                                        cordova.getActivity().startActivity(i);
                                    }
                                    };
                                    // The runnable leaves the UI thread only when something must
                                    // be asked for on Android 6.0 or later. Otherwise every check
                                    // returns without waiting, so running it inline on the UI
                                    // thread cannot block. E.g. with all three permissions granted
                                    // and overlays allowed, the length is 0 and canDrawOverlays is
                                    // true, so it runs here.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (permissionsNeeded(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO).length > 0
                                            || !Settings.canDrawOverlays(cordova.getActivity()))) {
                                        cordova.getThreadPool().execute(requestSupport);
                                    } else {
                                        requestSupport.run();
                                    }

                                    break;
                                case 1:
                                    // Replaces the options dialog with the stored short code,
                                    // which is null until startScreenShare's first reply arrives.
                                    showShortCode(getShortCode());
                                    // Assist starts only once the consumer reply has stored a
                                    // token; with an empty token only the code is shown.
                                    if (!TextUtils.isEmpty(sessionToken)) {
                                        // Reads the correlationId field, which the consumer reply
                                        // overwrote with the server's cid, rather than the value
                                        // captured when the dialog was built.
                                        cordova.getActivity().runOnUiThread(() -> startAssist(getHostAwareBuilder()
                                                .setCorrelationId(CDXCisco.this.correlationId)
                                                .setSessionToken(sessionToken)
                                                .setCobrowseAuthListener(getAssistCobrowseAuthListener())));
                                    }
                                    break;

                            }
                        }
                    }
                })
                .setNegativeButton("不需要帮助", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Obtains a short code in two chained requests once storage permission and the overlay right
     * are granted on a pool thread. On the UI thread it builds the Assist config and installs its
     * trust manager as the default for HttpsURLConnection. It then sends a PUT that creates a
     * short code and stores it on the application, and a GET with that code whose cid and
     * session-token go into the fields. A failing reply or a missing key shows an error dialog; a
     * missing shortCode also reports the error to the callback.
     */
    private void startScreenShare() {
        Log.e("jsmith", "   startScreenShare");
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                if (permissionGranted(permissionsNeeded(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) && overlayGranted()) {

                    CDXCisco.this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AssistConfigBuilder builder = getHostAwareBuilder();

                            AssistConfig config = builder.build();

                            /* it's needed when connects to the secure server */
                            initTLS(config.getTrustManager());

                            // Shared with getSession; both add their requests from the UI thread,
                            // so the lazy creation is not raced.
                            RequestQueue requestQueue = sharedRequestQueue();

                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                    Request.Method.PUT,
                                    config.getAssistServerAddr() + "/assistserver/shortcode/create",
                                    null,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {

                                            try {
                                                setShortCode(response.getString("shortCode"));

                                                JsonObjectRequest jsonObjectRequest =
                                                        new JsonObjectRequest(
                                                                Request.Method.GET,
                                                                config.getAssistServerAddr() + "/assistserver/shortcode/consumer?appkey=" + getShortCode(),
                                                                null,
                                                                new Response.Listener<JSONObject>() {
                                                                    @Override
                                                                    public void onResponse(JSONObject response) {
                                                                        try {
                                                                            // Overwrites the correlation id taken from execute's
                                                                            // arguments.
                                                                            correlationId = response.getString("cid");
                                                                            sessionToken = response.getString("session-token");
                                                                            Log.i("correlationId.sessionToken", "correlationId==" + correlationId + " sessionToken==" + sessionToken);
                                                                        } catch (JSONException e) {
                                                                            showErrorDialog("Failed to start co-browse");
                                                                        }
                                                                    }
                                                                },
                                                                shortCodeErrorListener);

                                                // The consumer request is sent only after the create
                                                // reply, because it needs the new code as its
                                                // appkey.
                                                requestQueue.add(jsonObjectRequest);

                                            } catch (JSONException e) {
                                                if (callbackContext != null) {
                                                    callbackContext.error("Failed to start co-browse");
                                                }
                                                showErrorDialog("Failed to start co-browse");
                                            }
                                        }
                                    }, shortCodeErrorListener);

                            requestQueue.add(jsonObjectRequest);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns whether the app may draw over other apps, asking the user if not. On Android 6.0 or
     * later with the right missing, it shows a toast, opens the system overlay settings for this
     * package and blocks on a fresh latch until onActivityResult records the outcome, so it must
     * not run on the UI thread. Below 6.0 no branch sets grant to false, so the result is true;
     * the brand branches only open a settings screen.
     */
    private boolean overlayGranted() {
        boolean grant = true;

        String brand = Build.BRAND;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(cordova.getActivity())) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(cordova.getActivity(), "请打开悬浮窗权限", Toast.LENGTH_SHORT).show();
                    }
                });

                // For one device brand, the vendor's own security screen is opened too, before the
                // standard overlay screen.
                if (brand.equalsIgnoreCase("Meizu")) {
                    gotoMeizuPermission();
                }

                // Created before the request is posted, so that the countDown in onActivityResult
                // or in the catch below always finds this latch.
                latch = new CountDownLatch(1);
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        cordova.startActivityForResult(CDXCisco.this, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + cordova.getActivity().getPackageName())), OVERLAY_PERMISSION_REQ_CODE);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "overlay permission request failed.", e);
                        overlayGranted = false;
                        latch.countDown();
                    }
                });

                try {
                    if (latch != null) {
                        latch.await();
                    }
                } catch (InterruptedException e) {
                    if (callbackContext != null) {
                        callbackContext.error(e.toString());
                    }
                    Log.e(TAG, "overlay granting failed.", e);
                }

                // Consumes the flag so that the next call starts from false.
                if (overlayGranted) {
                    grant = true;
                    overlayGranted = false;
                } else {
                    grant = false;
                }
            }

        } else {
            if (brand.equalsIgnoreCase("Meizu")) {

                if (!checkFloatWindowPermission(cordova.getActivity())) {
                    gotoMeizuPermission();
                }

            } else if (brand.equalsIgnoreCase("Xiaomi")) {

            } else {
                grant = true;
            }
        }
        return grant;
    }

    /**
     * Saves active so a session in progress survives activity recreation; the parent's bundle, if
     * any, is merged in.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(SAVE_ACTIVE, this.active.get());
        if (super.onSaveInstanceState() != null) {
            bundle.putAll(super.onSaveInstanceState());
        }
        return bundle;
    }

    /**
     * Restores active from the key written above; a null state leaves the flag as it was.
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        super.onRestoreStateForActivityResult(state, callbackContext);
        if (state != null) {
            this.active.set(state.getBoolean(SAVE_ACTIVE));
        }
    }

    /**
     * Here it is reached only from overlayGranted below Android 6.0; below 4.4 it returns true
     * without checking.
     */
    public boolean checkFloatWindowPermission(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result = checkOp(context, 24);// AppOpsManager.OP_SYSTEM_ALERT_WINDOW
        }
        return result;
    }

    /**
     * Calls AppOpsManager.checkOp through reflection with the calling uid and this package. It
     * returns true only for MODE_ALLOWED; any reflection failure is logged and yields false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean checkOp(Context context, int op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Method method = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);

                Integer mode = (Integer) method.invoke(manager,
                        op, Binder.getCallingUid(),
                        context.getPackageName());

                if (mode == AppOpsManager.MODE_ALLOWED) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("checkOp", Log.getStackTraceString(e));
            }
        } else {
            Log.e("checkOp", "Below API 19 cannot invoke!");
        }
        return false;
    }

    /**
     * Opens a vendor security screen for this package by its action name; if no activity handles
     * it, the exception is printed and nothing else happens.
     */
    private void gotoMeizuPermission() {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", this.cordova.getActivity().getPackageName());
        try {
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any open dialog with a non-cancelable one showing the code, so only its button
     * closes it. It is stored in mAlertDialog so that later paths can dismiss it.
     */
    private void showShortCode(final String shortCode) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        Log.e("jsmith", "showShortCode");
        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        builder.setTitle("将以下短码告诉你的坐席");
        builder.setMessage(shortCode);
        builder.setCancelable(false);
        builder.setNegativeButton("不需要帮助", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Turns the speakerphone on or off according to AUDIO_OUTPUT_KEY
     *
     * @param defaultValue unused
     */
    private void configureAudio(boolean defaultValue) {

        // The audio manager is fetched once and then reused.
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        }

        // E.g. "true" gives true and a null key gives false, since Boolean.valueOf(String) accepts
        // only a case-insensitive "true".
        Boolean options = Boolean.valueOf(this.AUDIO_OUTPUT_KEY);
        this.audioManager.setSpeakerphoneOn(options);
    }

    /**
     * Reports success to the JavaScript callback before the SDK starts, so a later failure from
     * the error listener follows an earlier success. It then sets speaker output, media mode and
     * the optional UUI, marks active, and hands the built config to the SDK together with a
     * broadcaster on the application context.
     */
    private void startAssist(AssistConfigBuilder builder) {

        if (callbackContext != null) {
            callbackContext.success();
        }

        configureAudio(false);

        builder.setMediaMode(mediaMode());

        optionallySetUUI(builder);

        // Set before startSupport, so taps on the options dialog are refused from this point on.
        active.compareAndSet(false, true);

        Log.e(TAG, "   startAssist:");
        Assist.startSupport(builder.build(), cordova.getActivity().getApplication(),
                new AssistListenerBroadcaster(cordova.getActivity().getApplicationContext()));

    }

    /**
     * Records whether the overlay right is now held, with a toast when it is still missing, and
     * then releases the latch that overlayGranted waits on. It handles only the overlay request
     * code, and only on Android 6.0 or later.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult==" + requestCode);
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(cordova.getActivity())) {
                    Toast.makeText(cordova.getActivity(), "需要悬浮窗权限", Toast.LENGTH_LONG).show();
                    overlayGranted = false;
                } else {
                    overlayGranted = true;
                }

                latch.countDown();
            }
        }
    }

    /**
     * Collects the labels of refused permissions by pairing each result with the name at the same
     * index; a permission that has no label adds null.
     */
    private List<String> refusedPermissions(String permissions[], int[] grantResults) {
        List<String> refusedPermissions = new ArrayList<String>();

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refusedPermissions.add(PERMISSION_LABELS.get(permissions[i]));
            }
        }

        return refusedPermissions;
    }

    /**
     * Delivered on the UI thread after cordova.requestPermissions. permissionGranted becomes true
     * only when every requested permission was granted, and the latch is counted down in both
     * cases so the waiting pool thread resumes.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        LOG.e(TAG, "onRequestPermissionResult");
        List<String> refusedPermissions = refusedPermissions(permissions, grantResults);

        if (refusedPermissions.size() > 0) {
            Toast.makeText(this.cordova.getActivity(), String.format(PERMISSION_DENIED_TOAST, TextUtils.join(", ", refusedPermissions)), Toast.LENGTH_LONG)
                    .show();
        } else {
            permissionGranted = true;
        }

        latch.countDown();
    }

    /**
     * Hex-encodes the UUI's bytes in the platform charset; e.g. "AB" gives bytes 0x41 0x42 and the
     * string "4142". Signum 1 makes BigInteger read the bytes as unsigned, and %x writes no
     * leading zeros, so a first byte below 0x10 comes out as one digit. A null or empty UUI leaves
     * the builder unchanged.
     */
    private void optionallySetUUI(AssistConfigBuilder builder) {

        if (uui != null && !uui.isEmpty()) {
            String uuiHexString = String.format("%x", new BigInteger(1, uui.getBytes()));
            builder.setUUI(uuiHexString);
        }
    }

    /**
     * The short code lives on the application object, which must be a CiscoApplication or the cast
     * throws; null clears it.
     */
    private void setShortCode(final String shortCode) {

        ((CiscoApplication) this.cordova.getActivity().getApplication()).setShortCode(shortCode);
    }

    private String getShortCode() {

        return ((CiscoApplication) this.cordova.getActivity().getApplication()).getShortCode();
    }

    /**
     * Returns the single listener held in a field, so every co-browse start shares it.
     */
    private AssistCobrowseAuthListener getAssistCobrowseAuthListener() {

        return assistCobrowseAuthListener;
    }

    /**
     * Resolved from MEDIA_MODE_KEY on each call; with the current value it is
     * TWO_WAY_VOICE_AND_VIDEO.
     */
    private AssistMediaMode mediaMode() {

        return AssistMediaMode.valueOf(MEDIA_MODE_KEY);
    }

    /**
     * Maps a media mode to the permissions it needs that are still missing. Both voice-only modes
     * need storage and microphone, and voice and video adds the camera. Any other mode yields an
     * empty array, which permissionGranted treats as granted.
     */
    private String[] permissionsNeeded(AssistMediaMode mode) {

        String[] requiredPermissions = new String[0];

        switch (mode) {
            case TWO_WAY_VOICE_AGENT_VIDEO:
                requiredPermissions = permissionsNeeded(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
                break;

            case TWO_WAY_VOICE_ONLY:
                requiredPermissions = permissionsNeeded(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
                break;

            case TWO_WAY_VOICE_AND_VIDEO:
                requiredPermissions = permissionsNeeded(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.RECORD_AUDIO,
                        android.Manifest.permission.CAMERA);
                break;
        }

        return requiredPermissions;
    }

    /**
     * Filters the wanted permissions down to those not yet granted. Below Android 6.0 permissions
     * are granted at install time, so the result is always empty there. E.g. camera granted and
     * microphone not gives ["android.permission.RECORD_AUDIO"].
     */
    private String[] permissionsNeeded(String... permissionsWanted) {

        List<String> permissionsNeeded = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permissionWanted : permissionsWanted) {

                int hasPermission = this.cordova.getActivity().checkSelfPermission(permissionWanted);

                if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(permissionWanted);
                }
            }
        }

        return permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
    }

    /**
     * Asks for the given permissions and blocks on a new latch until onRequestPermissionResult
     * releases it, so it must run off the UI thread, where that callback is delivered. With
     * nothing to ask for, or below Android 6.0, it returns true at once. Any open dialog is
     * dismissed first.
     */
    private boolean permissionGranted(String... permissions) {
        boolean grant = true;

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length != 0) {
            // The latch field is shared with overlayGranted, so only one request may be pending at
            // a time.
            this.latch = new java.util.concurrent.CountDownLatch(1);

            this.cordova.requestPermissions(this, LIVE_ASSIST_PERMISSION_REQ_CODE, permissions);

            try {
                latch.await();
            } catch (InterruptedException e) {
                Log.e(TAG, "overlay granting failed.", e);
            }

            // Consumes the flag so that the next call starts from a refusal; an interrupt leaves
            // it false, which counts as refused.
            if (permissionGranted) {
                grant = true;
                permissionGranted = false;
            } else {
                grant = false;
            }
        }

        return grant;
    }

    /**
     * Installs an SSL context built from the given trust manager as the process-wide default
     * socket factory for HttpsURLConnection, which affects every later HTTPS connection the app
     * opens through that class. On failure the error is printed and an initialisation error dialog
     * appears.
     */
    private void initTLS(TrustManager trustManager) {

        SSLContext context = null;
        try {
            context = SSLContext.getInstance("TLS");
            TrustManager[] tm = new TrustManager[]{trustManager};
            context.init(null, tm, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            showInitFailedDialog();
        } catch (KeyManagementException e) {
            e.printStackTrace();
            showInitFailedDialog();
        }
    }

    private void showInitFailedDialog() {

        new AlertDialog.Builder(cordova.getActivity())
                .setTitle("Error")
                .setIcon(android.R.drawable.stat_notify_error)
                .setMessage("Failed to initialise Live Assist.")
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Builds the common config used by every Assist start: the default hostname verifier, the
     * platform trust manager, the server host and port from the arguments, and an error listener.
     * Only SESSION_CREATION_FAILURE is acted on: an error dialog is shown, then on the UI thread
     * support is ended and the error goes to the callback. Other errors are ignored.
     */
    private AssistConfigBuilder getHostAwareBuilder() {

        AssistErrorListener assistErrorListener = new AssistErrorListener() {
            @Override
            public void onSupportError(AssistErrorEvent errorEvent) {
                AssistErrorListener.AssistError error = errorEvent.getError();
                if (error == AssistErrorListener.AssistError.SESSION_CREATION_FAILURE) {
                    showErrorDialog("Failed to start the call. Please check your settings");
                    CDXCisco.this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopSupport();
                            if (callbackContext != null) {
                                callbackContext.error("Failed to start the call. Please check your settings");
                            }
                        }
                    });
                }
            }
        };

        return new AssistConfigBuilder(this.cordova.getActivity().getApplicationContext())
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setTrustManager(defaultTrustManager())
                .setServerHost(serverHost)
                .setServerPort(serverPort)
                .setConnectSecurely(connectSecurely)
                .setErrorListener(assistErrorListener);
    }


    /**
     * Returns the first X509TrustManager from the default factory initialised with a null key
     * store, which makes it use the platform's installed CA certificates. If none can be loaded it
     * throws IllegalStateException.
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to load the default trust manager", e);
        }
        throw new IllegalStateException("No default X509TrustManager available");
    }

    /**
     * Shows a modal error dialog with a single Dismiss button; it changes neither active nor the
     * callback.
     */
    private void showErrorDialog(String messgae) {
        new AlertDialog.Builder(this.cordova.getActivity())
                .setTitle("Error")
                .setIcon(android.R.drawable.stat_notify_error)
                .setMessage(messgae)
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Clears active so the options dialog accepts taps again, then tells the user whether the user
     * or the agent ended the session.
     */
    private void supportEnded(boolean endInitiatedLocally) {

        active.compareAndSet(true, false);

        String message;
        if (endInitiatedLocally) {
            message = String.format("Support session ended by %s", "user");
        } else {
            message = String.format("Support session ended by %s", "agent");
        }

        Toast.makeText(this.cordova.getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the SDK's message and clears active; the JavaScript callback is not told.
     */
    private void supportError(String message) {

        Toast.makeText(this.cordova.getActivity(), "Support error: " + message, Toast.LENGTH_LONG).show();

        active.compareAndSet(true, false);
    }

    /**
     * When the agent asks to co-browse, the stored short code is cleared and the request is
     * accepted without prompting the user.
     */
    private AssistCobrowseAuthListener assistCobrowseAuthListener = new AssistCobrowseAuthListener() {
        @Override
        public void onCobrowseRequested(AssistCobrowseAuthEvent event) {

            setShortCode(null);

            // If the options dialog is still open then dismiss it
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }

            event.acceptCobrowse();
        }
    };

    /**
     * Shared by both short-code requests: any network or HTTP error shows a dialog and reports the
     * failure to the callback.
     */
    private Response.ErrorListener shortCodeErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            showErrorDialog("Failed to start co-browse");
            if (callbackContext != null) {
                callbackContext.error("Failed to start co-browse");
            }
        }
    };

    /**
     * Closes the current dialog when the activity stops, so it is not left attached to a stopped
     * activity.
     */
    @Override
    public void onStop() {
        super.onStop();

        Log.i(TAG, "  onStop");

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Undoes the registration made in initialize and stops the shared queue; nulling it lets
     * sharedRequestQueue build a fresh one if it is called again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();  // Always call the superclass
        Log.e(TAG, "  onDestroy");

        this.cordova.getActivity().unregisterReceiver(assistListenerReceiver);

        if (mRequestQueue != null) {
            mRequestQueue.stop();
            mRequestQueue = null;
        }
    }

    /**
     * Creates the Volley queue on first use; its callers run on the UI thread, so the null check
     * is not raced.
     */
    private RequestQueue sharedRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(cordova.getActivity());
        }
        return mRequestQueue;
    }

    static {
        // Built in a mutable map and wrapped read-only before it is published to the static field.
        Map<String, String> labels = new HashMap<String, String>();
        labels.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, "Storage");
        labels.put(android.Manifest.permission.CAMERA, "Camera");
        labels.put(android.Manifest.permission.RECORD_AUDIO, "Microphone");
        labels.put(android.Manifest.permission.SYSTEM_ALERT_WINDOW, "Window");
        PERMISSION_LABELS = Collections.unmodifiableMap(labels);
    }


    /**
     * Posts the session body to the gateway; given a non-null body, this Volley constructor sends
     * a POST. It moves to the UI thread to use the shared queue. The reply's sessionid fills
     * sessionId for item 0 of the dialog, while a missing key or a network error is only logged,
     * leaving sessionId empty.
     */
    public void getSession(final String url, final JSONObject jsonObject) {

        this.cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {

                CDXCisco.this.cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final RequestQueue requestQueue = sharedRequestQueue();

                        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, jsonObject,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject jsonObject) {

                                        Log.d(TAG, "jsonObject===" + jsonObject.toString());
                                        try {
                                            sessionId = jsonObject.getString("sessionid");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        Log.i(TAG, "onErrorResponse===" + volleyError);
                                    }
                                });

                        requestQueue.add(jsonObjectRequest);
                    }
                });
            }
        });

    }

    /**
     * Builds the body of the gateway session request. One random 25-character suffix is used for
     * both the allowed topic and the voice username, tying the two together. A JSON error stops
     * the filling and returns what was built so far.
     */
    private JSONObject getJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("uuiData", StringUtils.stringToHex("Test UUI"));
            JSONObject jsonObject = new JSONObject();
            String randomString = StringUtils.getRandomString(25);
            jsonObject.put("AED2.allowedTopic", "assist-" + randomString);
            JSONObject jsonObjectMetaData = new JSONObject();
            jsonObjectMetaData.put("role", "consumer");
            jsonObject.put("AED2.metadata", jsonObjectMetaData);
            json.put("additionalAttributes", jsonObject);

            JSONObject voice = new JSONObject();
            voice.put("inboundCallingEnabled", false);
            voice.put("domain", "203.0.113.10");
            voice.put("displayName", "An Anonymous User");
            voice.put("username", "assist-" + randomString);
            json.put("voice", voice);

            JSONObject urlSchemeDetails = new JSONObject();
            urlSchemeDetails.put("secure", false);
            urlSchemeDetails.put("port", "8080");
            urlSchemeDetails.put("host", "203.0.113.10");
            json.put("urlSchemeDetails", urlSchemeDetails);
            json.put("webAppId", "YOUR_WEB_APP_ID");
            json.put("allowedOutboundDestination", "203.0.113.10");
            json.put("timeout", 1);
        } catch (JSONException e) {

        }


        return json;
    }
}
