/*
 * Collects assist settings through chained setters and turns them into an AssistConfigImpl in
 * build(). Values left unset are resolved at build time by private getters. Server host, port,
 * security flag and agent name can come from the app's shared preferences and then its manifest
 * meta-data, but only after setLookInPreferencesAndMetaData(true). The cobrowse listener,
 * connection status listener and connection profile get built-in defaults. Each resolved value is
 * written back into its field, so later build() calls reuse it rather than looking it up again.
 */
package com.mivotor.assist.sdk.config.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCobrowseListenerDefaultImpl;
import com.mivotor.assist.sdk.transport.ConnectionStatusListener;
import com.mivotor.assist.sdk.transport.LoggingConnectionStatusListener;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class AssistConfigBuilder {

    private static final String TAG = AssistConfigBuilder.class.getSimpleName();

    /**
     * These keys are looked up under the same names in the default shared preferences and in the
     * manifest meta-data.
     */
    private static final String ASSIST_SERVER_PORT_KEY = "assist-port";

    private static final String ASSIST_SERVER_HOST_KEY = "assist-host";

    private static final String ASSIST_SERVER_SECURE_KEY = "assist-secure";

    /**
     * Defaults are strings because they pass through getValueFromAppConfig before being parsed.
     * 8080 becomes the port and "false" becomes the security flag.
     */
    private static final String DEFAULT_ASSIST_SERVER_PORT = "8080";

    private static final String DEFAULT_ASSIST_SERVER_SECURITY = "false";

    private static final String ASSIST_AGENT_KEY = "assist-agent";

    private Context context;

    private String serverHost;

    /**
     * When false, app config lookups return their defaults. Unset host and agent name then stay
     * null, unset security resolves to false and the port to 8080.
     */
    private boolean lookInPreferencesAndMetaData = false;

    /**
     * serverPort and connectSecurely are boxed so that null means not set yet. Their getters
     * resolve them only in that case, and setting either one from code skips the app config for
     * it.
     */
    private Integer serverPort;

    private Boolean connectSecurely;

    private String sessionToken;

    private String agentName;

    private TrustManager trustManager;

    private String correlationId;

    /**
     * The only setting with a non-null starting value. Calling setMediaMode(null) still replaces
     * it, and the null reaches the built config.
     */
    private AssistMediaMode mediaMode = AssistMediaMode.TWO_WAY_VOICE_AND_VIDEO;

    private HostnameVerifier hostnameVerifier;

    private AssistSharedDocumentAuth sharedDocumentAuth;

    private AssistSharedDocumentReceivedListener sharedDocumentReceivedListener;  // optional

    private AssistAnnotationListener assistAnnotationListener;	  //optional

    private AssistSharedDocumentViewConstraints constraints;  // optional

    private AssistErrorListener errorHandler; //optional

    /**
     * When still null at build time, it is filled with an AssistCobrowseListenerDefaultImpl made
     * from the context.
     */
    private AssistCobrowseListener cobrowseListener;

    private AssistCobrowseAuthListener cobrowseAuthListener;

    private String uui;

    private AssistAgentCobrowseListener agentCobrowseListener;

    private ConnectionStatusListener connectionStatusListener;

    /**
     * When still null at build time, it is filled with the default profile from
     * getConnectionProfile.
     */
    private ConnectionProfile connectionProfile;

    public AssistConfigBuilder(Context context) {
        this.context = context;
    }

    /**
     * Copies every value the base config exposes except its connection profile, which falls back
     * to the builder default unless set again. The port and security flag arrive as primitives, so
     * they are never looked up in app config afterwards. A null host or agent name from the base
     * can still be looked up.
     */
    public AssistConfigBuilder(Context context, AssistConfig baseConfig) {
        this(context);
        setValuesFromBaseConfig(baseConfig);
    }

    public AssistConfigBuilder setServerHost(String serverHost) {
        this.serverHost = serverHost;
        return this;
    }

    public AssistConfigBuilder setSharedDocumentAuthHandler(AssistSharedDocumentAuth sharedDocumentAuth) {
        this.sharedDocumentAuth = sharedDocumentAuth;
        return this;
    }

    public AssistConfigBuilder setServerPort(int serverPort) {
        this.serverPort = serverPort;
        return this;
    }

    public AssistConfigBuilder setConnectSecurely(boolean connectSecurely) {
        this.connectSecurely = connectSecurely;
        return this;
    }

    public AssistConfigBuilder setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }

    public AssistConfigBuilder setErrorListener(AssistErrorListener handler) {
        this.errorHandler = handler;
        return this;
    }

    public AssistConfigBuilder setAgentName(String agentName) {
        this.agentName = agentName;
        return this;
    }

    public AssistConfigBuilder setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
        return this;
    }

    public AssistConfigBuilder setHostnameVerifier(HostnameVerifier hostnameVerifier){
        this.hostnameVerifier = hostnameVerifier;
        return this;
    }

    public AssistConfigBuilder setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
        return this;
    }

    public AssistConfigBuilder setMediaMode(AssistMediaMode mediaMode) {
        this.mediaMode = mediaMode;
        return this;
    }

    public AssistConfigBuilder setAnnotationListener(
            AssistAnnotationListener assistAnnotationListener) {
        this.assistAnnotationListener = assistAnnotationListener;
        return this;
    }

    public AssistConfigBuilder setSharedDocumentReceivedListener(AssistSharedDocumentReceivedListener sharedDocumentReceivedListener) {
        this.sharedDocumentReceivedListener = sharedDocumentReceivedListener;
        return this;
    }

    public AssistConfigBuilder setSharedDocumentViewConstraints(AssistSharedDocumentViewConstraints sharedDocumentViewConstraints) {
        this.constraints = sharedDocumentViewConstraints;
        return this;
    }

    public AssistConfigBuilder setCobrowseListener(AssistCobrowseListener cobrowseListener) {
        this.cobrowseListener = cobrowseListener;
        Log.i(TAG, "cobrowse listener is: " + cobrowseListener);
        return this;
    }

    public AssistConfigBuilder setCobrowseAuthListener(AssistCobrowseAuthListener cobrowseAuthListener) {
        this.cobrowseAuthListener = cobrowseAuthListener;
        return this;
    }

    /**
     * Each getter runs once per build, in argument order. The lazy getters store what they
     * resolve, so two builds from one builder share the same default listeners and profile and do
     * not read app config again. A non-numeric port text surfaces here as a NumberFormatException.
     */
    public AssistConfig build() {
        return new AssistConfigImpl(
                getServerHost(),
                getServerPort(),
                isConnectSecurely(),
                getSessionToken(),
                getAgentName(),
                getTrustManager(),
                getCorrelationId(),
                getMediaMode(),
                getHostnameVerifier(),
                getAssistSharedDocumentAuthorization(),
                getAssistSharedDocumentReceivedListener(),
                getAssistAnnotationListener(),
                getAssistSharedDocumentViewConstraints(),
                getErrorListener(),
                getCobrowseListener(),
                getCobrowseAuthListener(),
                getUUI(),
                getAgentCobrowseListener(),
                getConnectionStatusListener(),
                getConnectionProfile());
    }

    /**
     * Returns void, so it cannot sit in a setter chain. It must be called before the first
     * build(), because values resolved there are cached and not looked up again.
     */
    public void setLookInPreferencesAndMetaData(boolean lookInPreferencesAndMetaData) {
        this.lookInPreferencesAndMetaData = lookInPreferencesAndMetaData;
    }

    private AssistCobrowseAuthListener getCobrowseAuthListener() {
        return cobrowseAuthListener;
    }

    private AssistErrorListener getErrorListener() {
        return errorHandler;
    }

    public AssistSharedDocumentViewConstraints getAssistSharedDocumentViewConstraints() {
        return constraints;
    }

    private AssistSharedDocumentReceivedListener getAssistSharedDocumentReceivedListener() {
        return sharedDocumentReceivedListener;
    }

    private AssistSharedDocumentAuth getAssistSharedDocumentAuthorization() {
        return sharedDocumentAuth;
    }

    private HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Only a null host triggers the lookup; an empty string set by the caller is kept as it is.
     */
    private String getServerHost() {
        if (serverHost == null) {
            serverHost = getValueFromAppConfig(ASSIST_SERVER_HOST_KEY, null, context);
        }
        return serverHost;
    }

    /**
     * Defaults to 8080. A preference string such as "9090" is parsed as it stands.
     */
    private int getServerPort() {
        // Non-numeric text such as "80a" from preferences or meta-data makes Integer.valueOf throw
        // NumberFormatException out of build().
        if (serverPort == null) {
            serverPort = Integer.valueOf(getValueFromAppConfig(ASSIST_SERVER_PORT_KEY, DEFAULT_ASSIST_SERVER_PORT, context));
        }
        return serverPort;
    }

    private boolean isConnectSecurely() {
        // Boolean.valueOf gives true only for "true" in any letter case. "yes", "1" or any other
        // text resolves to false.
        if (connectSecurely == null) {
            connectSecurely = Boolean
                    .valueOf(getValueFromAppConfig(ASSIST_SERVER_SECURE_KEY, DEFAULT_ASSIST_SERVER_SECURITY, context));
        }
        return connectSecurely;
    }

    /**
     * The session token, correlation id, trust manager and hostname verifier have no fallback and
     * pass through as null when unset.
     */
    private String getSessionToken() {
        return sessionToken;
    }

    /**
     * The agent name can stay null when neither preferences nor meta-data hold the key, or when
     * the lookup flag is off.
     */
    private String getAgentName() {
        if (agentName == null) {
            agentName = getValueFromAppConfig(ASSIST_AGENT_KEY, null, context);
        }
        return agentName;
    }

    private TrustManager getTrustManager() {
        return trustManager;
    }

    private String getCorrelationId() {
        return correlationId;
    }

    private AssistMediaMode getMediaMode() {
        return mediaMode;
    }

    public AssistAnnotationListener getAssistAnnotationListener() {
        return assistAnnotationListener;
    }

    /**
     * The default listener is created from the builder's context on the first call and kept, so
     * repeated builds share one instance.
     */
    private AssistCobrowseListener getCobrowseListener() {
        if (this.cobrowseListener == null) {
            this.cobrowseListener = new AssistCobrowseListenerDefaultImpl(context);
        }

        return this.cobrowseListener;
    }

    /**
     * Tries the shared-preferences string first, then manifest meta-data, then defaultValue. With
     * the flag off it returns defaultValue at once. For example, with the flag on and no
     * preference or meta-data for the port key, the result is "8080".
     */
    private String getValueFromAppConfig(String key, String defaultValue, Context context) {
        String valueFromConfig = null;
        if (lookInPreferencesAndMetaData) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // SharedPreferences.getString throws ClassCastException if this key was stored with a
            // non-string type.
            valueFromConfig = prefs.getString(key, null);
            if (valueFromConfig == null) {
                valueFromConfig = getFromMetadata(key, defaultValue, context);
            }
        }
        return valueFromConfig != null ? valueFromConfig : defaultValue;
    }

    /**
     * Reads the application's meta-data bundle. With no bundle, or a bundle without the key, it
     * returns defaultValue. If the package cannot be found it logs and returns null, which
     * getValueFromAppConfig then turns into defaultValue.
     */
    private String getFromMetadata(String key, String defaultValue, Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                return bundle.getString(key, defaultValue);
            }
            return defaultValue;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to access meta data");
            return null;
        }
    }

    private AssistAgentCobrowseListener getAgentCobrowseListener() {
        return agentCobrowseListener;
    }

    public void setAgentCobrowseListener(AssistAgentCobrowseListener listener) {
        agentCobrowseListener = listener;
    }

    /**
     * Calls the public setters in turn, so setCobrowseListener's log line fires here too. Defaults
     * from the base getters carry over. For example, AssistConfigImpl returns a zero-filled
     * view-constraints object in place of null, so the copy holds that object.
     */
    private void setValuesFromBaseConfig(AssistConfig baseConfig) {
        setAgentName(baseConfig.getAgentName());
        setConnectSecurely(baseConfig.isConnectSecurely());
        setCorrelationId(baseConfig.getCorrelationId());
        setServerHost(baseConfig.getServerHost());
        setServerPort(baseConfig.getServerPort());
        setSessionToken(baseConfig.getSessionToken());
        setTrustManager(baseConfig.getTrustManager());
        setHostnameVerifier(baseConfig.getHostnameVerifier());
        setMediaMode(baseConfig.getMediaMode());
        setSharedDocumentAuthHandler(baseConfig.getSharedDocumentAuthHandler());
        setSharedDocumentReceivedListener(baseConfig.getSharedDocumentReceivedListener());
        setAnnotationListener(baseConfig.getAnnotationListener());
        setSharedDocumentViewConstraints(baseConfig.getSharedDocumentViewConstraints());
        setErrorListener(baseConfig.getErrorListener());
        setCobrowseListener(baseConfig.getCobrowseListener());
        setCobrowseAuthListener(baseConfig.getCobrowseAuthListener());
        setUUI(baseConfig.getUUI());
        setAgentCobrowseListener(baseConfig.getAgentCobrowseListener());
        setConnectionStatusListener(baseConfig.getConnectionStatusListener());
    }

    public String getUUI() {
        return this.uui;
    }

    public void setUUI(String uui) {
        this.uui = uui;
    }

    /**
     * Public and lazy: calling it before build() creates and stores the
     * LoggingConnectionStatusListener, and build() then reuses that same instance.
     */
    public ConnectionStatusListener getConnectionStatusListener() {
        if (this.connectionStatusListener == null) {
            this.connectionStatusListener = new LoggingConnectionStatusListener();
        }

        return this.connectionStatusListener;
    }

    public AssistConfigBuilder setConnectionStatusListener(ConnectionStatusListener connectionStatusListener) {
        this.connectionStatusListener = connectionStatusListener;
        return this;
    }

    /**
     * The default profile, built once and cached, has an initial connection timeout of 30, six
     * retry intervals doubling from 1 to 32 and a reconnect timeout of 5, all given as doubles.
     */
    public ConnectionProfile getConnectionProfile() {
        if (this.connectionProfile == null) {
            this.connectionProfile = new ConnectionProfile.Builder()
                    .setInitialConnectionTimeout(30d)
                    .setRetryIntervals(1d, 2d, 4d, 8d, 16d, 32d)
                    .setReconnectTimeouts(5d)
                    .build();
        }

        return this.connectionProfile;
    }

    public AssistConfigBuilder setConnectionProfile(ConnectionProfile profile) {
        this.connectionProfile = profile;
        return this;
    }
}
