/*
 * Handles documents pushed or opened by URL. An agent message reaches execute through
 * PushDocumentExpression, and handlePushedDocument picks a document type by file extension and
 * asks the user or a configured auth handler. On acceptance it sends the accept code, resolves
 * relative URLs against the assist server, and closes whatever is active in the shared
 * ActiveDocumentManager. It then registers the new document and opens an HTTP(S) connection for it
 * to load from. A failure while connecting or loading puts the document into its error state
 * instead of propagating.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import android.content.DialogInterface;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.PushDocumentExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuthEvent;
import com.mivotor.assist.sdk.core.AssistBaseSharedDocumentListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.exceptions.AssistInvalidContentTypeException;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.document.UrlDocument;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class UrlHandler extends BaseHandler
        implements Command, Handler {

    /**
     * Prefixes that mark a URL as absolute in sanitiseURL; anything else is treated as a path on
     * the assist server.
     */
    private static final String[] PROTOCOLS = {"http:", "https:", "data:"};
    private static final String HTTP_PROTOCOL = "http:";
    private static final String HTTPS_PROTOCOL = "https:";
    private static final String DATA_PROTOCOL = "data:";
    private static final String TAG = UrlHandler.class.getSimpleName();
    private final ActiveDocumentManager activeDocumentManager;

    public UrlHandler(AssistCore core, AssistConfig assistConfig, PushDocumentHandler.TopicData topicData, ActiveDocumentManager activeDocumentManager) {
        super(core, assistConfig, topicData);
        this.activeDocumentManager = activeDocumentManager;
    }

    @Override
    public void execute(byte[] data, AEDParticipant participant, AEDTopic topic) {
        // Message layout: two leading bytes not read here, a two-byte little-endian shared id,
        // then the URL bytes to the end, decoded with the platform default charset.
        byte[] id = Arrays.copyOfRange(data, 2, 4);
        byte[] filePartBytes = Arrays.copyOfRange(data, 4, data.length - 0);
        String url = new String(filePartBytes);
        int sharedId = getId(id);
        Log.i(TAG, "url off the wire" + url);
        handlePushedDocument(url, sharedId);
    }

    private int getId(byte[] id) {
        // Masking with 0xFF stops sign extension of bytes above 0x7F; for {0x2C, 0x01} the id is
        // 0x012C, which is 300.
        return (id[1] & 0xFF) << 8 | (id[0] & 0xFF);
    }

    /**
     * Opens an app-supplied URL with no prompt and no accept message; the given listener replaces
     * the config's, and an invalid item type is thrown rather than rejected.
     */
    public void handleLocalUrlDocument(final String url,
                                       final LocalSharedItem sharedItem,
                                       final AssistBaseSharedDocumentListener listener) throws AssistInvalidContentTypeException {
        //we can create a document from url
        final UrlDocument document = DocumentFactory.getDocumentFromURL(getConfig().getSharedDocumentViewConstraints(), getCore().getOverlayManager(), url);

        //then accept it if its type is valid
        if (sharedItem.isValidType()) {
            acceptUrlDocument(url, sharedItem, listener, document, true);
        } else {
            throw new AssistInvalidContentTypeException("Invalid content type " + sharedItem.getContentType(),
                    sharedItem.getContentType());
        }
    }

    /**
     * The item's content type comes from the document chosen by extension, not from the message,
     * so validity follows that choice; the id may be null, as it is from displayWebPage.
     */
    protected void handlePushedDocument(final String url, final Integer id) {
        Log.i(TAG, "handleSharedUrlDocument");
        final UrlDocument document = DocumentFactory.getDocumentFromURL(getConfig().getSharedDocumentViewConstraints(),
                getCore().getOverlayManager(), url);
        final SharedItem sharedItem = new SharedItem(id, document.getDocumentType().getContentType());

        if (sharedItem.isValidType()) {
            // A configured auth handler replaces the default dialog, and both routes end in the
            // same accept and reject methods.
            if(getConfig().getSharedDocumentAuthHandler() != null) {
                final AssistSharedDocumentAuthEvent authEvent = new AssistSharedDocumentAuthEvent() {
                    @Override
                    public void rejectDocument() {
                        rejectUrlDocumentFromAgent(sharedItem);
                    }

                    @Override
                    public void acceptDocument() {
                        acceptUrlDocumentFromAgent(url, sharedItem, document);
                    }
                };
                handleSharedDocumentAutheOverride(authEvent);
            } else {
                handleSharedDocumentAuthDefault(getAcceptClickHandler(url, sharedItem, document),
                        getRejectClickHandler(sharedItem));
            }
        } else {
            rejectUrlDocumentFromAgent(sharedItem);
        }
    }

    protected DialogInterface.OnClickListener getAcceptClickHandler(final String url,
                                                                    final SharedItem sharedItem,
                                                                    final UrlDocument document) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                acceptUrlDocumentFromAgent(url, sharedItem, document);
            }
        };
    }

    protected DialogInterface.OnClickListener getRejectClickHandler(final SharedItem sharedItem) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rejectUrlDocumentFromAgent(sharedItem);
            }
        };
    }

    private void rejectUrlDocumentFromAgent(final SharedItem sharedItem) {
        sharedItem.reject(getTopicData().getTopic());
    }

    /**
     * The accept code goes out before any loading starts, so the agent hears of acceptance even
     * when loading later fails.
     */
    private void acceptUrlDocumentFromAgent(final String url,
                                            final SharedItem sharedItem,
                                            final UrlDocument document) {
        sharedItem.accept(getTopicData().getTopic());

        final AssistBaseSharedDocumentListener listener = getConfig().getSharedDocumentReceivedListener();

        acceptUrlDocument(url, sharedItem, listener, document, false);
    }

    private void acceptUrlDocument(String url, SharedItem sharedItem,
                                   final AssistBaseSharedDocumentListener listener,
                                   UrlDocument document, boolean isLocal) {
        final String sanitisedURL = sanitiseURL(url);
        Log.i(TAG, "Sanitised url " + sanitisedURL);

        // Closing before setActiveDocument means the outgoing document is the one closed, not the
        // new one.
        activeDocumentManager.closeActiveDocument(isLocal);

        activeDocumentManager.setActiveDocument(document);
        final DisplayableSharedWindow sharedWindow = getNewDocumentWindow(document.getDocumentType());

        // Attached before loadDocument runs, so the loading and error changes made there happen
        // with the listener already set.
        setupDocumentListener(document, sharedItem, listener);
        //start loading the pushed document
        loadDocument(sharedWindow, document, sanitisedURL);
    }

    private void loadDocument(DisplayableSharedWindow sharedWindow, UrlDocument newDoc,
                              String url) {
        // Any Exception from opening the connection or from the document's own load is caught and
        // shown as the document's error state in the same window.
        try {
            newDoc.loading();
            HttpURLConnection con = getConnectionForURL(url);

            newDoc.loadDocument(con, sharedWindow, getCore().getApplicationContext());

        } catch (Exception e) {
            Log.w(TAG, "Error loading pushed document " + url, e);
            newDoc.handleError(sharedWindow, getCore().getApplicationContext());
        }
    }

    protected HttpURLConnection getConnectionForURL(String actualUrl) throws IOException, KeyManagementException, NoSuchAlgorithmException, MalformedURLException {
        final URL url = new URL(actualUrl);
        final HttpURLConnection con;
        // The protocol test is case-insensitive, so a URL starting HTTPS: also gets the TLS setup.
        if(actualUrl.toLowerCase().startsWith(HTTPS_PROTOCOL)) {
            Log.i(TAG, "Setting TLS for connection");
            SSLContext sc;
            sc = SSLContext.getInstance("TLS");
            TrustManager tm = getTrustManager();
            // Only the configured TrustManager is supplied; the null key managers and random
            // source leave those to the installed providers' defaults.
            sc.init(null, new TrustManager[]{tm}, null);

            if(getHostnameVerifier() != null) {
                HttpsURLConnection.setDefaultHostnameVerifier(getHostnameVerifier());
            }
            // These setters change the process-wide HttpsURLConnection defaults, so the socket
            // factory and any hostname verifier also apply to later HTTPS connections that rely on
            // the defaults.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            con = (HttpsURLConnection) url.openConnection();
        } else {
            Log.i(TAG, "Not using TLS for connection");
            con = (HttpURLConnection) url.openConnection();
        }

        // Only input is enabled and no method or headers are set, so loadDocument receives a
        // connection that is not yet connected.
        con.setDoInput(true);
        return con;
    }

    /**
     * The prefix check is case-insensitive: a URL starting HTTP: is returned unchanged, while
     * docs/a.pdf becomes the configured server address followed directly by docs/a.pdf, with no
     * separator added.
     */
    protected String sanitiseURL(String url) {
        for (String protocol : PROTOCOLS) {
            if (url.toLowerCase().startsWith(protocol)) {
                return url;
            }
        }

        return getAssistServerURL() + url;
    }

    /**
     * Protected config lookups, so subclasses can substitute the server address, hostname verifier
     * and trust manager.
     */
    protected String getAssistServerURL() {
        return getConfig().getAssistServerAddr();
    }

    protected HostnameVerifier getHostnameVerifier() {
        return getConfig().getHostnameVerifier();
    }

    protected TrustManager getTrustManager() {
        return getConfig().getTrustManager();
    }

    @Override
    public void listenForMessages(MessageInterpreter messageInterpreter) {
        messageInterpreter.addMessageExpression(new PushDocumentExpression(this));
    }
}
