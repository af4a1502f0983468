package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.core.exceptions.AssistInvalidContentTypeException;
import com.mivotor.assist.sdk.core.exceptions.AssistNotInCobrowseException;

import java.io.InputStream;
import java.net.URL;

public interface AssistDocumentShareManager {

    /**
     * Sends a document read from the stream to the agent. It throws AssistNotInCobrowseException
     * outside a session and AssistInvalidContentTypeException for a rejected content type.
     */
    void shareDocument(InputStream documentInputStream, String contentType, AssistSharedDocumentListener shareDocumentListener) throws AssistNotInCobrowseException, AssistInvalidContentTypeException ;

    /**
     * This method sends the document to the Agent Assist dashboard. This will throw AssistNotInCobrowseException exception if accessed without in a valid session.
     *
     * @param documentUrl URL of the document to be viewed.
     * @param contentType MIME type of the document.
     * @param shareDocumentListener The listener for document events
     */
    void shareDocumentUrl(URL documentUrl, String contentType, AssistSharedDocumentListener shareDocumentListener) throws AssistNotInCobrowseException, AssistInvalidContentTypeException ;

}
