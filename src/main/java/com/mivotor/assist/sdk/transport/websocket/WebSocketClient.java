package com.mivotor.assist.sdk.transport.websocket;

import android.util.Log;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A binary web socket for the AED transport, handing on to Java-WebSocket's client. Callbacks come
 * on the library's reader thread. A failure or a remote close is reported once per connection, and
 * nothing is reported after {@link #disconnect()} or {@link #terminate()}.
 */
public class WebSocketClient {

    private static final String TAG = WebSocketClient.class.getSimpleName();

    public enum ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, TERMINATED }

    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    private static TrustManager[] trustManagers;

    private final URI uri;
    private final Listener listener;
    private final List<BasicNameValuePair> extraHeaders;
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    private volatile Socket socket;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    /** Trust managers for {@code wss}, read at {@link #connect(double)}; null entries are dropped. */
    public static void setTrustManagers(TrustManager[] trustManagers) {
        WebSocketClient.trustManagers = trustManagers;
    }

    public synchronized void connect(double timeoutSeconds) {
        if (state == ConnectionState.TERMINATED) {
            return;
        }
        state = ConnectionState.CONNECTING;
        Map<String, String> headers = new HashMap<>();
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
        Socket newSocket = new Socket(uri, headers, (int) (timeoutSeconds * 1000));
        if ("wss".equalsIgnoreCase(uri.getScheme())) {
            try {
                newSocket.setSocketFactory(sslContext().getSocketFactory());
            } catch (GeneralSecurityException e) {
                state = ConnectionState.DISCONNECTED;
                listener.onError(e);
                return;
            }
        }
        newSocket.setConnectionLostTimeout(0);
        socket = newSocket;
        newSocket.connect();
    }

    public boolean isConnected() {
        Socket current = socket;
        return state == ConnectionState.CONNECTED && current != null && current.isOpen();
    }

    public void send(byte[] data) {
        Socket current = socket;
        if (current != null && current.isOpen()) {
            try {
                current.send(data);
                return;
            } catch (RuntimeException e) {
                Log.w(TAG, "send failed: " + e);
                return;
            }
        }
        Log.d(TAG, "not connected, dropping " + data.length + " bytes");
    }

    public void disconnect() {
        if (state != ConnectionState.TERMINATED) {
            state = ConnectionState.DISCONNECTED;
        }
        closeSocket();
    }

    public void terminate() {
        state = ConnectionState.TERMINATED;
        closeSocket();
    }

    public ConnectionState getConnectionState() {
        return state;
    }

    private void closeSocket() {
        Socket current = socket;
        socket = null;
        if (current != null) {
            current.silenced.set(true);
            current.close();
        }
    }

    private static SSLContext sslContext() throws GeneralSecurityException {
        List<TrustManager> managers = new ArrayList<>();
        if (trustManagers != null) {
            for (TrustManager manager : trustManagers) {
                if (manager != null) {
                    managers.add(manager);
                }
            }
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, managers.isEmpty() ? null : managers.toArray(new TrustManager[0]), null);
        return context;
    }

    /** One connection; stops reporting once closed locally or after its first failure. */
    private final class Socket extends org.java_websocket.client.WebSocketClient {

        final AtomicBoolean silenced = new AtomicBoolean();

        Socket(URI uri, Map<String, String> headers, int connectTimeoutMillis) {
            super(uri, new Draft_6455(), headers, connectTimeoutMillis);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (silenced.get()) {
                return;
            }
            state = ConnectionState.CONNECTED;
            listener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            if (!silenced.get()) {
                listener.onMessage(message);
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (!silenced.get()) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (endOnce()) {
                listener.onDisconnect(code, reason);
            }
        }

        @Override
        public void onError(Exception ex) {
            if (endOnce()) {
                listener.onError(ex);
            }
        }

        private boolean endOnce() {
            if (!silenced.compareAndSet(false, true)) {
                return false;
            }
            if (socket == this && state != ConnectionState.TERMINATED) {
                state = ConnectionState.DISCONNECTED;
            }
            return true;
        }
    }
}
