/*
 * Implements the AED transport over one WebSocketClient and relays its connect, message, error and
 * disconnect callbacks to the transport listener, the application's status listener and registered
 * observers. open builds the client with cookie headers and the configured trust manager, then
 * connects. Once connected, a timer-driven ping loop expects an incoming binary message within
 * each ping interval and requests a reconnect if none arrives. On an unplanned disconnect,
 * closeWebSocket counts attempts against the configured retry intervals and either schedules a
 * delayed reconnect through the listener or terminates when the intervals run out. A single Timer
 * runs both ping and retry tasks, and terminate cancels it for good.
 */
package com.mivotor.assist.sdk.transport;

import android.os.StrictMode;
import android.util.Log;

import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportListener;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.transport.websocket.WebSocketClient;
import com.mivotor.assist.sdk.transport.websocket.WebSocketException;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.TrustManager;

import org.apache.http.message.BasicNameValuePair;

/**
 * Wrapper around a WebSocket
 */
public final class WebSocketWrapper implements WebSocketClient.Listener, AEDTransport {

    private static final String TAG = WebSocketWrapper.class.getSimpleName();

    /**
     * Current client, replaced by open and disconnected and cleared under lock by close and
     * closeWebSocket.
     */
    private WebSocketClient webSocket;
    private AEDTransportListener listener;

    private final ReentrantLock connectAttemptLock = new ReentrantLock();
    private List<WebSocketObserver> webSocketObservers = new ArrayList<>();

    /**
     * Counts retries scheduled since the last successful connect. onConnect resets it to zero, and
     * it is read as a one-based attempt number when a retry is scheduled.
     */
    private AtomicInteger retryAttemptCount = new AtomicInteger(0);

    /**
     * Guards disconnecting and clearing webSocket so that close and a disconnect callback cannot
     * act on it at the same time.
     */
    private final Object lock = new Object();

    private final AssistConfig config;
    private final Double[] retryIntervals;
    private final Double[] reconnectTimeouts;
    private ConnectionStatusListener connectionStatusListener;
    private TimerTask reconnectTask;

    /**
     * Single background thread shared by ping and reconnect tasks. Once it is cancelled, any later
     * schedule call throws IllegalStateException.
     */
    private Timer timer = new Timer("WebSocketWrapperTimerThread");

    // Interval between pings, in seconds
    private static final double PING_INTERVAL = 10.0;
    // Ping and pong message IDs
    private static final byte PING_MESSAGE_ID = 100;
    private static final byte PONG_MESSAGE_ID = -56;

    /**
     * Set by any incoming binary message, not only a pong, and cleared each time a ping is sent.
     */
    private boolean pongReceived = false;
    private TimerTask pingTask;

    private static final int CLOSE_CANNOT_CONNECT = 0;
    private static final int CLOSE_CONNECTION_LOST = -2;

    public WebSocketWrapper(AssistConfig config) {
        this.config = config;
        Double[] retryIntervals = config.getConnectionProfile().getRetryIntervals();
        // With no configured intervals the array is empty, so the first drop goes straight to
        // termination.
        if (retryIntervals == null) {
            retryIntervals = new Double[0];
        }
        this.retryIntervals = retryIntervals;
        Double[] reconnectTimeouts = config.getConnectionProfile().getReconnectTimeouts();
        if (reconnectTimeouts == null) {
            // Without configured timeouts, every reconnect uses 5 seconds.
            reconnectTimeouts = new Double[]{5D};
        }
        this.reconnectTimeouts = reconnectTimeouts;
        this.connectionStatusListener = new ConnectionStatusListenerWrapper(config.getConnectionStatusListener());

    }

    @Override
    public void open(final String url, double timeout) {
        Log.d(TAG, "opening web socket to: " + url);

        // Lets network work on the calling thread proceed without StrictMode violations; the
        // relaxed policy stays in force on that thread afterwards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Serialises open calls so two threads cannot interleave creating and connecting clients.
        connectAttemptLock.lock();

        try {
            final URI uri = URI.create(url);

            List<BasicNameValuePair> headers = getCookieHeaders(uri);

            webSocket = new WebSocketClient(uri, this, headers);
            WebSocketClient.setTrustManagers(new TrustManager[] { config.getTrustManager() });

            webSocket.connect(timeout);
        } finally {
            connectAttemptLock.unlock();
        }
    }

