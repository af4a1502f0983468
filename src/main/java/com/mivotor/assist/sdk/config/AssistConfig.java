/*
 * Read-only view of what an assist session needs: server location and scheme, credentials, TLS
 * trust and hostname checks, media mode, and the listeners for shared documents, annotations,
 * errors, cobrowse, agents and connection status. AssistConfigBuilder produces instances of
 * AssistConfigImpl that fill these values.
 */
package com.mivotor.assist.sdk.config;

import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthListener;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuth;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.config.impl.ConnectionProfile;
import com.mivotor.assist.sdk.transport.ConnectionStatusListener;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public interface AssistConfig {

    String getServerHost();

    int getServerPort();

    boolean isConnectSecurely();

    String getSessionToken();

    String getAgentName();

    TrustManager getTrustManager();

    String getCorrelationId();

    /**
     * In AssistConfigImpl this is the server address plus a fixed path, and the server address is
     * scheme, host and port joined together.
     */
    String getAssistConsumerUrl();

    String getAssistServerAddr();

    AssistMediaMode getMediaMode();

    HostnameVerifier getHostnameVerifier();

    AssistSharedDocumentAuth getSharedDocumentAuthHandler();

    AssistSharedDocumentReceivedListener getSharedDocumentReceivedListener();

    AssistAnnotationListener getAnnotationListener();

    AssistSharedDocumentViewConstraints getSharedDocumentViewConstraints();

    AssistErrorListener getErrorListener();

    AssistCobrowseListener getCobrowseListener();

    AssistCobrowseAuthListener getCobrowseAuthListener();

    String getUUI();

    AssistAgentCobrowseListener getAgentCobrowseListener();

    ConnectionStatusListener getConnectionStatusListener();

    ConnectionProfile getConnectionProfile();
}
