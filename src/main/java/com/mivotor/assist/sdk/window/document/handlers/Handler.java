/*
 * Contract for handlers that register their message expressions with an interpreter.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.sdk.agent.MessageInterpreter;

public interface Handler {

    void listenForMessages(MessageInterpreter messageInterpreter);
}
