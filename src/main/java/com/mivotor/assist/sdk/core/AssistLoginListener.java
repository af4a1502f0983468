package com.mivotor.assist.sdk.core;

/**
 * A listener interface for message handlers that respond to login status.
 */
public interface AssistLoginListener {

    /**
     * Invoked if it was not possible to obtain an Assist token.
     *
     * @param message provides contextual information for why the login failed.
     */
    void onLoginFailure(String message);

    /**
     * Invoked on a successful login.
     *
     * @param sessionId the session token returned by the server.
     * @param userId    the address returned by the server.
     */
    void onLoginSuccess(String sessionId, String userId);
}
