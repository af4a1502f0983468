package com.mivotor.assist.sdk.transport.websocket;

/**
 * Why a web socket closed or could not be used. Codes: 0 cannot connect, -1 local close,
 * -2 connection lost or retries exhausted, otherwise the WebSocket close code.
 */
public class WebSocketException extends Exception {

    private static final long serialVersionUID = -6401524360313254627L;

    private final int code;

    public WebSocketException(int code, String reason) {
        super(reason);
        this.code = code;
    }

    public WebSocketException(int code, String reason, Throwable cause) {
        super(reason, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "WebSocketException{code=" + code + ", reason=" + getMessage() + "}";
    }
}