    @Override
    public void send(byte[] data) {
        if (webSocket != null) {
            // Data sent while the socket is not connected is dropped with only a log line; nothing
            // is queued.
            if (webSocket.isConnected()) {
                webSocket.send(data);
            } else {
                Log.d(TAG, "Connection lost, reason unknown");
            }
        }
    }

    @Override
    public void close() {
        Log.i(TAG, "close()");
        // A deliberate close is not a drop: pending reconnect and ping tasks are cancelled and no
        // retry is scheduled.
        cancelTasks();
        synchronized (lock) {
            if (webSocket != null) {
                webSocket.disconnect();
                webSocket = null;
            }
        }
    }

    public void terminateWebSocket(Throwable reason) {
        Log.d(TAG, "Terminating Websocket: ");
        if (webSocket != null) {
            webSocket.terminate();
        }

        cancelTasks();

        // stop any further retries.
        timer.cancel();
        if (listener != null) {
            listener.onTerminate();
        }
        WebSocketException webSocketException;
        // A WebSocketException reason is kept as it is; anything else, including null, is wrapped
        // with the connection-lost code.
        if (reason instanceof WebSocketException) {
            webSocketException = (WebSocketException) reason;
        } else {
            webSocketException = new WebSocketException(CLOSE_CONNECTION_LOST, "web socket has been lost", reason);
        }
        connectionStatusListener.onTerminated(webSocketException);
    }

    public void addWebSocketObserver(WebSocketObserver webSocketObserver) {
        webSocketObservers.add(webSocketObserver);
    }

    @Override
    public void terminate(Throwable reason) {
        terminateWebSocket(reason);
    }

    @Override
    public void onConnect() {
        Log.d(TAG, "onConnect() websocket open " + webSocket.isConnected());

        // we've managed to connect so reset retry attempt count to zero.
        retryAttemptCount.set(0);

        // Cancels any earlier ping loop so that a reconnect does not leave two loops running.
        if (pingTask != null) {
            pingTask.cancel();
        }
        ping();

        Log.d(TAG, "Websocket connected - resetting retryAttemptCount");
        if (listener != null) {
            listener.onOpen();
        }
        connectionStatusListener.onConnect();
    }

    @Override
    public void onDisconnect(int code, String reason) {
        Log.e(TAG, "web socket onDisconnect(): " + code + " - " + reason);
        // Observers hear of the drop first. The status listener then gets a connector it may use
        // to reconnect or terminate, and only after that does closeWebSocket decide whether to
        // retry.
        for (WebSocketObserver webSocketObserver : webSocketObservers) {
            webSocketObserver.onTransportDisconnected();
        }
        Connector connector = new ConnectorImpl(this, webSocketObservers);
        connectionStatusListener.onDisconnect(new WebSocketException(code, reason), connector);
        closeWebSocket(connector);
    }

    @Override
    public void onMessage(byte[] data) {
        ponged();
        if (listener != null) {
            listener.onMessage(data);
        }
    }

    @Override
    public void onMessage(String message) {
        Log.w(TAG, "Unexpected text message received on WebSocket. Assist only expects binary frames. Message: " + message);
    }

    @Override
    public void onError(Exception error) {
        Log.e(TAG, "onError() Exception when attempting to connect - " + error.getMessage());
        // Connection errors are handled as a disconnect with code 0, so they follow the same retry
        // path.
        onDisconnect(CLOSE_CANNOT_CONNECT, "Exception when attempting to connect");
    }

    @Override
    public void setListener(AEDTransportListener listener) {
        this.listener = listener;
    }

    @Override
    public void reconnect(double timeout) {
        // Cancelling first stops a pending retry or ping check from firing a second reconnect.
        cancelTasks();
        reconnectWebSocket(timeout);
    }

    private void ponged() {
        pongReceived = true;
    }

    private void ping() {
        pongReceived = false;

        // The ping is six bytes: the first holds the ping ID and allocate leaves the rest zero.
        byte[] bytes = ByteBuffer.allocate(6)
                .put(PING_MESSAGE_ID)
                .array();
        this.send(bytes);

        pingTask = new TimerTask() {
            @Override
            public void run() {
                // If nothing has arrived since the last ping, the link is treated as dead and a
                // reconnect is requested with the ping interval as its timeout; otherwise the next
                // ping is sent, so the loop continues every 10 seconds.
                if (!pongReceived) {
                    reconnect(PING_INTERVAL);
                } else {
                    ping();
                }

            }
        };

        timer.schedule(pingTask, (long) (PING_INTERVAL * 1000));
    }

