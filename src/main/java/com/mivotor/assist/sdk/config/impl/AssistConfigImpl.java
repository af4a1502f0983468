/*
 * Holds the values AssistConfigBuilder resolved and returns them through AssistConfig. The
 * constructor is package-private, so code outside the package gets instances from the builder. The
 * server address is worked out on each call from the secure flag, host and port, and the consumer
 * URL appends a fixed path to it. The session token, correlation id, agent cobrowse listener and
 * connection profile can be replaced after construction through setters that are not on the
 * interface.
 */
package com.mivotor.assist.sdk.config.impl;

import android.util.Log;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.transport.ConnectionStatusListener;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class AssistConfigImpl implements AssistConfig {

    private static final String TAG = AssistConfigImpl.class.getSimpleName();
    /**
     * Appended to the server address to form the consumer URL.
     */
    private static final String ASSIST_CONSUMER_URL_PATH = "/assistserver/consumer";

    private String serverHost;
	private int serverPort;
	private boolean connectSecurely;
	private String sessionToken;
	private String agentName;
	private TrustManager trustManager;
	private String correlationId;
	private AssistMediaMode mediaMode;
	private HostnameVerifier hostnameVerifier;
	private AssistSharedDocumentAuth auth;
    private AssistSharedDocumentReceivedListener sharedDocumentReceivedListener;
    private AssistAnnotationListener annotationListener;
	private AssistSharedDocumentViewConstraints constraints;
    private AssistErrorListener errorHandler;
	private AssistCobrowseListener cobrowseListener;
	private AssistCobrowseAuthListener cobrowseAuthListener;
    private String uui;
    private AssistAgentCobrowseListener agentCobrowseListener;
    private ConnectionStatusListener connectionStatusListener;
	private ConnectionProfile connectionProfile;

    /**
     * Stores each argument as given, with no null checks or defaults. Defaults come from the
     * builder's getters before this runs.
     */
    AssistConfigImpl(
            String serverHost,
            int serverPort,
            boolean connectSecurely,
            String sessionToken,
            String agentName,
            TrustManager trustManager,
            String correlationId,
            AssistMediaMode mediaMode,
            HostnameVerifier hostnameVerifier,
            AssistSharedDocumentAuth auth,
            AssistSharedDocumentReceivedListener sharedDocumentReceivedListener,
            AssistAnnotationListener annotationListener,
            AssistSharedDocumentViewConstraints constraints,
            AssistErrorListener errorHandler,
            AssistCobrowseListener cobrowseListener,
            AssistCobrowseAuthListener cobrowseAuthListener,
            String uui,
            AssistAgentCobrowseListener agentListener,
            ConnectionStatusListener connectionStatusListener,
            ConnectionProfile connectionProfile) {
        this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.connectSecurely = connectSecurely;
		this.sessionToken = sessionToken;
		this.agentName = agentName;
		this.trustManager = trustManager;
		this.correlationId = correlationId;
		this.mediaMode = mediaMode;
		this.hostnameVerifier = hostnameVerifier;
		this.auth = auth;
        this.sharedDocumentReceivedListener = sharedDocumentReceivedListener;
        this.annotationListener = annotationListener;
        this.constraints = constraints;
        this.errorHandler = errorHandler;
		this.cobrowseListener = cobrowseListener;
		this.cobrowseAuthListener = cobrowseAuthListener;
        this.uui = uui;
        this.agentCobrowseListener = agentListener;
        this.connectionStatusListener = connectionStatusListener;
        this.connectionProfile = connectionProfile;
	}

	@Override
	public String getServerHost() {
		return this.serverHost;
	}

	@Override
	public int getServerPort() {
		return this.serverPort;
	}

	@Override
	public boolean isConnectSecurely() {
		return this.connectSecurely;
	}

	@Override
	public String getSessionToken() {
		return this.sessionToken;
	}

	/**
	 * Not declared on AssistConfig, so only code holding the concrete type can call it. Every
	 * holder of this instance then sees the new token.
	 */
	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	@Override
	public String getAgentName() {
		return this.agentName;
	}

	@Override
	public TrustManager getTrustManager() {
		return this.trustManager;
	}

	@Override
	public String getCorrelationId() {
		return this.correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	@Override
	public AssistMediaMode getMediaMode() {
		return mediaMode;
	}

	@Override
	public String getAssistConsumerUrl() {
		String assistConsumerUrl = getAssistServerAddr() + ASSIST_CONSUMER_URL_PATH;
        Log.i(TAG, "Returning Assist Consumer URL: " + assistConsumerUrl);
		return assistConsumerUrl;
	}

	@Override
	public String getAssistServerAddr() {
		String scheme = "http";
		if (connectSecurely) {
			scheme = "https";
		}
		return String.format("%s://%s:%s", scheme, getServerHost(), getServerPort());
	}

	@Override
	public HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}

    @Override
    public AssistSharedDocumentAuth getSharedDocumentAuthHandler() {
        return this.auth;
    }

    @Override
    public AssistAnnotationListener getAnnotationListener() {
        return this.annotationListener;
    }

    @Override
    public AssistSharedDocumentReceivedListener getSharedDocumentReceivedListener() {
        return this.sharedDocumentReceivedListener;
    }

    @Override
    public AssistSharedDocumentViewConstraints getSharedDocumentViewConstraints() {
        // A null field yields a new zero-filled object on each call, so callers never receive
        // null, but successive calls do not return the same instance.
        if (constraints == null) {
            return new AssistSharedDocumentViewConstraints(0,0,0,0);
        }else{
            return constraints;
        }
    }

    @Override
    public AssistErrorListener getErrorListener() {
        return this.errorHandler;
    }

    @Override
    public AssistCobrowseListener getCobrowseListener() {
		return cobrowseListener;
	}

	@Override
	public AssistCobrowseAuthListener getCobrowseAuthListener() {
		return cobrowseAuthListener;
	}

    @Override
    public String getUUI() {
        return uui;
    }

    @Override
	public AssistAgentCobrowseListener getAgentCobrowseListener() {
		return this.agentCobrowseListener;
	}

    @Override
    public ConnectionStatusListener getConnectionStatusListener() {
        return connectionStatusListener;
    }

	public void setAssistAgentCobrowseListener(AssistAgentCobrowseListener listener) {
		this.agentCobrowseListener = listener;
	}

	@Override
	public ConnectionProfile getConnectionProfile() {
		return this.connectionProfile;
	}

	/**
	 * Replaces the profile held by this config only; the builder that produced it keeps its own
	 * field.
	 */
	public void setConnectionProfile(ConnectionProfile profile) {
		this.connectionProfile = profile;
	}
}
