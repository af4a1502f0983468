/*
 * STAND-IN for com.codebutler.android_websockets.WebSocketClient (an unserved library): a small
 * text WebSocket client with the codebutler callbacks, handing on to the served
 * org.java-websocket:Java-WebSocket 1.6.0. Contract kept for ServerMessageTransport: a failed
 * connect gives exactly one onError; a lost or peer-closed connection gives onDisconnect with the
 * close code (never 0 or -4); after disconnect() nothing is reported; connect() may be called again
 * on the same instance to reconnect.
 */
package com.codebutler.android_websockets;

import android.util.Log;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class WebSocketClient {
    private static final String TAG = "WebSocketClient";
    private static final int CONNECT_TIMEOUT_MS = 10000;

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private static TrustManager sTrustManager;
    private static HostnameVerifier sHostnameVerifier;

    private final URI mUri;
    private final Listener mListener;
    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private Connection mConnection;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mUri = uri;
        mListener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                mHeaders.put(header.getName(), header.getValue());
            }
        }
    }

    /** For all clients; null = the platform default. */
    public static void setTrustManager(TrustManager trustManager) {
        sTrustManager = trustManager;
    }

    public static void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        sHostnameVerifier = hostnameVerifier;
    }

    public Listener getListener() {
        return mListener;
    }

    /** Starts a fresh connection on its own thread and returns at once. */
    public synchronized void connect() {
        if (mConnection != null) {
            mConnection.abandon();
        }
        mConnection = new Connection();
        if ("wss".equalsIgnoreCase(mUri.getScheme())) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, sTrustManager == null ? null : new TrustManager[] { sTrustManager }, null);
                mConnection.setSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                mConnection.failed(e);
                return;
            }
        }
        mConnection.connect();
    }

    /** Closes the connection; no callback follows. */
    public synchronized void disconnect() {
        if (mConnection != null) {
            mConnection.abandon();
            mConnection = null;
        }
    }

    public synchronized boolean isConnected() {
        return mConnection != null && mConnection.open;
    }

    public void send(String text) {
        Connection connection;
        synchronized (this) {
            connection = mConnection;
        }
        if (connection != null && connection.open) {
            try {
                connection.send(text);
            } catch (RuntimeException e) {
                Log.w(TAG, "send failed: " + e);
            }
        }
    }

    /** One Java-WebSocket connection; callbacks of an abandoned one are dropped. */
    private class Connection extends org.java_websocket.client.WebSocketClient {
        volatile boolean open;
        private volatile boolean abandoned;
        private boolean reported;

        Connection() {
            super(mUri, new org.java_websocket.drafts.Draft_6455(), mHeaders, CONNECT_TIMEOUT_MS);
            setDaemon(true);
            setConnectionLostTimeout(0);
        }

        void abandon() {
            abandoned = true;
            open = false;
            close();
        }

        /** A connect that failed: one onError, whatever else Java-WebSocket reports. */
        synchronized void failed(Exception e) {
            if (!reported && !abandoned) {
                reported = true;
                mListener.onError(e);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (abandoned) {
                return;
            }
            HostnameVerifier verifier = sHostnameVerifier;
            SSLSession session = hasSSLSupport() ? getSSLSession() : null;
            if (verifier != null && session != null && !verifier.verify(mUri.getHost(), session)) {
                failed(new SSLException("Hostname " + mUri.getHost() + " not verified"));
                abandoned = true;
                close();
                return;
            }
            open = true;
            mListener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            if (abandoned) {
                return;
            }
            try {
                mListener.onMessage(message);
            } catch (RuntimeException e) {
                Log.e(TAG, "Listener failed on a message", e);
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (abandoned) {
                return;
            }
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            try {
                mListener.onMessage(data);
            } catch (RuntimeException e) {
                Log.e(TAG, "Listener failed on a message", e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            boolean wasOpen = open;
            open = false;
            if (abandoned) {
                return;
            }
            if (wasOpen) {
                mListener.onDisconnect(code == 0 || code == -4 ? 1006 : code, reason);
            } else {
                failed(new IOException("Cannot connect to " + mUri + ": " + code + " " + reason));
            }
        }

        @Override
        public void onError(Exception ex) {
            if (!open) {
                failed(ex);
            } else {
                // Java-WebSocket closes the connection after this; onClose reports it.
                Log.w(TAG, "WebSocket error: " + ex);
            }
        }
    }
}
