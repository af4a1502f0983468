package com.mivotor.assist.sdk.transport;

import com.mivotor.assist.sdk.transport.websocket.WebSocketException;

/**
 * Callbacks for connection state changes. WebSocketWrapper calls willRetry after onDisconnect
 * while retries remain. It calls onTerminated once the retries run out or terminate is called.
 */
public interface ConnectionStatusListener {

    /**
     * The web socket connection has been lost, will attempt to reconnect.
     */
    void onDisconnect(WebSocketException reason, Connector connector);

    /**
     * The web socket has connected.
     */
    void onConnect();

    /**
     * Indicates that the web socket has been terminated.
     * This means the SDK has stopped trying to reconnect.
     */
    void onTerminated(WebSocketException reason);

    /**
     * Gives the consumer a chance to stop the retries. This will be
     * call before the retry interval starts.
     * The <code>connector</code> can also be used to instruct the SDK
     * to give up on retries or even reconnect immediately rather than
     * waiting until the reconnect interval expires.
     */
    void willRetry(double reconnectIntervalSeconds, int retryAttempt, int maximumRetryAttempt, Connector connector);

}