    // Ensures any cookie headers the application might need for authentication get
    // sent with the WebSocket HTTP request.
    private List<BasicNameValuePair> getCookieHeaders(final URI uri) {
        CookieHandler ch = CookieHandler.getDefault();
        List<BasicNameValuePair> headers = new ArrayList<>();
        if (null != ch) {
            final String scheme = uri.getScheme();
            final String cookieScheme = scheme.equals("wss") ? "https" : "http";
            final String uriStr = uri.toString();
            final String newURIStr = cookieScheme + uriStr.substring(uri.getScheme().length());

            try {
                Map<String, List<String>> cookiesMap = ch.get(URI.create(newURIStr), new HashMap<String, List<String>>());
                for (String key : cookiesMap.keySet()) {
                    StringBuilder cookieStringBuilder = new StringBuilder();
                    final List<String> cookieList = cookiesMap.get(key);
                    // Joins all values under one header name with "; ", so [a=1, b=2] becomes a=1;
                    // b=2.
                    for (int ii = 0; ii < cookieList.size(); ii++) {
                        cookieStringBuilder.append(cookieList.get(ii));
                        if (ii < cookieList.size() - 1) {
                            cookieStringBuilder.append("; ");
                        }
                    }
                    headers.add(new BasicNameValuePair(key, cookieStringBuilder.toString()));
                }
            } catch (IOException e) {
                final String errorMsgFmt = "Couldn't get cookies from CookieHandler";
                Log.e(TAG, errorMsgFmt, e);
            }
        }
        // Returns null rather than an empty list when there is no handler or no cookie.
        if (headers.size() <= 0) {
            headers = null;
        }
        return headers;
    }

    private void reconnectWebSocket(double timeout) {
        // Re-try connecting by using the AEDTransportListener
        if (listener != null) {
            Log.d(TAG, "calling reconnect");
            // Reconnecting is left entirely to the listener; with no listener set, the request is
            // only logged.
            listener.reconnect(timeout);
        } else {
            Log.d(TAG, "nothing listening to reconnect");
        }
    }

    private void closeWebSocket(final Connector connector) {
        synchronized (lock) {
            if (webSocket != null) {
                webSocket.disconnect();
                Log.d(TAG, "Web socket closed " + webSocket);

                // Avoid setting webSocket to null if it is
                // already trying to connect or it has been terminated
                if (webSocket.getConnectionState() != WebSocketClient.ConnectionState.CONNECTING &&
                        webSocket.getConnectionState() != WebSocketClient.ConnectionState.TERMINATED) {
                    webSocket = null;
                    // getAndAdd returns the count before incrementing. With intervals {1, 2}, the
                    // first drop sees 0, the count becomes 1, and it waits intervals[0] = 1 s,
                    // reporting attempt 1 of 2. The second drop waits 2 s as attempt 2, and the
                    // third sees 2 and terminates.
                    int currentRetryAttempt = retryAttemptCount.getAndAdd(1);
                    if (currentRetryAttempt < retryIntervals.length) {
                        Log.d(TAG, "retryAttemptCount=" + retryAttemptCount.get());
                        // Wait given time before re-trying
                        reconnectTask = new TimerTask() {
                            @Override
                            public void run() {
                                reconnectWebSocket(nextReconnectTimeout());
                            }
                        };
                        double reconnectIntervalSeconds = retryIntervals[retryAttemptCount.get() - 1];
                        timer.schedule(reconnectTask, (long) (reconnectIntervalSeconds * 1000));
                        // The listener is called after scheduling, so a connector.reconnect made
                        // here cancels the pending task through reconnect's cancelTasks.
                        connectionStatusListener.willRetry(reconnectIntervalSeconds, retryAttemptCount.get(), retryIntervals.length, connector);
                    } else {
                        // we've tried enough times, give up.
                        connector.terminate(new WebSocketException(CLOSE_CONNECTION_LOST, "Maximum web socket connection attempts exceeded."));
                    }
                }
            }
        }
    }

    private double nextReconnectTimeout() {
        // Picks the timeout at the current one-based attempt index and repeats the last one once
        // attempts exceed the array. With timeouts {5, 10}, attempt 1 gives 5 and attempts 2 and
        // above give 10.
        if (reconnectTimeouts.length <= retryAttemptCount.get()) {
            return reconnectTimeouts[reconnectTimeouts.length - 1];
        }
        return reconnectTimeouts[retryAttemptCount.get() - 1];
    }


    private void cancelTasks() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
        }
        if (pingTask != null) {
            pingTask.cancel();
        }
    }

}
