/*
 * Lets a handler answer a shared document request by calling accept or reject.
 */
package com.mivotor.assist.sdk.config.impl;

public interface AssistSharedDocumentAuthEvent {

    void acceptDocument();

    void rejectDocument();
}
